/*
 * Contract for mode panels that attach to and detach from a parent container.
 */
package com.prinetec.mercuryscales.view.toolbar.modes.frames

import android.view.ViewGroup

interface ModeFrame {

    fun setParent(view: ViewGroup)
    fun inject()
    fun remove()
    fun init()
}
