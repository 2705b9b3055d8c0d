// Facade that puts the stand-in scales, label printer and Wi-Fi access points in place (Bluetooth on) before MainActivity starts.
package com.prinetec.mercuryscales.stubs

import android.bluetooth.BluetoothAdapter
import android.content.Context
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter

object Devices {
    var scales: ScalesStandIn? = null
        private set
    var printer: PrinterStandIn? = null
        private set
    var wifi: WifiStandIn? = null
        private set

    /** Call on the main thread after the Application exists and before MainActivity is built. */
    @JvmStatic
    fun install(context: Context, weightKg: Double = 0.0, stable: Boolean = true): Devices {
        stop()
        Shadow.extract<ShadowBluetoothAdapter>(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        scales = ScalesStandIn().also { it.weightKg = weightKg; it.stable = stable; it.install() }
        printer = PrinterStandIn(context.applicationContext).install()
        wifi = WifiStandIn(context.applicationContext).install()
        return this
    }

    @JvmStatic
    fun stop() {
        scales?.stop(); printer?.stop(); wifi?.stop()
        scales = null; printer = null; wifi = null
    }
}
