/*
 * Reacts to a tap on an entry of the fragment's Wi-Fi list: it makes sure Wi-Fi is on, stops the
 * running scan, and then either connects straight away or first asks for a password in a dialog
 * whose Next button leads to the same connect step. Connecting takes one of two paths by platform
 * level: a WifiConfiguration with add, enable and reconnect calls below Android 10, or a network
 * request built from a WifiNetworkSpecifier from Android 10 on. The private helpers lean on the
 * fragment's own connect method and dialogs for saved and new networks.
 */
package com.prinetec.mercuryscales.view.setting.wifi

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.AuthMethod
import com.prinetec.mercuryscales.utils.Capability
import com.prinetec.mercuryscales.utils.Utils

class WifiSelectListener(private val fragment: WifiSettingFragment): WifiListAdapter.clickEvent {

    /**
     * Runs in a fixed order: Wi-Fi is switched on through the fragment if it is off, the
     * fragment's scan is interrupted, and only then does the capabilities string pick the connect
     * path.
     */
    override fun onClickItem(SSID: String, BSSID: String, stringCapabilities: String) {

        if (!fragment.wifiManager.isWifiEnabled)
            fragment.doAndroidWifiEnabled()

        fragment.interruptScanningWifi()

        Log.e("TAG_WIFI", "'',;::::: ::::: :::: ::: :: : . . O N  C L I C K  W I F I  P O I N T     SSID >$SSID<  BSSID >$BSSID<  capabilities >$stringCapabilities<")

        // Read only to print the current connection; the deprecation warning is silenced on this
        // one expression.
        val connectionInfo = @Suppress("DEPRECATION") fragment.wifiManager.connectionInfo
        System.out.println("current id >" + connectionInfo + "<")

        // An open network joins at once, without a password; the others ask for theirs.
        if (Capability.hasCapabilityNone(stringCapabilities)) oldConnectToWifi(SSID, "", BSSID) else oldWifiSetupPassword(SSID, BSSID)
    }


    /**
     * The password lives in a local var captured by both the text watcher and the Next listener,
     * so Next sees the latest non-empty text typed.
     */
    fun oldWifiSetupPassword(ssid: String, bssid: String) {
        val builder = AlertDialog.Builder(fragment.context)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Needs the fragment to be attached: with a null context, the cast here and the !! below
        // throw before any dialog is shown.
        val inflater: LayoutInflater = fragment.context?.getSystemService((Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_input_password, null)
        val title = dialogView.findViewById<TextView>(R.id.title_wifi_password_enter)

        val prettySSID = Utils().quotesless(ssid)
        // A resource string S and a prettySSID of Home give the title "S (Home)".
        title.text = title.context.resources.getString(R.string.enter_wifi_pass_str) + " ($prettySSID)"

        val inputManager = fragment.context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var pass = ""

        val edit = dialogView.findViewById<EditText>(R.id.edit)
        edit.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isNotEmpty()) pass = s.toString()
            }
            override fun afterTextChanged(s: Editable?) {
            }
        })

        val cancel = dialogView.findViewById<TextView>(R.id.cancel_btn)
        cancel.setOnClickListener {
            inputManager.hideSoftInputFromWindow(edit.windowToken, 0)
            if (dialog.isShowing)
                dialog.dismiss()
        }

        val next = dialogView.findViewById<TextView>(R.id.next)
        next.setOnClickListener {

            // With nothing typed yet, Next does nothing and the dialog stays open.
            if (pass.isEmpty()) return@setOnClickListener

            // The keyboard is hidden through the field's window token while the dialog is still
            // showing, before dismiss takes the view away.
            inputManager.hideSoftInputFromWindow(edit.windowToken, 0)
            if (dialog.isShowing)
                dialog.dismiss()

            // Hands the typed password to the same connect step used for open networks.
            oldConnectToWifi(ssid, pass, bssid)
        }


        // Back presses and outside taps cannot close it, so Cancel and a non-empty Next are the
        // only ways out.
        dialog.setCancelable(false)
        dialog.setView(dialogView)
        dialog.show()
        dialog.window?.setGravity(Gravity.CENTER)

        // Posted so that focus is requested after show has attached the field; the keyboard is
        // asked for only if the focus request succeeds.
        edit.post {
            if (edit.requestFocus()) {
                inputManager.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT)
            }
        }

    }

    /**
     * An empty pass means an open network on both platform paths: no key management below Android
     * 10, and no passphrase on the specifier from Android 10 on.
     */
    fun oldConnectToWifi(ssid: String, pass: String, bssid: String) {
        if (!fragment.wifiManager.isWifiEnabled) {
            fragment.wifiManager.isWifiEnabled = true
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            try {
                val conf = WifiConfiguration()
                // WifiConfiguration takes ASCII SSIDs and passphrases in double quotes, so Home is
                // stored as "Home" with the quotes included.
                conf.SSID = "\"" + ssid + "\""
                if (pass.isEmpty()) conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) else conf.preSharedKey = "\"" + pass + "\""
                // Disconnecting first and enabling with the second argument true takes other saved
                // networks out of contention, and then reconnect starts the join; any exception is
                // printed and swallowed, so the caller gets no result.
                val networkId = fragment.wifiManager.addNetwork(conf)
                fragment.wifiManager.disconnect()
                fragment.wifiManager.enableNetwork(networkId, true)
                fragment.wifiManager.reconnect()
                System.out.println("connected:wifi")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {

            // Android 10+: request the network by specifier and bind the process to it once available
            val specifier = WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .apply { if (pass.isNotEmpty()) setWpa2Passphrase(pass) } // none: an open network
                    .build()
            // The request asks for a Wi-Fi transport that matches the specifier, so only that SSID
            // can satisfy it.
            val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier)
                    .build()

            val context = fragment.context
            // With no context the manager is null, and the safe calls below then skip the request
            // without any error.
            val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

            val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    // Binding the whole process routes its later sockets over the requested
                    // network rather than the default one.
                    connectivityManager?.bindProcessToNetwork(network)
                }
            }
            connectivityManager?.requestNetwork(request, networkCallback)

        }
    }

    /**
     * Connects through the fragment with a saved configuration and only logs the outcome. The four
     * failure results share one message, and a failure to add the configuration also logs a hint
     * that the saved password may have changed.
     */
    private fun connectWithExistsConfiguration(
            existsConfig: WifiConfiguration,
            clickedSSID: String,
            clickedBSSID: String,
            clickedCapability: Capability?
    ) {

        Log.e("TAG_WIFI", "===== connectWith EXISTS Configuration /// and clickedCapability--->$clickedCapability<---  [clickedSSID >$clickedSSID<]")
        val connectResult: WifiSettingFragment.ConnectResult = fragment.connectToWifi(existsConfig, WifiSettingFragment.ConfigAction.GET)
        when (connectResult) {

            WifiSettingFragment.ConnectResult.ERROR,
            WifiSettingFragment.ConnectResult.EXCEPTION,
            WifiSettingFragment.ConnectResult.FAIL_TO_ADD_CONFIGURATION,
            WifiSettingFragment.ConnectResult.FAIL_TO_ENABLE_NETWORK -> {
                System.out.println("Известная точка: Не удалось подключиться  [ssid >$clickedSSID<] [connectResult >$connectResult<]")
                when (connectResult) {
                    WifiSettingFragment.ConnectResult.FAIL_TO_ADD_CONFIGURATION ->
                        Log.e("TAG_WIFI", ":::::::::::::: Возможно изменился пароль у SSID: " + clickedSSID)
                    else -> {}
                }
            }
            WifiSettingFragment.ConnectResult.SUCCESS_ENABLE_NETWORK -> {
                System.out.println("Известная точка: Успешное подключение к точке доступа!  [ssid >$clickedSSID<] [connectResult >$connectResult<]")
            }
            else -> {}
        }
    }

    /**
     * Picks a dialog for a network that has no saved configuration: an open auth scheme leads to
     * the continue-unsafe dialog, any other scheme to the password dialog with that capability,
     * and a null capability to the password dialog without one; action is passed through
     * unchanged.
     */
    private fun connectWithNewConfiguration(
            ssid: String,
            bssid: String,
            capability: Capability?,
            action: WifiSettingFragment.ConfigAction? = null
    ) {

        Log.e("TAG_WIFI", "===== connectWith NEW Configuration /// capability--->$capability<---  [ssid >$ssid<]")
        capability?.let {
            if (capability.authScheme == AuthMethod.OPEN) {
                fragment.showDialogWifiContinueUnsafe(ssid, bssid, action)
            } else {
                fragment.showDialogWifiSetupPassword(ssid, bssid, capability, action)
            }
        } ?: fragment.showDialogWifiSetupPassword(ssid, bssid, action = action)
    }

    /**
     * Walks the system's saved networks in order and returns the first whose stored SSID equals
     * the quoted name, so Home matches a stored "Home"; null means there is no saved entry.
     */
    @Throws(Exception::class)
    private fun findWifiConfigurationInSystem(ssid: String): WifiConfiguration? {
        val configuredWifiList = fragment.wifiManager.configuredNetworks

        for (sysConf in configuredWifiList) {
            System.out.println("compare sysConf.SSID: " + sysConf.SSID)

            if (sysConf.SSID == "\"" + ssid + "\"") {
                Log.e("TAG_WIFI", ":::: Find SUCCESS: Wifi configuration with ssid \"" + ssid + "\" exists!")
                return sysConf
            }
        }
        return null
    }
}
