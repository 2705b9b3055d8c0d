/*
 * A registry of Bluetooth GATT identifiers and their readable names. The constants are
 * compile-time strings grouped into services, characteristics and descriptors, which callers can
 * use to find or compare entries in a device's GATT table. A private map pairs identifier strings
 * with display labels, and lookup reads that map. Callers therefore get either a readable label or
 * a fallback they choose themselves, never null.
 */
package com.prinetec.mercuryscales.utils

/**
 * This class includes a small subset of standard GATT attributes for demonstration purposes.
 */
object SampleGattAttributes {
    /**
     * The service constants in this group are followed by the characteristics that belong to them.
     */
    const val UUID_SERVICE_GENERIC_ACCESS = ""
    const val UUID_CHARACTERISTIC_DEVICE_NAME = ""
    const val UUID_CHARACTERISTIC_APPEARANCE = ""
    const val UUID_CHARACTERISTIC_PP_CONNECTION_PARAMETERS =
        ""
    const val UUID_SERVICE_GENERIC_ATTRIBUTE = ""
    const val UUID_CHARACTERISTIC_SERVICE_CHANGED = ""
    const val UUID_CHARACTERISTIC_CLIENT_SUPPORTED_FEATURES =
        ""
    const val UUID_CHARACTERISTIC_DATABASE_HASH = ""
    const val UUID_SERVICE_CONNECTING_UUID = ""
    const val UUID_CHARACTERISTIC_WRITE_UUID = ""
    const val UUID_CHARACTERISTIC_READ_UUID = ""

    const val ST_UUID_SERVICE = ""
    const val ST_UUID_CHARACTERISTIC_NOTIFY_SCALES = ""
    const val ST_UUID_CHARACTERISTIC_WRITE_SCALES = ""
    const val UUID_SERVICE_PRINETEC_WS_SCALES_1 = ""


    const val UUID_SERVICE_HEART_RATE = ""
    const val UUID_SERVICE_IMMEDIATE_ALERT = ""
    const val UUID_SERVICE_HUMAN_INTERFACE_DEVICE = ""


    ///////////////////////////////////////
    //            DESCRIPTOR             //
    ///////////////////////////////////////
    const val UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG =
        ""
    const val UUID_CHARACTERISTIC_PRINETEC_WS_SCALES_01 = ""
    const val UUID_CHARACTERISTIC_HEART_RATE_MEASUREMENT = ""
    const val UUID_CHARACTERISTIC_PRINETEC_WS_SCALES_02 = ""


    // Device Information Service. Common to many Bluetooth devices.
    const val UUID_SERVICE_DEVICE_INFORMATION = ""
    /**
     * Further standard service constants, plus a characteristic used for serial-number reads.
     */
    const val UUID_SERVICE_ALERT_NOTIFICATION = ""
    const val UUID_SERVICE_BATTERY = ""
    const val UUID_CHARACTERISTIC_SERIAL_NUMBER_STRING = ""

    /**
     * Maps identifier strings to the readable labels returned by lookup.
     */
    private val attributes: HashMap<String, String> = hashMapOf(
        "" to "Heart Rate",
        "" to "Heart Rate Measurement",
        "" to "Serial Number String",
        "" to "Device Name",
        "" to "Appearance",
        "" to "Peripheral Preferred Connection Parameters",
        "" to "Service Changed",
        "" to "Client Supported Features",
        "" to "Database Hash",
        "" to "Client Characteristic Configuration",
        "" to "Device Information",
        "" to "Alert Notification",
        "" to "Immediate Alert",
        "" to "Battery",
        "" to "Human Interface Device",
        "" to "Generic Access",
        "" to "Generic Attribute",
        "" to "Anhui Huami Information Technology Co., Ltd.",
        "" to "Anhui Huami Information Technology Co., Ltd.",
        "" to "Service Connecting UUID",
        "" to "Characteristic Write UUID",
        "" to "Characteristic Read UUID",
        "" to "Service 128bits UUID",
        "" to "Characteristic notify Scales",
        "" to "Max's Test Write Characteristic",
        "" to "Acme Service 1",
        "" to "Acme Characteristic 01",
        "" to "Acme Characteristic 02"
    )

    /**
     * Returns the human readable name of the given UUID, if it exists. Otherwise, returns
     * [defaultName].
     */
    fun lookup(uuid: String, defaultName: String): String {
        // A missing key gives null from the map, and the Elvis operator then returns defaultName
        // instead.
        val name = attributes[uuid]
        return name ?: defaultName
    }
}
