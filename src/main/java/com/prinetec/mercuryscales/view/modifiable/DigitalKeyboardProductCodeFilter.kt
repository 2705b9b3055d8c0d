/*
 * Rejects any input once the field already holds four or more characters, so product codes stay at
 * most four long.
 */
package com.prinetec.mercuryscales.view.modifiable

import android.text.InputFilter
import android.text.Spanned

internal class DigitalKeyboardProductCodeFilter : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
        if (dest.length >= 4) return ""
        else return source
    }
}
