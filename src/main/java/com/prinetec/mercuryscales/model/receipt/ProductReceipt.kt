package com.prinetec.mercuryscales.model.receipt

import com.google.gson.annotations.SerializedName

/**
 * Товарная накладная
 * [name] - имя товара
 * [made] - время выпуска
 * [valid] - срок годности
 * [orderTime] - время взвешивания
 * [weight] - Вес товара
 * [price] - Цена за единицу измерения
 * [barCode] - Штрихкод
 *
 */
data class ProductReceipt(
    @SerializedName("name") val name: String = "",
    @SerializedName("made") val made: String = "",
    @SerializedName("packed") val packed: String = "",
    @SerializedName("valid") val valid: String = "",
    @SerializedName("orderTime") val orderTime: String = "",
    @SerializedName("weight") var weight: String = "",
    @SerializedName("weightd") var weightd: Double = 0.0,
    @SerializedName("price") val price: String = "",
    @SerializedName("sum") var sum: Double = 0.0,
    @SerializedName("barCode") val barCode: String = "",
    @SerializedName("ready") var ready: Boolean = false
)
