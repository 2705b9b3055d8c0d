/*
 * A paging load-state listener object; invoke receives the combined load states and returns Unit.
 */
package com.prinetec.mercuryscales.view.setting.database

import androidx.paging.CombinedLoadStates

internal object InitViewSecondLoadStatesListener : (CombinedLoadStates) -> Unit {
    override fun invoke(states: CombinedLoadStates) {
    }
}
