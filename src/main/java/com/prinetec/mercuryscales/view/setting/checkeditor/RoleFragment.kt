/*
 * Lets the user choose a role, seller or customer, and writes the choice to the activity's
 * SettingsViewModel. On mobile builds the role is set to seller at start-up and the radio buttons
 * get no listeners. Otherwise each button click sets the matching role. After that, the stored
 * role is read back and the matching button is checked.
 */
package com.prinetec.mercuryscales.view.setting.checkeditor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import com.prinetec.mercuryscales.App
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.setting.SettingsViewModel

class RoleFragment : BaseFragment() {

    companion object {
        const val TAG = "RoleFragment"

        fun newInstance() = RoleFragment()
    }

    var vmSettings: SettingsViewModel? = null

    /**
     * Becomes true once this fragment has written a role, either from a click or from the mobile
     * default.
     */
    var isConsume = false

    private var radioButtonClickListener = View.OnClickListener { button ->
        val rb = button as RadioButton
        isConsume = true
        if (App.IS_MOBILE) {
            vmSettings?.setUserRole("seller")
        }
        else
            when (rb.id) {
                // Clicks on any other id set no role.
                R.id.rbSalesman -> vmSettings?.setUserRole("seller")
                R.id.rbCustomer -> vmSettings?.setUserRole("customer")
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout must contain rbSalesman and rbCustomer, since the lookups below dereference
        // both without checks.
        return inflater.inflate(R.layout.fragment_role, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (App.IS_MOBILE) {
            // vmSettings is assigned only below, so the view model is obtained here.
            appCompatActivity?.obtainViewModel(SettingsViewModel::class.java)?.setUserRole("seller")
            isConsume = true
        }
        else {
            requireView().findViewById<RadioButton>(R.id.rbSalesman)
                .setOnClickListener(radioButtonClickListener)
            requireView().findViewById<RadioButton>(R.id.rbCustomer)
                .setOnClickListener(radioButtonClickListener)
        }


        // A stored role other than customer or seller leaves both buttons as the layout set them.
        appCompatActivity?.obtainViewModel(SettingsViewModel::class.java)?.let {
            vmSettings = it
            val role = vmSettings?.getUserRole()
            if (role == "customer") {
                requireView().findViewById<RadioButton>(R.id.rbSalesman).isChecked = false
                requireView().findViewById<RadioButton>(R.id.rbCustomer).isChecked = true
            } else if (role == "seller") {
                requireView().findViewById<RadioButton>(R.id.rbSalesman).isChecked = true
                requireView().findViewById<RadioButton>(R.id.rbCustomer).isChecked = false
            }
        }
    }
}
