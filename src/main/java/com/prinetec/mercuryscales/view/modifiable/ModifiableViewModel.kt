/*
 * Forwards four user actions (closing password entry, clearing the product code, printing and the
 * ABC action) to the ExternalCallbacks listener currently assigned. While externalCallbacks is
 * null, each call does nothing.
 */
package com.prinetec.mercuryscales.view.modifiable

import com.prinetec.mercuryscales.view.base.BaseViewModel

class ModifiableViewModel : BaseViewModel() {

    var externalCallbacks: ExternalCallbacks? = null

    fun closePasswordEntering() {
        externalCallbacks?.onClosePasswordEntering()
    }

    fun clearProductCode() {
        externalCallbacks?.onClearProductCode()
    }

    fun callPrint() {
        externalCallbacks?.onPrintCall()
    }

    fun callABC() {
        externalCallbacks?.onABCCall()
    }

    interface ExternalCallbacks {
        fun onClosePasswordEntering()
        fun onClearProductCode()
        fun onPrintCall()
        fun onABCCall()
    }
}
