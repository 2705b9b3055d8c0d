/*
 * Caps price entry at four whole digits, after which only a comma is accepted, and two digits
 * after the comma. It judges by the text already in the field and rejects input by returning an
 * empty string.
 */
package com.prinetec.mercuryscales.view.modifiable

import android.text.InputFilter
import android.text.Spanned

internal class DigitalKeyboardPriceFilter : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
        if (dest.contains(",")) {
            val totalLength = dest.length
            val indexOfComma = dest.indexOf(",")
            // This count includes the comma itself. For example, "12,5" gives 4 − 2 = 2, so input
            // is accepted, while "12,50" gives 3, so input is rejected.
            val symbolsAfterComma = totalLength - indexOfComma
            if (symbolsAfterComma > 2) return ""
            if (dest.length > 7) return ""
        } else if (dest.length >= 4 && source != ",") {
            return ""
        }
        return source
    }
}
