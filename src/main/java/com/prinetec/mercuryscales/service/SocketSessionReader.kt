/*
 * Reads one framed message from an input stream. The frame is a 14-byte header, whose first eleven
 * bytes hold a tag and then a big-endian payload size and query id. The payload bytes that follow
 * are decoded as UTF-8 into headerString. readHeader drives a two-step loop over one shared
 * buffer, and be2Int decodes the header integers.
 */
package com.prinetec.mercuryscales.service

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets

class SocketSessionReader(val input: InputStream,
                          output: OutputStream) {
    val HEADER_LENGTH = 11
    val TAG_LENGTH = 3

    /**
     * Set only once a full payload has been read. It is left unchanged if the thread is
     * interrupted first.
     */
    var headerString: String = ""

    @Throws(IOException::class)
    fun readHeader() {
        // Holds the header first, then the payload from offset 0, so payload sizes above 16384 are
        // rejected.
        val buffer = ByteArray(16384)
        var loadedDataSize = 0
        var totalReceivedBytes = 0
        var payloadSize = 0
        var step = 0
        while (!Thread.interrupted()) {
            val readLength = if (step == 1)
                // The payload is read in chunks of at most 14 bytes. For example, a 30-byte
                // payload is read as 14, 14 and 2 bytes, then one zero-length read.
                minOf(HEADER_LENGTH + TAG_LENGTH, payloadSize - totalReceivedBytes)
            else
                // A header split over several reads is gathered: each read fills what is missing.
                HEADER_LENGTH + TAG_LENGTH - totalReceivedBytes
            val res = input.read(buffer, totalReceivedBytes, readLength)

            if (res == -1)
                throw EOFException("Stream ended before a complete header and payload")

            // Header: tag, then big-endian payload size and query id
            if (step == 0) {
                totalReceivedBytes += res
                if (totalReceivedBytes < HEADER_LENGTH + TAG_LENGTH)
                    continue
                totalReceivedBytes = 0
                val tag = String(buffer, 0, TAG_LENGTH, StandardCharsets.UTF_8)
                payloadSize = be2Int(buffer, TAG_LENGTH)
                if (payloadSize < 0 || payloadSize > buffer.size)
                    throw IOException("Invalid payload size: $payloadSize")
                val queryId = be2Int(buffer, TAG_LENGTH + Integer.BYTES)
                step = 1
                continue
            }
            //processing
            if (step == 1) {
	            // This check runs before res is added, so completion is noticed on the pass after
	            // the last data, whose read length is 0.
	            if (loadedDataSize == payloadSize) {
		            headerString = String(buffer, 0, payloadSize, StandardCharsets.UTF_8)
		            break
	            }
                loadedDataSize += res
                totalReceivedBytes = loadedDataSize
            }
        }
    }

	/**
	 * Big-endian decoding: bytes 00 00 01 2C give 300, and a set top bit yields a negative value.
	 */
	fun be2Int(bytes: ByteArray, off: Int) =
		(0xFF and bytes[off].toInt() shl 24) or
				((0xFF and bytes[off + 1].toInt()) shl 16) or
				((0xFF and bytes[off + 2].toInt()) shl 8) or
				(0xFF and bytes[off + 3].toInt())
}
