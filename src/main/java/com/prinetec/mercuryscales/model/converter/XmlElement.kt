/*
 * Describes one product record for Gson. Each field carries @Expose and an explicit JSON key, and
 * all fields default to empty text except code, which defaults to 0. Dates, shelf life and price
 * stay plain strings, so no parsing or checking happens here.
 */
package com.prinetec.mercuryscales.model.converter

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class XmlElement (
        @Expose
        @SerializedName("name")
        var  name         : String  = "",
        @Expose
        @SerializedName("category")
        var  category     : String  = "",
        @Expose
        @SerializedName("code")
        var  code         : Int     = 0,
        @Expose
        @SerializedName("articull")
        var  articull     : String  = "",
        @Expose
        @SerializedName("made_date")
        var  made_date    : String  = "", //дата изготовления
        @Expose
        @SerializedName("shelf_life")
        var  shelf_life   : String  = "",  //срок годности
        @Expose
        @SerializedName("price")
        var  price        : String  = "",
        //цена может быть за 1 кг либо за единицу
        @Expose
        @SerializedName("type_price")
        var  type_price   : String  = "",
        @Expose
        @SerializedName("picture")
        var  picture      : String  = ""
)
