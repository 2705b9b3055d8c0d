/*
 * Collects RxJava disposables in one CompositeDisposable, swapping in a fresh one whenever the
 * current one is already disposed.
 */
package com.prinetec.mercuryscales.utils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class DisposableManager {
    private var compositeDisposable = CompositeDisposable()

    private fun getCompositeDisposable() =
            if (compositeDisposable.isDisposed) CompositeDisposable().apply { compositeDisposable = this } else compositeDisposable

    fun add(disposable: Disposable) {
        getCompositeDisposable().add(disposable)
    }

    /**
     * Disposes every added item but keeps the container usable for later adds.
     */
    fun clear() = getCompositeDisposable().clear()

    fun size() = getCompositeDisposable().size()
}
