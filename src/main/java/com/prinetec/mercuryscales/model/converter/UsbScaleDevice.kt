/*
 * Bundles a UsbManager with one UsbDevice and exposes both unchanged as manager and scaleDevice.
 */
package com.prinetec.mercuryscales.model.converter

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

class UsbScaleDevice (
    usbManager: UsbManager,
    device: UsbDevice
) {
    val manager = usbManager
    val scaleDevice = device
}
