/*
 * Holds Bluetooth GATT UUID strings in the companion and turns a UUID into a name through lookup.
 */
package com.prinetec.mercuryscales.data

import java.util.HashMap

class SampleGattAttributes {

    companion object {

        private val attributes = HashMap<String, String>()

        var HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb"
        var CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"
        val SERVICE_CONNECTING_UUID = "f000c0c0-0451-4000-b000-000000000000"
        val CHARACTERISTICS_WRITE_UUID = "f000c0c1-0451-4000-b000-000000000000"
        val CHARACTERISTICS_READ_UUID = "f000c0c2-0451-4000-b000-000000000000"

        /**
         * Keys match by exact string, so lookup returns defaultName whenever attributes has no
         * identical key, including one that differs only in letter case.
         */
        fun lookup(uuid: String, defaultName: String): String {
            return attributes[uuid] ?: defaultName
        }

    }

}
