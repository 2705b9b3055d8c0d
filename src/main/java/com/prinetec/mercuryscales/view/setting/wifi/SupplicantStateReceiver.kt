/*
 * Traces Wi-Fi broadcasts to the log and changes nothing else. A network-state change logs a
 * single marker line, while a supplicant-state change logs the new supplicant state and then the
 * attached error code.
 */
package com.prinetec.mercuryscales.view.setting.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.util.Log

class SupplicantStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action: String? = intent.action
        // A null action equals neither constant, so such an intent logs nothing; the two checks
        // are independent ifs, but one action can match at most one of them.
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            Log.e("TAG_WIFI", "::::::: NETWORK STATE CHANGED ACTION :::::: ----------------------------------------------------------")
        }
            if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                Log.e("TAG_WIFI", ":::::-:: SUPPLICANT STATE CHANGED ACTION ::-:::: ----------------------------------------------------------")
                // The state extra may be missing, which yields null and the NULL line instead of a
                // state name.
                val state = intent.getParcelableExtra<SupplicantState>(WifiManager.EXTRA_NEW_STATE)
                val isValid = SupplicantState.isValidState(state)
                if (state == null) {
                    Log.e("SupplicantState", "NULL")
                } else when (state) {
                    SupplicantState.ASSOCIATED -> Log.v("SupplicantState", "ASSOCIATED")
                    SupplicantState.ASSOCIATING -> Log.v("SupplicantState", "ASSOCIATING")
                    SupplicantState.AUTHENTICATING -> Log.v("SupplicantState", "Authenticating...")
                    SupplicantState.COMPLETED -> Log.v("SupplicantState", "Connected")
                    SupplicantState.DISCONNECTED -> Log.v("SupplicantState", "Disconnected")
                    SupplicantState.DORMANT -> Log.v("SupplicantState", "DORMANT")
                    SupplicantState.FOUR_WAY_HANDSHAKE -> Log.v("SupplicantState", "FOUR_WAY_HANDSHAKE")
                    SupplicantState.GROUP_HANDSHAKE -> Log.v("SupplicantState", "GROUP_HANDSHAKE")
                    SupplicantState.INACTIVE -> Log.v("SupplicantState", "INACTIVE")
                    SupplicantState.INTERFACE_DISABLED -> Log.v("SupplicantState", "INTERFACE_DISABLED")
                    SupplicantState.INVALID -> Log.v("SupplicantState", "INVALID")
                    SupplicantState.SCANNING -> Log.v("SupplicantState", "SCANNING")
                    SupplicantState.UNINITIALIZED -> Log.v("SupplicantState", "UNINITIALIZED")
                    else -> Log.e("SupplicantState", "Unknown")
                }
                // The error extra defaults to -1 when absent, so -1 marks that no error was
                // reported; ERROR_AUTHENTICATING gets its own line and every other code gets the
                // generic else line.
                val supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1)
                when (supl_error) {
                    -1 -> Log.e("TAG_WIFI", ":::::-:: default -1 ::-:::: ----------------------------------------------------------")
                    WifiManager.ERROR_AUTHENTICATING -> Log.e("TAG_WIFI", ":::::-:: ERROR AUTHENTICATING ::-:::: ----------------------------------------------------------")
                    else -> Log.e("TAG_WIFI", ":::::-:: else ::-:::: ----------------------------------------------------------")
                }
            }
    }
}
