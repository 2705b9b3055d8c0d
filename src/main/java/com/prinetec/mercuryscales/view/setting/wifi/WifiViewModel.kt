/*
 * View model that keeps the injected Settings privately and exposes a constant log tag.
 */
package com.prinetec.mercuryscales.view.setting.wifi

import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.view.base.BaseViewModel

class WifiViewModel(
    private val settings: Settings
) : BaseViewModel() {


    companion object {
        const val TAG = "WifiViewModel"
    }
}
