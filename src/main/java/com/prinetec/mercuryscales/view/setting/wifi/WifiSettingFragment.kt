/*
 * Shows the device's Wi-Fi state, lists scan results and lets the user join a network. onAttach
 * registers receivers for scan results, connectivity changes and supplicant state;
 * onActivityCreated gets the WifiManager, builds the stop timer, asks for location permission and
 * calls initView, which wires the list adapter, the switch and the search button. A scan runs in a
 * window: runScanningWifi turns the button RED, registers the scan receiver and posts a 15000 ms
 * runnable that turns it GREEN and unregisters the receiver, while interruptScanningWifi does the
 * same at once. Connectivity broadcasts go to connectivityWifiStatus, which refreshes the switch
 * label, the IP text and the BSSID handed to the adapter. Below Android 10 a network is joined
 * through WifiConfiguration add, update and enable calls; from Android 10 the app opens the system
 * internet panel or sends a network request.
 */
package com.prinetec.mercuryscales.view.setting.wifi

import android.Manifest
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.text.format.Formatter
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.Transformation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.Capability
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.utils.applyStyle
import com.prinetec.mercuryscales.utils.gone
import com.prinetec.mercuryscales.utils.visible
import com.prinetec.mercuryscales.view.base.BaseFragment

import kotlin.math.abs

class WifiSettingFragment : BaseFragment() {

    /**
     * Created in onActivityCreated and holds the timed end of a scan window. It is null before
     * then, so the ?. calls in runScanningWifi and interruptScanningWifi do nothing until the
     * fragment's activity exists.
     */
    private var searchStateHandler: Handler? = null
    /**
     * Assigned in initView. Scan callbacks and connectivityWifiStatus all use it, so they expect
     * initView to have run.
     */
    private lateinit var wifiListAdapter: WifiListAdapter
    /**
     * Taken from the application context in onActivityCreated. isAndroidWifiEnabled and the BSSID
     * read in connectivityWifiStatus check isInitialized before using it.
     */
    internal lateinit var wifiManager: WifiManager
    /**
     * Built in initView around the searchProgress callbacks, which write the device count, the
     * percent text and the progress bars.
     */
    private var searchNetworkDevice: SearchNetworkDevice? = null
    /**
     * The same instance is posted by runScanningWifi and removed by interruptScanningWifi.
     * removeCallbacks matches by identity, so it must not be rebuilt while a post is pending.
     */
    private var searchStopRunnable: Runnable? = null
    var progressBarSearch: ProgressBarAnimation? = null

    private val REQUEST_CODE_LOC = 400

    /**
     * GREEN means idle, and a tap on the search button starts a scan. RED means a scan window is
     * open, and a tap stops it. makeRedStartedSearchState and makeGreenStoppedSearchState are the
     * only writers.
     */
    private var stateSearchButton: ButtonSearchState = ButtonSearchState.GREEN
    enum class ButtonSearchState {
        GREEN, RED
    }
    /**
     * The three fields below are refreshed together by connectivityWifiStatus. An empty string
     * means no IP or BSSID is known.
     */
    private var isWifiConnected = false
    private var connectedIpAddress = ""
    private var connectedBSSID = ""


    /**
     * Returns false instead of throwing when the manager is not assigned yet.
     */
    private fun isAndroidWifiEnabled(): Boolean = if (this::wifiManager.isInitialized) wifiManager.isWifiEnabled else false

    private var isInitStart: Boolean = true   // skips the scan started by the initial switch state

    /**
     * From Android 10 an app can no longer switch Wi-Fi itself, so this opens the system internet
     * connectivity panel and leaves the choice to the user. Older versions set the state directly.
     */
    private fun doAndroidWifiDisabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startActivityForResult(
                Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY),
                0
            )
        else wifiManager.isWifiEnabled = false
    }

    /**
     * Same split as doAndroidWifiDisabled: the system panel from Android 10, a direct switch-on
     * below it.
     */
    internal fun doAndroidWifiEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startActivityForResult(
                Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY),
                0
            )
        else wifiManager.isWifiEnabled = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scan_wifi, container, false)
    }

    /**
     * The order matters. wifiManager must be set before initView, which reads the Wi-Fi state. The
     * runnable must exist before initView, because setting the switch there can fire
     * runScanningWifi. isInitStart is reset so that the first switch change after each view
     * creation counts as the initial one.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        wifiManager = context!!.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        searchStateHandler = Handler()
        searchStopRunnable = Runnable {
            makeGreenStoppedSearchState()
            unregisterScanWifiReceiver()
        }
        accessLocationPermission()
        isInitStart = true
        initView()
    }

    /**
     * The scan receiver is registered here as well. The first switch-on in initView unregisters it
     * and registers it again, and onDetach undoes all three registrations.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        registerScanWifiReceiver()
        registerChangeInNetworkConnectivityReceiver()
        val filter = IntentFilter()
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
        context.registerReceiver(supplicantReceiver, filter)
    }

    private fun registerChangeInNetworkConnectivityReceiver() {
        context?.registerReceiver(wifiConnectivityReceiver, IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        })
    }

    /**
     * From Android 10 the scan tools are hidden, a link to the system settings panel is shown and
     * the switch is disabled, since the app cannot toggle Wi-Fi there. The link's click listener
     * below is set on every version.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requireView().findViewById<LinearLayout>(R.id.searchWifiTools).gone()
            requireView().findViewById<TextView>(R.id.openWifiSettings).visible()
            requireView().findViewById<Switch>(R.id.switchWifi).isEnabled = false
        } else {
            requireView().findViewById<LinearLayout>(R.id.searchWifiTools).visible()
        }

        requireView().findViewById<TextView>(R.id.openWifiSettings).setOnClickListener {
            startActivityForResult(
                Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY),
                0
            )
        }

    }

    /**
     * interruptScanningWifi comes first: it removes the pending stop timer and unregisters the
     * scan receiver while the context is still reachable. After it, the two receivers from
     * onAttach are released.
     */
    override fun onDetach() {
        super.onDetach()
        interruptScanningWifi()
        context?.unregisterReceiver(supplicantReceiver)
        context?.unregisterReceiver(wifiConnectivityReceiver)
    }


    private val onSelectWifi = object {

        fun onClick(item: ScanResult) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                toast("Не реализовано для Android 10")
                return
            }
            Log.e(WifiSettingFragment.TAG_WIFI, "Items onClick  item bssid: ${item.BSSID}  --- ssid: ${item.SSID}" +
                    " --- connectedBSSID: $connectedBSSID")
            if (item.BSSID == connectedBSSID) {
                if (isWifiConnected && connectedIpAddress.isNotEmpty()) {
                    tempShowDialogWifiSetupPassword(item.SSID, item.BSSID)
                } else {
                    toast(resources.getString(R.string.already_connected))
                }
            } else {
                val hasCapabilityNone = Capability.hasCapabilityNone(item.capabilities)
                if (hasCapabilityNone) {
                    showDialogWifiContinueUnsafe(item.SSID, item.BSSID, WifiSettingFragment.ConfigAction.UPDATE)
                } else {
                    val capability: Capability = when {
                        Capability.hasCapabilityWpa2(item.capabilities) -> Capability.WPA2
                        Capability.hasCapabilityWep(item.capabilities) -> Capability.WEP
                        else -> Capability.NONE
                    }
                    showDialogWifiSetupPassword(item.SSID, item.BSSID, capability, WifiSettingFragment.ConfigAction.UPDATE)
                }
            }
        }
    }

    /**
     * The adapter starts with an empty list and is filled only by scan callbacks. The switch
     * listener is attached before the switch is set to the current Wi-Fi state, so setting it can
     * run the listener.
     */
    private fun initView() {
        Log.e("wifiS", "======== initView ========")

        wifiListAdapter = WifiListAdapter(requireContext(), ArrayList())
        searchNetworkDevice = SearchNetworkDevice(searchProgress)

        requireView().findViewById<RecyclerView>(R.id.wifiListRecycler).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.wifiListRecycler).adapter = wifiListAdapter
        wifiListAdapter.setOnClickListener(WifiSelectListener(this))

        // Switching on requests location permission, asks for Wi-Fi and opens a scan window.
        // Switching off asks to turn Wi-Fi off and closes any scan window.
        requireView().findViewById<Switch>(R.id.switchWifi).setOnCheckedChangeListener{
                _, isChecked ->
            Log.e("wifiS", "switch OnCheckedChangeListener checked: $isChecked")
            if (isChecked) {
                Log.e("wifiS", ">>> switchWifi ON <<<")
                accessLocationPermission()
                doAndroidWifiEnabled()
                runScanningWifi(AFTER_WIFI_SWITCH_TOGGLE_ENABLED)
            } else {
                Log.e("wifiS", ">>> switchWifi OFF <<<")
                doAndroidWifiDisabled()
                interruptScanningWifi()
            }
        }

        // Scan results need both location permissions, so without them the button closes any scan
        // window and asks again. With them, the button's colour state picks start or stop.
        requireView().findViewById<TextView>(R.id.btnStartSearch).setOnClickListener {
            if (isLocationPermissionsGranted()) {
                requireView().findViewById<RecyclerView>(R.id.wifiListRecycler).visibility = View.VISIBLE
                when (stateSearchButton) {
                    ButtonSearchState.GREEN -> runScanningWifi(AFTER_WIFI_SEARCH_BUTTON_CLICKED)
                    ButtonSearchState.RED -> interruptScanningWifi()
                }
            } else {
                interruptScanningWifi()
                accessLocationPermission()
            }
        }

        // touch Switch button to indicate the current wifi status
        if (isAndroidWifiEnabled()) {
            Log.e("wifiS", "-- WIFI was ENABLED on init --")
            // Changing the checked state here runs the switch listener. That call reaches
            // runScanningWifi with isInitStart still true.
            requireView().findViewById<Switch>(R.id.switchWifi).isChecked = true
            connectivityWifiStatus(true)
        } else {
            Log.e("wifiS", "-- WIFI was DISABLED on init --")
            requireView().findViewById<Switch>(R.id.switchWifi).isChecked = false
            connectivityWifiStatus(false)
        }

        // Without permission, the Wi-Fi state is read again 3000 ms later through the view's
        // queue, and the status label is refreshed with the result.
        if (!isLocationPermissionsGranted()) {
            accessLocationPermission()
            Log.e("WifiSettingFragment", "::::::::::: S T A R T")
            this@WifiSettingFragment.view?.postDelayed({
                val connectivityCheck = isAndroidWifiEnabled()
                Log.e("WifiSettingFragment", "::::::::::: Posted: $connectivityCheck")
                connectivityWifiStatus(connectivityCheck)
            }, 3000)
        }
    }


    /**
     * Uses requireView, so it may only run while the view exists, unlike
     * makeGreenStoppedSearchState.
     */
    private fun makeRedStartedSearchState() {
        stateSearchButton = ButtonSearchState.RED
        requireView().findViewById<TextView>(R.id.btnStartSearch)?.text = context?.resources?.getString(R.string.stop_str)
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    private fun makeGreenStoppedSearchState() {
        stateSearchButton = ButtonSearchState.GREEN
        // Also runs from onDetach, after the view is gone.
        view?.findViewById<TextView>(R.id.btnStartSearch)?.text = context?.resources?.getString(R.string.txt_search)
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.INVISIBLE
    }

    /**
     * May be called when no scan runs. Removing a runnable that is not posted does nothing, and
     * unregisterScanWifiReceiver catches the error for a receiver that is not registered.
     */
    internal fun interruptScanningWifi() {
        Log.e("wifiS", "Interrupt scanning wifi")
        searchStopRunnable?.let { searchStateHandler?.removeCallbacks(it) }
        makeGreenStoppedSearchState()
        unregisterScanWifiReceiver()
    }

    /**
     * Every call posts another copy of the stop runnable. The earliest copy to fire closes the
     * window, and removeCallbacks in interruptScanningWifi clears all pending copies at once.
     */
    private fun runScanningWifi(after: Int) {
        Log.e("wifiS", "Run scanning wifi")
        searchStopRunnable?.let { searchStateHandler?.postDelayed(it, 15000) }
        makeRedStartedSearchState()
        registerScanWifiReceiver()
        when(after) {
            AFTER_WIFI_SWITCH_TOGGLE_ENABLED  -> {
                Log.e("wifiS", "Scanning started after wifi enabled")
                // The switch listener fires when initView first sets the switch, and that call
                // lands here. It undoes its own start at once (timer removed, button GREEN) and
                // registers the scan receiver again, which the interrupt took from onAttach, so
                // the system's scans fill the list. Later switch-ons fall through and keep the
                // receiver listening without calling startScan, until the 15000 ms timeout runs.
                if (isInitStart) {
                    isInitStart = false
                    interruptScanningWifi()
                    registerScanWifiReceiver()
                }
            }
            // Only this path asks the system for a fresh scan. Its results arrive through
            // wifiScanReceiver while that receiver is registered.
            AFTER_WIFI_SEARCH_BUTTON_CLICKED  -> {
                Log.e("wifiS", "Scanning started after click search again")
                wifiManager.startScan()
            }
            else -> Log.e("wifiS", "Unknown run wifi scanning place...")
        }
    }

    /**
     * Any exception from registration is logged and swallowed, so callers carry on either way.
     */
    private fun registerScanWifiReceiver() {
        try {
            context?.registerReceiver(wifiScanReceiver, IntentFilter().apply {
                addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            })
        } catch (registered: Exception) {
            Log.e("wifiS", "Our wifiScanReceiver is already registered")
            registered.printStackTrace()
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. Catching it
     * lets interruptScanningWifi run any number of times.
     */
    private fun unregisterScanWifiReceiver() {
        try {
            context?.unregisterReceiver(wifiScanReceiver)
        } catch (registered: IllegalArgumentException) {
            Log.e("wifiS", "Our wifiScanReceiver not already registered")
            registered.printStackTrace()
        } catch (notRegister: Exception) {
            println("wifiScanReceiver was not registered")
        }
    }

    /**
     * EXTRA_RESULTS_UPDATED is false when the scan produced no fresh results. Both branches still
     * push wifiManager.scanResults into the adapter.
     */
    private val wifiScanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            Log.e(WifiSettingFragment.TAG_WIFI, "::::::: S C A N N I N G : wifiScanReceiver ::::::")
            val success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
            Log.e(WifiSettingFragment.TAG_WIFI, ":::: S C A N -------> success >$success<")
            if (success) {
                scanSuccess()
            } else {
                scanFailure()
            }
        }
    }

    /**
     * Reads the Wi-Fi network info on each CONNECTIVITY_ACTION broadcast. Connecting counts as
     * connected, so the label can show connected before association finishes.
     */
    private val wifiConnectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent?) {
            Log.e(WifiSettingFragment.TAG_WIFI, "::::::: C O N N E C T I V I T Y : wifiConnectivityReceiver ::::::")
            c.run {
                val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                if (wifi != null && wifi.isConnectedOrConnecting) {
                    Log.e(WifiSettingFragment.TAG_WIFI, ":::: C O N N ------> is Connected Or Connecting :::")
                    connectivityWifiStatus(true)
                } else {
                    // wifi connection was lost
                    Log.e(WifiSettingFragment.TAG_WIFI, ":::: C O N N ------> else :::")
                    connectivityWifiStatus(false)
                }
            }
        }
    }

    fun connectivityWifiStatus(isConnected: Boolean) {
        Log.e("wifiS", "connectivityWifiStatus ----> isConnected >$isConnected<")

        isWifiConnected = isConnected
        requireView().findViewById<Switch>(R.id.switchWifi)?.text = if (isConnected) {
            val ssid = wifiManager.connectionInfo.ssid
            // The label is the connected string plus the SSID, passed through Utils().quotesless,
            // in parentheses.
            context?.resources?.getString(R.string.connected) + if (ssid != null) " (${Utils().quotesless(ssid)})" else ""
        } else {
            context?.resources?.getString(R.string.disconnected)
        }

        val info = wifiManager.connectionInfo
        println("================== W I F I  I N F O ==================")
        println("IP address \t "+info.ipAddress+"<")
        println("BSSID \t "+info.bssid)
        println("SSID \t "+info.ssid)
        println("network ID \t "+info.networkId)
        println("RSSI \t "+info.rssi)
        println("Link speed \t {info.linkSpeed}")
        println("======================================================")

        connectedIpAddress = Formatter.formatIpAddress(wifiManager.connectionInfo.ipAddress)
        // The IP text is written on a later pass of the view's queue.
        requireView().findViewById<TextView>(R.id.ip_address)?.post {
            requireView().findViewById<TextView>(R.id.ip_address)?.text = if (connectedIpAddress != "0.0.0.0" ) connectedIpAddress else ""
        }
        // bssid can be null when there is no association. It is stored as an empty string so the
        // adapter and BSSID comparisons always get a non-null value.
        connectedBSSID =
            if (this::wifiManager.isInitialized) (wifiManager.connectionInfo.bssid ?: "") else ""

        Log.e("wifiS", "---coconnectedBSSID ->${connectedBSSID}<-  ---connectedIpAddress ->${connectedIpAddress}<-")
        wifiListAdapter.setBSSID(connectedBSSID)
    }

    /**
     * Returns ERROR on Android 10 and later, and when action is null. ADD adds the configuration.
     * UPDATE tries updateNetwork first; a new WifiConfiguration has networkId -1, so that returns
     * -1 and the code falls back to addNetwork. GET uses the given networkId as it stands. An id
     * of -1 gives FAIL_TO_ADD_CONFIGURATION. Otherwise it disconnects, enables the network with
     * the others disabled and reconnects. All three calls must return true for
     * SUCCESS_ENABLE_NETWORK, and a thrown exception gives EXCEPTION.
     */
    internal fun connectToWifi(configuration: WifiConfiguration = WifiConfiguration(), action: ConfigAction? = null): ConnectResult {
        var netId: Int

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
           ConnectResult.ERROR
        } else {
            Log.e(WifiSettingFragment.TAG_WIFI, "connect wifi -- action: $action,\nconfiguration:\n$configuration")
            when (action) {
                null -> {
                    Log.e(WifiSettingFragment.TAG_WIFI, "case ConfigAction... still <-n-u-l-l-")
                    // This return leaves the whole function, not only the when.
                    return ConnectResult.ERROR
                }
                ConfigAction.ADD -> {
                    netId = wifiManager.addNetwork(configuration)
                    Log.e(WifiSettingFragment.TAG_WIFI, "case ConfigAction.ADD -a-d-d-> id: $netId")
                }
                ConfigAction.UPDATE -> {
                    netId = wifiManager.updateNetwork(configuration)
                    Log.e(WifiSettingFragment.TAG_WIFI, "case ConfigAction.UPDATE -u-p-d-> id: $netId")
                    if (netId == -1) {
                        netId = wifiManager.addNetwork(configuration)
                        Log.e(WifiSettingFragment.TAG_WIFI, "case ConfigAction.UPDATE -a-d-d-> id: $netId")
                    }
                }
                ConfigAction.GET -> {
                    netId = configuration.networkId
                    Log.e(WifiSettingFragment.TAG_WIFI, "case ConfigAction.GET -g-e-t-> id: $netId")
                }
            }
            if (netId == -1) ConnectResult.FAIL_TO_ADD_CONFIGURATION else
                try {
                    val disconnected = wifiManager.disconnect()
                    val enabled = wifiManager.enableNetwork(netId, true)
                    val reconnected = wifiManager.reconnect()
                    if (disconnected && enabled && reconnected) ConnectResult.SUCCESS_ENABLE_NETWORK else ConnectResult.FAIL_TO_ENABLE_NETWORK
                } catch (e: Exception) {
                    Log.e(WifiSettingFragment.TAG_WIFI, ":::::::::: wifi connect EXCEPTION")
                    e.printStackTrace()
                    ConnectResult.EXCEPTION
                }
        }
    }

    /**
     * From Android 10, builds a WifiNetworkSpecifier from the SSID and a WPA2 passphrase and
     * requests a matching Wi-Fi network through ConnectivityManager. The system then handles the
     * join, and the callback only logs availability. bssid and existsNetId are used only in the
     * log line.
     */
    private fun tempConnectToWifi(ssid: String, bssid: String, existsNetId: Int = -2, pass: String = "") {
        Log.e(WifiSettingFragment.TAG_WIFI, "TEMP connectToWifi ==-== ssid: $ssid , bssid: $bssid , existsNetId: $existsNetId , password: ***")
        // On Android 10 and later this opens the internet panel instead of switching Wi-Fi on.
        if (!wifiManager.isWifiEnabled)  doAndroidWifiEnabled()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            val specifier = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(pass)
                .build()

            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier)
                .build()

            val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

            connectivityManager?.requestNetwork(request, object: ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.e(WifiSettingFragment.TAG_WIFI, "E T H E R N E T H E R N E T H E R N E T - onAvailable(network: Network)")
                }
            })
        } else {
            Log.e(WifiSettingFragment.TAG_WIFI, "WRONG USAGE of function: Must be Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q")
        }
    }

    private fun startScan() {
        val result = wifiManager.startScan()
        if (!result) {
            scanFailure()
        }
    }

    /**
     * Requests only the location permissions that are missing, and asks for nothing when both are
     * already granted.
     */
    private fun accessLocationPermission() {
        Log.e(WifiSettingFragment.TAG_WIFI, "access location permission")
        val accessCoarse = requireContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        val accessFine = requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val listPermissionsNeeded = arrayListOf<String>()
        if (accessCoarse != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (accessFine != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (listPermissionsNeeded.isNotEmpty()) {
            requestPermissions(
                listPermissionsNeeded.toTypedArray(),
                REQUEST_CODE_LOC
            )
        }
    }

    /**
     * True only when both coarse and fine location are granted.
     */
    private fun isLocationPermissionsGranted(): Boolean {
        val checkCoarse = requireContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        val checkFine = requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        return checkCoarse == PackageManager.PERMISSION_GRANTED && checkFine == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Replaces the adapter's items with the manager's current scan list.
     */
    private fun scanSuccess() {
        val results = wifiManager.scanResults
        Log.e("wifiS", "scanSuccess --> results.size >${results.size}<")
        wifiListAdapter.setArrayItems(results)
    }

    /**
     * After a failed scan, scanResults still returns the list from the last successful scan, so
     * the adapter keeps showing those entries.
     */
    private fun scanFailure() {
        val results = wifiManager.scanResults
        Log.e("wifiS", "scanFailure --> results.size >${results.size}<")
        wifiListAdapter.setArrayItems(results)
    }

    /**
     * Logs each network or supplicant state change action and does nothing else.
     */
    private val supplicantReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.e(TAG_WIFI, "supplicant state: ${intent.action}")
        }
    }

    /**
     * Drives the progress views from SearchNetworkDevice. Both callbacks return early when the
     * layout has no device_count view.
     */
    private val searchProgress = object :
        SearchNetworkDevice.SearchProgress {

        // The progress_percent bar is animated to percent times 10 over 5000 ms, so 37% targets
        // 370.
        override fun onProgress(percent: Int, size: Int) {
            if (requireView().findViewById<TextView>(R.id.device_count) == null) return
            requireView().findViewById<TextView>(R.id.device_count).text =
                size.toString()
            requireView().findViewById<TextView>(R.id.text_percent).text =
                "$percent%"
            ObjectAnimator.ofInt(
                requireView().findViewById<ProgressBar>(R.id.progress_percent),
                "progress", percent * 10
            ).apply {
                duration = 5000L
                interpolator = DecelerateInterpolator()
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            }.start()

        }

        override fun onComplete(size: Int, list: ArrayList<String>) {
            if (requireView().findViewById<TextView>(R.id.device_count) == null) return
            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.INVISIBLE
        }
    }

    /**
     * Animates a ProgressBar at a fixed time per progress unit. The step is fullDuration / max, so
     * max must be above zero or the Long division throws. With a full duration of 10000 ms and max
     * 100, each unit takes 100 ms.
     */
    class ProgressBarAnimation(progressBar: ProgressBar, fullDuration: Long) : Animation() {
        private var mProgressBar: ProgressBar = progressBar
        private var mFrom: Int = 0
        private var mTo: Int = 0
        private var mStepDuration: Long = 0

        init {
            mStepDuration = fullDuration / progressBar.max
        }

        /**
         * Clamps the target to 0..max and starts from the bar's current value. From 20 to 70 the
         * duration is 50 × 100 = 5000 ms in the example above. A target equal to the current value
         * gives a zero duration.
         */
        fun setProgress(progress: Int) {
            var mProgress = progress
            if (mProgress < 0) mProgress = 0
            mTo = if (mProgress > mProgressBar.max) mProgressBar.max else mProgress
            mFrom = mProgressBar.progress
            duration = abs(mTo - mFrom) * mStepDuration
            mProgressBar.startAnimation(this)
        }

        /**
         * Linear interpolation between the two values: from 20 to 70 at time 0.5 this sets 45,
         * truncated by toInt.
         */
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            val value = mFrom + (mTo - mFrom) * interpolatedTime
            mProgressBar.progress = value.toInt()
        }
    }

    /**
     * KeyMgmt.NONE makes this an open-network configuration. It is built DISABLED with priority
     * 40, and connectToWifi then enables it by id.
     */
    private fun createWifiConfigurationNoSecurity(ssid: String): WifiConfiguration {
        val conf = WifiConfiguration()
        conf.SSID = "\"" + ssid + "\"" // Please note the quotes. String should contain ssid in quotes
        conf.status = WifiConfiguration.Status.DISABLED
        conf.priority = 40
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        conf.allowedAuthAlgorithms.clear()
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        return conf
    }

    /**
     * Asks for confirmation before joining an open network. Yes builds the open configuration and
     * passes the caller's action to connectToWifi. Any result other than SUCCESS_ENABLE_NETWORK
     * shows an error message. The neutral button only closes the dialog.
     */
    fun showDialogWifiContinueUnsafe(ssid: String, bssid: String, action: ConfigAction? = null) {
        Log.e(WifiSettingFragment.TAG_WIFI, "showDialog UnSaFe =----->  ssid: $ssid , bssid: $bssid , action: $action")
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Потенциальная опасность!")
        builder.setMessage("\tПодключение к данной точке ($ssid) не гарантирует стабильную работу устройства из-за" +
                " возможных проблем с безопасностью.\n" +
                "\tРекомендуем установить пароль на точку прежде чем ее использовать.\n" +
                "\tВсе равно продолжить?")
        builder.setPositiveButton(R.string.yes_continue) { dialogInterface, _ ->
            val connectResult = connectToWifi(createWifiConfigurationNoSecurity(ssid), action)
            when(connectResult) {
                WifiSettingFragment.ConnectResult.SUCCESS_ENABLE_NETWORK ->
                    println("Точка без ключа: Успешное подключение к точке доступа!  [ssid >$ssid<] [connectResult >$connectResult<]")
                WifiSettingFragment.ConnectResult.ERROR,
                WifiSettingFragment.ConnectResult.EXCEPTION,
                WifiSettingFragment.ConnectResult.FAIL_TO_ADD_CONFIGURATION,
                WifiSettingFragment.ConnectResult.FAIL_TO_ENABLE_NETWORK -> {
                    println("Точка без ключа: Не удалось подключиться  [ssid >$ssid<] [connectResult >$connectResult<]")
                    Utils.showOkMessage(requireContext(),"Ошибка","Не удалось подключиться к выбранной точке доступа ($ssid).\n" +
                            "Попробуйте снова или выберите другую точку.")
                }
            }
            dialogInterface.dismiss()
        }
        builder.setNeutralButton(R.string.no_back) { dialogInterface, _ -> dialogInterface.dismiss()}
        val dialog = builder.create()
        dialog.show()

        // getButton returns a button only after show, so the buttons are styled here.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.run {
            applyStyle(requireContext())
        }

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.run {
            applyStyle(requireContext())
        }
    }

    /**
     * Shows the custom password layout on a transparent, non-cancelable dialog. The typed text is
     * kept in inputPass by the TextWatcher. Next dismisses the dialog, builds a secure
     * configuration from the SSID, password and capability, and passes it with the action to
     * connectToWifi. With the default null action, connectToWifi returns ERROR.
     */
    internal fun showDialogWifiSetupPassword(ssid: String, bssid: String, capability: Capability? = null, action: ConfigAction? = null) {
        Log.e(WifiSettingFragment.TAG_WIFI, "showDialog =----->  ssid: $ssid , bssid: $bssid , capability: $capability , action: $action")
        val builder = android.app.AlertDialog.Builder(context).create()
        builder.window?.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogPassword: View = inflater.inflate(R.layout.dialog_input_password, null)
        dialogPassword.findViewById<TextView>(R.id.title_wifi_password_enter).run {
            text = context.resources.getString(R.string.enter_wifi_pass_str) + " (${Utils().quotesless(ssid)})"
        }
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var inputPass: String = ""
        val textInputEditText = dialogPassword.findViewById<EditText>(R.id.edit)
        textInputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                inputPass = s?.toString() ?: ""
            }
        })

        dialogPassword.findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            imm.hideSoftInputFromWindow(textInputEditText.windowToken, 0)
            if (builder.isShowing) builder.dismiss()
        }

        dialogPassword.findViewById<TextView>(R.id.next).setOnClickListener {
            // An empty password leaves the dialog open and does nothing.
            if (inputPass.isEmpty()) return@setOnClickListener
            imm.hideSoftInputFromWindow(textInputEditText.windowToken, 0)
            if (builder.isShowing) builder.dismiss()
            val connectResult = connectToWifi(createSecureWifiConfiguration(ssid, inputPass, capability), action)
            when(connectResult) {
                ConnectResult.SUCCESS_ENABLE_NETWORK ->
                println("Точка с ключом: Успешное подключение к точке доступа!  [ssid >$ssid<] [connectResult >$connectResult<]")
                ConnectResult.ERROR,
                ConnectResult.EXCEPTION,
                ConnectResult.FAIL_TO_ADD_CONFIGURATION,
                ConnectResult.FAIL_TO_ENABLE_NETWORK -> {
                    println("Точка с ключом: Не удалось подключиться  [ssid >$ssid<] [connectResult >$connectResult<]")
                    Utils.showOkMessage(requireContext(),"Ошибка","Не удалось подключиться к выбранной точке доступа ($ssid).")
                }
            }
        }
        // Back and outside taps do not close the dialog; only Cancel and Next do.
        builder.setCancelable(false)
        builder.setView(dialogPassword)
        builder.show()
        // The gravity is set after show, once the window has been laid out.
        builder.window?.setGravity(Gravity.CENTER)
        // Focus and the soft keyboard are requested on a later pass, once the field is attached to
        // the shown window.
        textInputEditText.post {
            if (textInputEditText.requestFocus()) {
                imm.showSoftInput(
                    textInputEditText,
                    InputMethodManager.SHOW_IMPLICIT
                )
            }
        }
    }

    /**
     * Only WEP gets the wepKeys branch. WPA2, NONE and null all set a quoted preSharedKey, so the
     * password secret123 is stored with surrounding quotes.
     */
    private fun createSecureWifiConfiguration(ssid: String, password: String, capability: Capability?): WifiConfiguration {
        val configuration = WifiConfiguration()
        println("SSSSSIIIIIDDDD >$ssid< ----- password >***<")

        // Quoted, as in createWifiConfigurationNoSecurity: unquoted, the platform reads it as hex.
        configuration.SSID = "\"" + ssid + "\""
        if (capability == Capability.WEP) {
            // A WEP key of 10, 26 or 58 hex digits goes in as is, any other key as quoted ASCII.
            configuration.wepKeys[0] = if (getHexKey(password)) password else "\"" + password + "\""
            configuration.wepTxKeyIndex = 0
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        } else {
            configuration.preSharedKey = "\"" + password + "\""
        }

        return configuration
    }

    /**
     * Returns true only for a non-null string of exactly 10, 26 or 58 characters, all hex digits
     * of either case. 0123456789 passes, 01234G6789 fails on G, and abc fails on its length.
     */
    private fun getHexKey(s: String?): Boolean {
        if (s == null) {
            return false
        }
        val len = s.length
        if (len != 10 && len != 26 && len != 58) {
            return false
        }
        for (i in 0 until len) {
            val c = s[i]
            if (!(c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F')) {
                return false
            }
        }
        return true
    }


    /**
     * Uses the same dialog as showDialogWifiSetupPassword, but on Android 10 and later Next hands
     * the SSID and password to tempConnectToWifi instead of connectToWifi.
     */
    fun tempShowDialogWifiSetupPassword(ssid: String, bssid: String) {
        Log.e("wifiS", "TEMP==-== ssid: $ssid , bssid: $bssid")
        val builder = android.app.AlertDialog.Builder(context).create()
        builder.window?.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )

        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogPassword: View = inflater.inflate(R.layout.dialog_input_password, null)
        dialogPassword.findViewById<TextView>(R.id.title_wifi_password_enter).run {
            text = context.resources.getString(R.string.enter_wifi_pass_str) + " (${Utils().quotesless(ssid)})"
        }
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var inputPass: String = ""
        val textInputEditText = dialogPassword.findViewById<EditText>(R.id.edit)
        textInputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                inputPass = s?.toString() ?: ""
            }
        })

        dialogPassword.findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            imm.hideSoftInputFromWindow(textInputEditText.windowToken, 0)
            if (builder.isShowing) builder.dismiss()
        }

        dialogPassword.findViewById<TextView>(R.id.next).setOnClickListener {
            if (inputPass.isEmpty()) return@setOnClickListener
            imm.hideSoftInputFromWindow(textInputEditText.windowToken, 0)
            if (builder.isShowing) builder.dismiss()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tempConnectToWifi(ssid, bssid, pass = inputPass)
            } else {
                Log.e(WifiSettingFragment.TAG_WIFI, "ERRORRRR USAGE")
            }
        }
        builder.setCancelable(false)
        builder.setView(dialogPassword)
        builder.show()
        builder.window?.setGravity(Gravity.CENTER)
        textInputEditText.post {
            if (textInputEditText.requestFocus()) {
                imm.showSoftInput(
                    textInputEditText,
                    InputMethodManager.SHOW_IMPLICIT
                )
            }
        }
    }

    /**
     * Hides the progress bar and shows it again 15000 ms later through a new Handler. The delayed
     * call uses requireView, so the view must still exist when it fires.
     */
    fun searchAnimation() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.INVISIBLE

        Handler().postDelayed({
            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        }, 15000)
    }

    fun toast(e: String) {
        Toast.makeText(context, e, Toast.LENGTH_LONG).show()
    }

    /**
     * Only SUCCESS_ENABLE_NETWORK counts as success. Both dialogs handle the other four values
     * alike.
     */
    enum class ConnectResult {
        ERROR,
        EXCEPTION,
        FAIL_TO_ADD_CONFIGURATION,
        FAIL_TO_ENABLE_NETWORK,
        SUCCESS_ENABLE_NETWORK
    }

    /**
     * Chooses how connectToWifi gets a network id: add a new entry, update with a fallback to add,
     * or use the id already in the configuration.
     */
    enum class ConfigAction {
        ADD,
        GET,
        UPDATE
    }

    /**
     * The two AFTER_ values choose the branch in runScanningWifi. Any other value only logs.
     */
    companion object {

        fun newInstance() = WifiSettingFragment()

        const val AFTER_WIFI_SWITCH_TOGGLE_ENABLED = 1
        const val AFTER_WIFI_SEARCH_BUTTON_CLICKED = 2
        const val TAG_WIFI = "TAG_WIFI"
        const val TAG = "WifiSettingFragment"
    }
}
