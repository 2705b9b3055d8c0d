/*
 * One element of a printed check line, either literal text or a named variable, with an alignment.
 * The companion holds the allowed type and align codes, the Russian variable names with English
 * counterparts, and sample values for previewing a layout.
 */
package com.prinetec.mercuryscales.data.check

import android.view.View
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CheckItem(
    @Expose @SerializedName("text")
    var text : String = TEXT_DEFAULT,
    @Expose @SerializedName("variable")
    var variable: String = VARIABLE_DEFAULT,
    @Expose @SerializedName("type")
    var type: Int = ITEM_TYPE_DEFAULT,
    @Expose @SerializedName("align")
    var align: Int = ALIGN_DEFAULT,
    var view: View? = null
) {
    companion object {
        const val ALIGN_LEFT = 0
        const val ALIGN_CENTER = 1
        const val ALIGN_RIGHT = 2
        /**
         * Items are centred unless an alignment is given.
         */
        const val ALIGN_DEFAULT = ALIGN_CENTER
        const val ITEM_TYPE_TEXT = 0
        const val ITEM_TYPE_DEFAULT = ITEM_TYPE_TEXT
        const val ITEM_TYPE_VARIABLE = 1
        /**
         * VARIABLE_DEFAULT holds the same string as VARIABLE_NAME, so a default item's variable
         * equals VARIABLE_NAME.
         */
        const val TEXT_DEFAULT = "Apple"
        const val VARIABLE_DEFAULT = "Название продукта"
        const val VARIABLE_NAME = "Название продукта"
        const val VARIABLE_PACKING_DATE = "Дата упаковки"
        const val VARIABLE_MADE_DATE = "Дата изготовления"
        const val VARIABLE_VALID_DATE = "Срок годности"
        const val VARIABLE_PACKING_TIME = "Время упаковки"
        const val VARIABLE_PRICE = "Цена/Кг"
        const val VARIABLE_WEIGHT = "Вес"
        const val VARIABLE_SUM = "Сумма"
        const val TEXT_WEIGHT = "ВЕС"
        const val TEXT_PACKING_DATE = "УПАКОВАНО"
        const val TEXT_MADE_DATE = "ИЗГОТОВЛЕНО"
        const val TEXT_VALID_DATE = "ГОДЕН ДО"
        const val TEXT_SUM = "СУММА"
        const val TEXT_PRICE = "ЦЕНА/КГ"
        const val TEXT_APPLE = TEXT_DEFAULT
        const val TEXT_THANKS = "Спасибо за покупку"

        /**
         * English labels matching the Russian VARIABLE_* constants one to one, in the same order.
         */
        const val VARIABLE_NAME_en = "Product name"
        const val VARIABLE_PACKING_DATE_en = "Packing date"
        const val VARIABLE_MADE_DATE_en = "Date of manufacture"
        const val VARIABLE_VALID_DATE_en = "Expiration date"
        const val VARIABLE_PACKING_TIME_en = "Packing time"
        const val VARIABLE_PRICE_en = "Price/kg"
        const val VARIABLE_WEIGHT_en = "Weight"
        const val VARIABLE_SUM_en = "Total"
        /**
         * The sample values agree with each other: 0.198 kg at 79.0 per kg gives 15.642, shown as
         * 15.64.
         */
        const val TEXT_SOME_WEIGHT = "0.198"
        const val TEXT_SOME_PRICE = "79.0"
        const val TEXT_SOME_SUM = "15.64"
        const val TEXT_SOME_DATA_AFTER = "29.07.2020"
        const val TEXT_SOME_DATA_MIDDLE = "21.05.2019"
        const val TEXT_SOME_DATA_BEFORE = "16.03.2019"
        const val TEXT_SOME_TIME = "07:27:19"

    }
}
