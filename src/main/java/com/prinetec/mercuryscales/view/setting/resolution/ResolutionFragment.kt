/*
 * Shows the resolution settings screen. onCreateView only inflates the layout without attaching it
 * to the container, since the fragment manager adds the returned view itself.
 */
package com.prinetec.mercuryscales.view.setting.resolution

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.base.BaseFragment

class ResolutionFragment : BaseFragment() {

    companion object {
        const val TAG = "ResolutionFragment"
        fun newInstance(): ResolutionFragment {
            return ResolutionFragment()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_resolution, container, false)
    }

}
