/*
 * Full-screen dialog that shows a digital keyboard bound to a text field and sends the typed text
 * to DialogViewModel when the keyboard's login enter fires. It must be created with newInstance so
 * that the host FragmentManager is set, and it must be shown only through showForType, because the
 * plain show override does nothing. showForType records the type, onViewCreated wires the views
 * and calls inits for that type, and inits sets the keyboard mode, the title and a watcher that
 * mirrors the field into currentText. Dismissal clears the field, the type and the text, so the
 * next showForType starts fresh.
 */
package com.prinetec.mercuryscales.view.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.widget.keyboard.DigitalKeyboard

class PopupKeyboard : PopupBase() {

    /**
     * Set only by newInstance; calling showForType on an instance made another way throws, because
     * this property is still uninitialized.
     */
    private lateinit var hostFragmentManager: FragmentManager

    enum class Type {
        LOGIN
    }

    private lateinit var vmDialog: DialogViewModel

    private var buttonClosePopupKeyboard: ImageView? = null
    private var textTitlePopupKeyboard: TextView? = null
    private var editEnterDigits: EditText? = null
    private var keyboardPopupKeyboard: DigitalKeyboard? = null

    /**
     * Mirror of the input field, updated by the watcher added in inits and passed to callApply on
     * enter.
     */
    var currentText = ""

    private var currentType: Type? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(RES_LAYOUT, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If there is no activity or no view model, the rest of setup is skipped, leaving the
        // views unbound and vmDialog uninitialized.
        appCompatActivity?.obtainViewModel(DialogViewModel::class.java)?.let {
            vmDialog = it
        } ?: run {
            return
        }
        buttonClosePopupKeyboard = view.findViewById(R.id.buttonClosePopupKeyboard)
        textTitlePopupKeyboard = view.findViewById(R.id.textTitlePopupKeyboard)
        editEnterDigits = view.findViewById(R.id.editEnterDigits)
        keyboardPopupKeyboard = view.findViewById(R.id.keyboardPopupKeyboard)
        // The keyboard receives the edit field's own input connection, so its key presses land in
        // editEnterDigits and reach the field's watcher.
        val connection = editEnterDigits!!.onCreateInputConnection(EditorInfo())
        keyboardPopupKeyboard!!.inputConnection = connection
        keyboardPopupKeyboard!!.popupEvents = (object : DigitalKeyboard.PopupEvents {
            override fun onEnterLogin() {
                // callApply must run before dismiss, because onDismiss resets currentType to null
                // and currentText to empty.
                vmDialog.callApply(currentType, currentText)
                dismiss()
            }
        })
        buttonClosePopupKeyboard?.setOnClickListener {
            dismiss()
        }
        Log.d(TAG, "::onViewCreated inits currentType=$currentType")
        // showForType sets currentType before showing, so a first display configures itself here.
        currentType?.let { inits(it) }
    }

    override fun onStart() {
        super.onStart()
        isShow = true
        // Stretches the dialog to fill the screen; if there is no dialog window, the view model's
        // strange-fail event is sent instead.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) ?: run {
            vmDialog.callStrangeFail()
        }
    }

    /**
     * Guards showForType against a second show while this popup is visible; set in onStart and
     * cleared in onDismiss.
     */
    var isShow = false
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShow = false
        // Clearing the field also fires any attached watcher, which sets currentText to empty.
        editEnterDigits?.setText("")
        currentType = null
        currentText = ""
    }

    fun showForType(type: Type) {
        Log.d(TAG, "showForType currentType=$currentType newType=$type")
        // Example: a first LOGIN call with currentType null stores LOGIN and shows with tag
        // "LOGIN", and inits then runs from onViewCreated. A different stored type runs inits at
        // once before showing.
        if (isShow) return
        if (currentType == null) {
            currentType = type
            super.show(hostFragmentManager, type.name)
        } else if (currentType != type) {
            Log.e(TAG, "----Already have currentType=${currentType}...")
            inits(type)
            super.show(hostFragmentManager, type.name)
        }
        else {
            super.show(hostFragmentManager, type.name)
        }
    }

    /**
     * Blocks direct shows from outside, so every display goes through showForType, which reaches
     * the base implementation through super.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        Log.e(TAG, "Illegal action")
        // Do nothing
    }

    private fun inits(newType: Type) {
        Log.d(TAG, "inits currentType=$currentType newType=$newType")
        currentType = newType
        when (newType) {
            Type.LOGIN -> {
                // The setup is posted to the keyboard view's queue, so it runs later on the UI
                // thread; only a null keyboard view takes the error branch.
                keyboardPopupKeyboard?.post {
                    keyboardPopupKeyboard?.mode(DigitalKeyboard.FOR.LOGIN)
                    // A placeholder title is used when the activity is detached.
                    textTitlePopupKeyboard?.text = appCompatActivity?.resources?.getString(R.string.text_enter_password) ?: "---"
                    editEnterDigits?.addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) = Unit
                        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
                        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                            Log.d(TAG, "doOnTextChanged :: start=$start before=$before count=$count")
                            // The whole field content is copied on each change, so typing 1 and
                            // then 2 leaves currentText as "12".
                            currentText = text.toString()
                        }
                    })
                } ?: run {
                    Log.e(TAG, "FFFFFUUUUCK!!!!!")
                }
            }
        }
    }

    companion object {

        const val RES_LAYOUT = R.layout.popup_enter_digits

        /**
         * This is the only place hostFragmentManager is set, and showForType depends on it.
         */
        fun newInstance(hostFragmentManager: FragmentManager): PopupKeyboard {
            return PopupKeyboard().also { it.hostFragmentManager = hostFragmentManager }
        }
    }
}
