/*
 * Shows the ads settings screen: newInstance creates the fragment and onCreateView inflates its
 * layout without attaching it, since the fragment manager adds the returned view itself.
 */
package com.prinetec.mercuryscales.view.setting.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.base.BaseFragment

class AdsSettingFragment: BaseFragment() {

    companion object{

        const val TAG = "AdsSettingFragment"

        fun newInstance(): AdsSettingFragment {
            return AdsSettingFragment()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ads_setting, container,false)
    }
}
