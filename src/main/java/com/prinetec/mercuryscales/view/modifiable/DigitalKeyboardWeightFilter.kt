/*
 * The check uses the text already in the field, before the new input is applied, and returns an
 * empty string to reject. This caps weights at three digits after the comma.
 */
package com.prinetec.mercuryscales.view.modifiable

import android.text.InputFilter
import android.text.Spanned

/**
 * Фильтр, ограничивающий максимальное количество символов после разделителя
 */
internal class DigitalKeyboardWeightFilter : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
        var result = source
        if (dest.contains(",")) {
            val totalLength = dest.length
            val indexOfComma = dest.indexOf(",")
            // The count includes the comma. For "1,25", 4 − 1 = 3 still accepts input, but for
            // "1,250", 5 − 1 = 4 rejects it.
            val symbolsAfterComma = totalLength - indexOfComma
            if (symbolsAfterComma > 3)
                result = ""
        }
        return result
    }
}
