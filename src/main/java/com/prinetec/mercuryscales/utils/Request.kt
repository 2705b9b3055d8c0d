/*
 * Request kinds, each paired with the byte payload to send.
 */
package com.prinetec.mercuryscales.utils

enum class Request (val bytes: ByteArray) {
    TEST(bytes = byteArrayOf()),
    OPEN_SESSION(bytes = byteArrayOf()),
    NETWORK_ADDRESS(bytes = byteArrayOf()),
    SERIAL_NUMBER(bytes = byteArrayOf()),
    FIRMWARE_REVISION(bytes = byteArrayOf())
}
