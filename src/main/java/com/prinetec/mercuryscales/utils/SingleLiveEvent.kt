package com.prinetec.mercuryscales.utils

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A LiveData that delivers each value once to each observer: after a configuration change the last
 * value is not delivered again; an observer added later gets it only if no observer has had it yet.
 * call() sends an event that carries no data.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    private var version = 0
    private var delivered = 0

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        var seen = delivered
        super.observe(owner) { t ->
            if (seen != version) {
                seen = version
                delivered = version
                observer.onChanged(t)
            }
        }
    }

    @MainThread
    override fun setValue(value: T?) {
        version++
        super.setValue(value)
    }

    @MainThread
    fun call() {
        value = null
    }
}
