/*
 * Shows the settings parameters screen, using a workspace view model and a settings view model
 * that it gets through the host activity once that activity exists. It displays the program
 * version that the settings view model publishes. Each time the screen resumes, it asks that view
 * model for the user role.
 */
package com.prinetec.mercuryscales.view.setting.params

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.setting.SettingsViewModel
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel

class ParamsFragment : BaseFragment() {

    companion object {
        const val TAG = "ParamsFragment"
        fun newInstance(): ParamsFragment {
            return ParamsFragment()
        }
    }

    private lateinit var vmWorkspace : WorkspaceViewModel
    private lateinit var vmSettings : SettingsViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_params, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If there is no AppCompat activity, setup stops here and no observer is registered.
        vmWorkspace = appCompatActivity?.obtainViewModel(WorkspaceViewModel::class.java) ?: return
        vmSettings = appCompatActivity?.obtainViewModel(SettingsViewModel::class.java) ?: return
        initUserSwitch()
        listenData()
    }

    private fun listenData(){
        // The observer is tied to viewLifecycleOwner, so it is removed when the view is destroyed.
        vmSettings.programVersion.observe(viewLifecycleOwner,{version->
            requireView().findViewById<TextView>(R.id.programVersion).text = version
        })
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        // This runs on every resume, so the role is asked for again each time the screen returns.
        vmSettings.getUserRole()
    }

    override fun onPause() {
        super.onPause()
            Log.d(TAG, "onPause")
    }

    private fun initUserSwitch(){


    }

}
