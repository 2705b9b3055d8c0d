/*
 * Mirrors a password field's text into a shared reference that any code holding the same Ref can
 * read later.
 */
package com.prinetec.mercuryscales.view.setting.wifi

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class ShowDialogPasswordWatcher(private val pass: Ref.ObjectRef<String>) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Empty text is not copied, so the ref keeps whatever value it held before.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s.toString().isNotEmpty()) pass.element = s.toString()
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
