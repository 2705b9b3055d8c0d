/*
 * Base view model that exposes one-shot loading, no-connection and auth-error events as read-only
 * LiveData, while subclasses post to the protected SingleLiveEvent fields. Subscriptions added to
 * disposableManager are cleared in onCleared.
 */
package com.prinetec.mercuryscales.view.base

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.prinetec.mercuryscales.utils.DisposableManager
import com.prinetec.mercuryscales.utils.SingleLiveEvent
import java.math.BigInteger
import java.security.MessageDigest

abstract class BaseViewModel : ViewModel() {

    val TAG = javaClass.simpleName

    protected val _showLoadingEvent = SingleLiveEvent<Boolean>()
    val showLoadingEvent: LiveData<Boolean>
        get() = _showLoadingEvent

    protected val _showNoConnectionEvent = SingleLiveEvent<Unit>()
    val showNoConnectionEvent: LiveData<Unit>
        get() = _showNoConnectionEvent

    protected val _showAuthErrorEvent = SingleLiveEvent<Unit>()
    val showAuthErrorEvent: LiveData<Unit>
        get() = _showAuthErrorEvent


    val disposableManager = DisposableManager()

    override fun onCleared() {
        Log.e("observeUsbRequest","oncleared in VIEW MODELs")
        disposableManager.clear()
    }

    /**
     * Hex MD5 of the string's UTF-8 bytes. Signum 1 keeps the value positive. toString(16) drops
     * leading zeros, so a digest that starts with byte 0x0f gives 31 digits, and padStart adds the
     * 32nd back.
     */
    fun String.md5(): String {
        val md = MessageDigest.getInstance("MD5")
        return BigInteger(1, md.digest(toByteArray())).toString(16).padStart(32, '0')
    }

    companion object {
        private const val TAG = "BaseViewModel"
    }

}
