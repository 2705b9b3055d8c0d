// Stand-in for two Wi-Fi access points (WPA2 and open) in Robolectric's WifiManager scan results, broadcast every 5 s as the system scans; joins the one a network request asks for.
package com.prinetec.mercuryscales.stubs

import android.content.Context
import android.content.Intent
import android.net.*
import android.net.wifi.*
import android.os.Handler
import android.os.Looper
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress

/**
 * Fills Robolectric's WifiManager scan results with two access points, then polls every 250 ms on
 * the main looper after install: each newly registered network callback with a
 * WifiNetworkSpecifier is answered once via join, and a scan broadcast goes out at most every 5 s
 * while Wi-Fi is on, until stop.
 */
class WifiStandIn(val context: Context) {
    class Ap(val ssid: String, val bssid: String, val capabilities: String, val level: Int, val mhz: Int, val password: String?)

    val secured = Ap("MercuryShop", "02:1a:11:f0:00:01", "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]", -52, 2437, "scales2024")
    val open = Ap("MercuryGuest", "02:1a:11:f0:00:02", "[ESS]", -71, 5180, null)
    val aps = listOf(secured, open)
    var joined: Ap? = null
        private set
    val refused: MutableList<String> = ArrayList()

    private val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val main = Handler(Looper.getMainLooper())
    private val seen = HashSet<ConnectivityManager.NetworkCallback>()
    private var running = false
    private var nextScan = 0L

    // Answers network requests with a WifiNetworkSpecifier (the API 29+ way to join)
    private val watch = object : Runnable {
        override fun run() {
            if (!running) return
            val regs = ReflectionHelpers.getStaticField<Map<ConnectivityManager.NetworkCallback, Any>>(ShadowConnectivityManager::class.java, "networkCallbacks")
            for ((cb, reg) in HashMap(regs)) {
                if (!seen.add(cb)) continue
                val spec = ReflectionHelpers.getField<NetworkRequest>(reg, "request")?.networkSpecifier as? WifiNetworkSpecifier ?: continue
                // The request is granted at once here, unlike Android, which first asks the user
                // to approve the network in a system dialog.
                if (join(spec.ssidPatternMatcher.path, spec.wifiConfiguration.preSharedKey)) cb.onAvailable(ShadowNetwork.newInstance(NET_ID))
                else cb.onUnavailable()
            }
            // the system's own periodic scan while Wi-Fi is on
            if (wifi.isWifiEnabled && android.os.SystemClock.uptimeMillis() >= nextScan) { nextScan = android.os.SystemClock.uptimeMillis() + 5000; scanDone() }
            main.postDelayed(this, 250)
        }
    }

    fun install(): WifiStandIn {
        val sw = Shadow.extract<ShadowWifiManager>(wifi)
        sw.setWifiState(WifiManager.WIFI_STATE_ENABLED)
        sw.setScanResults(aps.map { ShadowScanResult.newInstance(it.ssid, it.bssid, it.capabilities, it.level, it.mhz) })
        running = true
        main.post(watch)
        return this
    }

    fun stop() { running = false; main.removeCallbacks(watch) }

    /** What the system broadcasts when a scan has finished. */
    fun scanDone() = context.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))

    /** The access point's check (WPA2: its password, open: none), then the connected state as the system reports it. */
    fun join(ssid: String, psk: String?): Boolean {
        val ap = aps.firstOrNull { it.ssid == ssid.trim('"') }
        val key = psk?.trim('"')?.takeIf { it.isNotEmpty() }
        if (ap == null || key != ap.password) { refused.add(ssid); return false }
        joined = ap
        val info = ShadowWifiInfo.newInstance()
        Shadow.extract<ShadowWifiInfo>(info).apply {
            setSSID(ap.ssid); setBSSID(ap.bssid); setNetworkId(NET_ID); setRssi(ap.level); setFrequency(ap.mhz)
            setSupplicantState(SupplicantState.COMPLETED); setInetAddress(InetAddress.getByName("192.168.1.57"))
        }
        Shadow.extract<ShadowWifiManager>(wifi).setConnectionInfo(info)
        val ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        Shadow.extract<ShadowConnectivityManager>(cm).apply { setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni); setActiveNetworkInfo(ni) }
        context.sendBroadcast(Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, SupplicantState.COMPLETED as android.os.Parcelable))
        context.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni))
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI))
        return true
    }

    private companion object { const val NET_ID = 7 }
}
