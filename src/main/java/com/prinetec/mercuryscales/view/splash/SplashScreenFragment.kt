/*
 * Fragment that shows the splash screen. newInstance builds it with no arguments. onCreateView
 * inflates fragment_splash_screen without attaching it to the container, which leaves attaching
 * the view to the fragment manager.
 */
package com.prinetec.mercuryscales.view.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.base.BaseFragment

class SplashScreenFragment : BaseFragment() {


    companion object {

        const val TAG = "SplashScreenFragment"

        fun newInstance(): SplashScreenFragment {
            return  SplashScreenFragment()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_splash_screen, container, false)
    }

    /**
     * Only calls the base class, so no splash logic runs here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }
}
