/*
 * Implements the save/load window's events with a selection handler that does nothing.
 */
package com.prinetec.mercuryscales.view.modifiable

import com.prinetec.mercuryscales.view.toolbar.modes.frames.counting.windows.SaveLoadWindow

internal class DigitalKeyboardFavoritesSave : SaveLoadWindow.IEvents {

    override fun onSelected(weight: Double) {

    }
}
