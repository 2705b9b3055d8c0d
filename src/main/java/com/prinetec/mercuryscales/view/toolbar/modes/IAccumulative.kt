/*
 * Listener that AccumulativeMode calls after its list or total changes.
 */
package com.prinetec.mercuryscales.view.toolbar.modes

interface IAccumulative {
    fun onChange()
}
