/*
 * Drives a settings screen where the user changes the admin password and switches a tare
 * preference flag. onActivityCreated obtains AccessViewModel, wires the click and check listeners,
 * subscribes to the view model's two events, and only then fetches the input method manager. The
 * text of the three password fields goes to changePassword, and the outcome returns as an event
 * message. A successful change also empties the fields, unselects the three show/hide buttons and
 * hides the keyboard.
 */
package com.prinetec.mercuryscales.view.setting.access

import android.content.Context
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.base.BaseFragment

class AccessFragment: BaseFragment() {
    companion object {
        const val TAG: String = "AccessFragment"

        fun newInstance() = AccessFragment()
    }

    /**
     * Assigned in onActivityCreated; initView and observeLiveData both use it, so it must be set
     * before either of them runs.
     */
    private lateinit var viewModel: AccessViewModel
    /**
     * Read only by hideKeyboard, which runs from the password-changed observer, so it must be
     * assigned before that event can reach the fragment.
     */
    private lateinit var imm: InputMethodManager
    /**
     * Mirrors the stored tare flag, so the checkbox listener writes to settings only when the
     * checked state actually changes.
     */
    private var isTareUI = false


    private fun hideKeyboard() {
        imm.hideSoftInputFromWindow(requireView().windowToken, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.access_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.v(TAG, "onActivityCreated----")
        viewModel = obtainViewModel(AccessViewModel::class.java)
        initView()
        observeLiveData()
        imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onResume() {
        super.onResume()
        // Empties the password fields on every resume, so typed passwords do not stay on screen
        // when the user returns to this screen.
        cleanFields()
    }

    private fun observeLiveData() {
        // Validation failures and a wrong current password arrive here, and each is shown through
        // littleMessage.
        viewModel.littleMessageEvent.observe(viewLifecycleOwner
                , Observer {
            littleMessage(context!!, "Внимание!", it)
        })

        // Fires only after the new password has been stored, which is why the form reset is done
        // here and not in the click handler.
        viewModel.passwordChangedEvent.observe(viewLifecycleOwner
                , Observer {
            littleMessage(context!!, "Внимание!", it)
            cleanFields()
            requireView().findViewById<View>(R.id.showCurPassBtn).isSelected = false
            requireView().findViewById<View>(R.id.showNewPassBtn).isSelected = false
            requireView().findViewById<View>(R.id.showRepeatPassBtn).isSelected = false
            hideKeyboard()
        })
    }

    private fun initView(){
        requireView().findViewById<TextView>(R.id.btnChangePass).setOnClickListener {
            // Raw field text is passed as typed, and changePassword does all of the checking.
            viewModel.changePassword(
                    requireView().findViewById<EditText>(R.id.curPass).text.toString(),
                    requireView().findViewById<EditText>(R.id.newPass).text.toString(),
                    requireView().findViewById<EditText>(R.id.repeatPass).text.toString()
            )
        }
        requireView().findViewById<View>(R.id.showCurPassBtn).setOnClickListener {
            showHidePass(requireView().findViewById<EditText>(R.id.curPass), requireView().findViewById<View>(R.id.showCurPassBtn))
        }
        requireView().findViewById<View>(R.id.showNewPassBtn).setOnClickListener {
            showHidePass(requireView().findViewById<EditText>(R.id.newPass), requireView().findViewById<View>(R.id.showNewPassBtn))
        }
        requireView().findViewById<View>(R.id.showRepeatPassBtn).setOnClickListener {
            showHidePass(requireView().findViewById<EditText>(R.id.repeatPass), requireView().findViewById<View>(R.id.showRepeatPassBtn))
        }
        // isChecked is set before the listener is attached, so loading the saved value does not
        // write it back to settings.
        val box = requireView().findViewById<CheckBox>(R.id.checkBoxTareSetting)
        isTareUI = viewModel.prefTareFlag()
        box.isChecked = isTareUI
        box.setOnCheckedChangeListener { _, b ->
            if (isTareUI != b) {
                isTareUI = b
                viewModel.changePrefTareFlag(b)
            }
        }

    }

    private fun cleanFields() {
        requireView().findViewById<EditText>(R.id.curPass).setText("")
        requireView().findViewById<EditText>(R.id.newPass).setText("")
        requireView().findViewById<EditText>(R.id.repeatPass).setText("")
    }

    // Toggles between showing the password as plain text and masking it
    private fun showHidePass(editPass: EditText, showHideBtn: View) {
        // A null transformation method means the text is shown in plain form, so one of the two
        // branches always applies.
        if (editPass.transformationMethod != null) {
            editPass.transformationMethod = null
            showHideBtn.isSelected = true
        } else {
            editPass.transformationMethod = PasswordTransformationMethod.getInstance()
            showHideBtn.isSelected = false
        }
        // Puts the cursor back at the end of the text after the display mode switches.
        editPass.setSelection(editPass.text.length)
    }

}
