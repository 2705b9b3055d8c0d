/*
 * When a weight is picked in the save/load window, sets it as the counting mode's single weight
 * and has the workspace replay the last weight.
 */
package com.prinetec.mercuryscales.view.modifiable

import com.prinetec.mercuryscales.view.toolbar.modes.frames.counting.windows.SaveLoadWindow

internal class DigitalKeyboardFavoritesLoad constructor(private val fragment: DigitalKeyboardFragment): SaveLoadWindow.IEvents {

    override fun onSelected(weight: Double) {
        fragment.vmWorkspace.mCountingMode.single = weight
        fragment.vmWorkspace.emulateLastWeight()
    }

}
