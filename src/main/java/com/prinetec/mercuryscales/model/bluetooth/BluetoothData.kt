/*
 * Gson-mapped name and address of a Bluetooth device; the name defaults to "no_name".
 */
package com.prinetec.mercuryscales.model.bluetooth

import com.google.gson.annotations.SerializedName

data class BluetoothData(

        @SerializedName("name")
        var name:String = "no_name",
        @SerializedName("address")
        var address:String = ""
)
