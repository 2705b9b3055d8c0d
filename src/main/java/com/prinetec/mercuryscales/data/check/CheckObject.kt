/*
 * Root of a check layout: a name defaulting to "AD" and an ordered CheckLine list; the JSON key
 * "type" fills made.
 */
package com.prinetec.mercuryscales.data.check

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CheckObject(
    @Expose @SerializedName("name")
    var name : String = "AD",
    @Expose @SerializedName("type")
    var made: String = "",
    @Expose @SerializedName("lines")
    var lines: ArrayList<CheckLine> = ArrayList()
)
