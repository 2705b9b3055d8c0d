/*
 * Declares a byte-oriented port: connect by address, then read and write raw bytes.
 */
package com.prinetec.mercuryscales.hardware.port

interface ComPort {
    fun connect(address: String): Boolean
    fun disconnect()
    fun read(): ByteArray
    fun write(data: ByteArray)
}
