// Stand-in for MaskedEditText (br.com.sapereaude, not served by any registry): an EditText that applies its mask as the user types.
package br.com.sapereaude.maskedEditText

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.prinetec.mercuryscales.R

/**
 * The mask comes from the layout's app:mask: each '#' takes one digit, any other character is
 * written by the field itself, e.g. "##.##.####" turns "01022023" into "01.02.2023". The text
 * read back holds the mask's characters.
 */
class MaskedEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    private val mask: String
    private var isFormatting = false
    private var isDeleting = false

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText)
        mask = a.getString(R.styleable.MaskedEditText_mask) ?: ""
        a.recycle()
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                isDeleting = before > 0 && count == 0
            }
            override fun afterTextChanged(edit: Editable?) {
                if (isFormatting || edit == null || mask.isEmpty()) return
                val formatted = applyMask(edit.toString())
                if (formatted != edit.toString()) {
                    isFormatting = true
                    edit.replace(0, edit.length, formatted)
                    setSelection(length())
                    isFormatting = false
                }
            }
        })
    }

    /**
     * Digits fill the '#' places in order; a mask character is written once a digit follows it
     * (while typing, also right after the last digit). Digits beyond the mask are dropped.
     */
    private fun applyMask(text: String): String {
        val digits = text.filter { it.isDigit() }
        val out = StringBuilder()
        var d = 0
        for (m in mask) {
            if (m == '#') {
                if (d >= digits.length) break
                out.append(digits[d++])
            } else {
                if (d >= digits.length && isDeleting) break
                out.append(m)
            }
        }
        return out.toString()
    }
}
