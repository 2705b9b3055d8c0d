/*
 * Finds the scale on the USB bus by vendor and product id, opens it, and exchanges raw packets
 * over its CDC data interface. initOurDevice must run first so that usbDevice is set.
 * connectToUsbCdc then rescans, opens the device, records the IN and OUT bulk endpoints with their
 * packet sizes, and prepares a UsbRequest for reading. After that, sendReport writes one packet
 * with bulkTransfer, while getReport queues the request and blocks until one IN packet arrives.
 * All of this state lives in fields, so the endpoint sizes found during connect bound every later
 * transfer.
 */
package com.prinetec.mercuryscales.hardware.port

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.Build
import android.util.Log

import com.prinetec.mercuryscales.hardware.scales.Scales

import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer

class UsbPortManager(private var usbManager: UsbManager) {

    /**
     * Result codes of initOurDevice and findUsbDevice. Only HAVE_OUR_DEVICE_ATTACHED means
     * usbDevice was set.
     */
    companion object {
        const val NO_ONE_DEVICES = -100
        const val NO_OUR_DEVICE_ATTACHED = -600
        const val HAVE_OUR_DEVICE_ATTACHED = -700
        const val HAVE_STRANGE_FAIL = -4040404
    }

    /**
     * These packet sizes stay 0 until connectToUsbCdc finds the endpoints. sendReport rejects any
     * payload longer than maxPacketSizeOUT, so while it is 0, every non-empty write returns -1.
     */
    private var maxPacketSizeIN = 0
    private var maxPacketSizeOUT = 0
    var isConnected: Boolean = false
    var usbDevice: UsbDevice? = null
    private var usbConnection: UsbDeviceConnection? = null
    private var usbDataInterface: UsbInterface? = null
    private var usbDataInEndpoint: UsbEndpoint? = null
    private var usbDataOutEndpoint: UsbEndpoint? = null
    /**
     * This reusable request is bound to the IN endpoint. getReport sets it to null after a failed
     * queue, and from then on getReport throws until connectToUsbCdc runs again.
     */
    private var usbRequestIn: UsbRequest? = null

    fun initOurDevice(): Int {
        Log.v("USB_SCALES", "::::::: init :::::::::: UsbDevice ::::::::::::")
        return findUsbDevice(Scales.VID, Scales.PID)
    }

    /**
     * Stores the first attached device that matches both ids in usbDevice. Every path without a
     * match clears usbDevice, so a device from an earlier scan never survives a rescan.
     */
    private fun findUsbDevice(VID: Int, PID: Int): Int {
        Log.v("USB_SCALES", "::::::: find OUR :::::::::: UsbDevice ::::::::::::")
        val deviceList = usbManager.deviceList; if (deviceList.isEmpty()) {
            usbDevice = null; return NO_ONE_DEVICES
        }
        for ((_, device) in deviceList) {
            if (device.vendorId == VID && device.productId == PID) {
                Log.v("USB_SCALES", "find OUR device :::: success ::::")
                usbDevice = device; return HAVE_OUR_DEVICE_ATTACHED
            }
        }
        usbDevice = null; return NO_OUR_DEVICE_ATTACHED
    }

    /**
     * Only the connection is closed and the flag cleared. The other fields keep their values until
     * the next connectToUsbCdc.
     */
    fun disconnection() {
        usbConnection?.close(); isConnected = false
    }

    fun connectToUsbCdc(): Boolean {
        if (usbDevice == null) {
            Log.e("USB_SCALES", "connectToUsbCdc ::::: usbDevice == null"); return false
        }
        // Scans again so that a device unplugged since the last scan is caught. Its earlier
        // connection is then closed and dropped, so the return value is false.
        if (HAVE_OUR_DEVICE_ATTACHED != findUsbDevice(Scales.VID, Scales.PID)) {
            Log.e("USB_SCALES", "connectToUsbCdc ::::: still no OUR usbDevice")
            usbConnection?.close(); usbConnection = null
        } else {
            Log.v("USB_SCALES", "connectToUsbCdc ::::: start connect to OUR usbDevice")
            // openDevice returns null on failure. The loop still runs with the null connection,
            // and isConnected then ends up false.
            usbConnection = usbManager.openDevice(usbDevice!!)
            for (i in 0 until usbDevice!!.interfaceCount) {
                val usbInterface = usbDevice!!.getInterface(i)
                // Only CDC Data interfaces are used; the Communications interface is just logged.
                // If several data interfaces exist, the last one scanned is kept.
                when (usbInterface.interfaceClass) {
                    UsbConstants.USB_CLASS_COMM ->
                        Log.v("USB_SCALES", "USB CDC Control interface detected ----p-a--s---s---")
                    UsbConstants.USB_CLASS_CDC_DATA -> {
                        Log.v("USB_SCALES", "USB CDC Data interface detected")
                        usbDataInterface = usbInterface /* CDC Data */
                        for (n in 0 until usbInterface.endpointCount) {
                            val usbEndpoint = usbInterface.getEndpoint(n)
                            if (usbEndpoint != null) {
                                when (val dir = usbEndpoint.direction) {
                                    UsbConstants.USB_DIR_IN -> {
                                        Log.v("USB_SCALES", "USB CDC Data IN endpoint detected")
                                        usbDataInEndpoint = usbInterface.getEndpoint(n)
                                        maxPacketSizeIN = usbDataInEndpoint?.maxPacketSize ?: 0
                                    }
                                    UsbConstants.USB_DIR_OUT -> {
                                        Log.v("USB_SCALES", "USB CDC Data OUT endpoint detected")
                                        usbDataOutEndpoint = usbInterface.getEndpoint(n)
                                        maxPacketSizeOUT = usbDataOutEndpoint?.maxPacketSize ?: 0
                                    }
                                    else -> Log.e("USB_SCALES", "pass >$dir<")
                                }
                            }
                        }
                        // Returns false without claiming the interface when it lacks an IN or OUT
                        // endpoint. In that case the opened connection stays in usbConnection and
                        // isConnected is left unchanged.
                        if (maxPacketSizeIN == 0 || maxPacketSizeOUT == 0) {
                            Log.e("USB_SCALES", "max package size: IN >$maxPacketSizeIN< , OUT >$maxPacketSizeOUT<")
                            return false
                        }
                        // Passing true forces a kernel driver off the interface if one holds it.
                        // The IN request is then bound to this connection so that getReport can
                        // reuse it.
                        usbConnection?.claimInterface(usbInterface, true)
                        usbRequestIn = UsbRequest().apply { initialize(usbConnection, usbDataInEndpoint) }
                    }
                }
            }
        }
        // Connected means only that a connection object exists. A device lost in the rescan yields
        // false here.
        isConnected = usbConnection != null; return isConnected
    }

    /**
     * Returns -1 when data exceeds one OUT packet, -2 with no connection, and otherwise
     * bulkTransfer's result: the bytes sent, or a negative value on failure. For example, with
     * maxPacketSizeOUT 64, a 65-byte payload returns -1 without touching the bus.
     */
    fun sendReport(data: ByteArray): Int {
        return if (data.size > maxPacketSizeOUT) -1
            .also { Log.e("USB_SCALES", "Send failed. Maximum buffer size >$maxPacketSizeOUT< exceeded") }
        else if (usbConnection == null) -2
        else usbConnection!!.bulkTransfer(usbDataOutEndpoint, data, data.size, Scales.TIMEOUT)
    }

    @Throws(IOException::class)
    fun getReport(): ByteArray {
        if (usbConnection == null) throw IOException("USB Connection closed")
        if (usbRequestIn == null) throw IOException("USB request cleared")
        // The result is sized to one full IN packet. With maxPacketSizeIN 64, it always returns 64
        // bytes, and the trailing bytes stay 0 when a shorter packet arrives.
        val dataIn: ByteBuffer = ByteBuffer.allocate(maxPacketSizeIN)
        val rBytes = ByteArray(dataIn.remaining())
        usbRequestIn?.apply {
            // Before Android O, queue takes an explicit length; from O on, it uses the buffer's
            // remaining space.
            if (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) !queue(dataIn, maxPacketSizeIN) else !queue(dataIn))
            { usbRequestIn = null; throw IOException("Queueing USB request failed") }
            // requestWait blocks until a queued request on this connection completes. This class
            // queues only the IN request, so the completed request is that read.
            usbConnection?.let { connection ->
                if (connection.requestWait() == null) throw IOException("Waiting for USB request failed")
                // Called through Buffer so the calls resolve on older runtimes too
                (dataIn as Buffer).rewind(); dataIn.get(rBytes, 0, rBytes.size); (dataIn as Buffer).clear()
            }
        }
        return rBytes
    }

    /**
     * Returns false until a device has been found; otherwise it asks UsbManager whether the app
     * may open usbDevice.
     */
    fun havePermission(): Boolean {
        return if (usbDevice == null) false else usbManager.hasPermission(usbDevice)
                .also { Log.v("USB_SCALES", "havePermission|havePermission ---isGranted >$it<") }
    }

}
