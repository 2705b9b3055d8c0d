/*
 * Limits the good name field to 32 characters and keeps the fragment's textGoodName as the last
 * accepted text. When an edit makes the text too long, the watcher writes textGoodName back, which
 * re-enters afterTextChanged with the shorter text, and moves the cursor to the end. Accepted text
 * also shows or hides the field's clear icon.
 */
package com.prinetec.mercuryscales.view.setting.database

import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.CustomTextInputEditText

class GoodNameTextWatcher(
    private val et: CustomTextInputEditText,
    private val fragment: DatabaseSettingFragment
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Clears the hint that a refused save leaves in the field, on every change.
        et.hint = ""
        // Example: typing a 33rd character restores the 32-character text stored before it.
        if (s.toString().length > 32) {
            et.setText(fragment.textGoodName)
            fragment.cursorToEndOfField(et)
        } else {
            fragment.textGoodName = s.toString()

            if (fragment.textGoodName != "")
                fragment.showClearButton(fragment.view!!.findViewById<ImageView>(R.id.imageViewEditGoodClearName))
            else
                fragment.hideClearButton(fragment.view!!.findViewById<ImageView>(R.id.imageViewEditGoodClearName))
        }
    }

}
