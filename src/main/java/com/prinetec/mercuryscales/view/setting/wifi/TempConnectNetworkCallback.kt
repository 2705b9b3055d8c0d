/*
 * Binds the whole process to a network once the system reports it available, taking the
 * ConnectivityManager from a Ref read at that moment.
 */
package com.prinetec.mercuryscales.view.setting.wifi

import android.net.ConnectivityManager
import android.net.Network
import kotlin.jvm.internal.Ref

class TempConnectNetworkCallback(private val connectivityManager: Ref.ObjectRef<ConnectivityManager>) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        connectivityManager.element?.bindProcessToNetwork(network)
    }
}
