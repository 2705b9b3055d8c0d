// Stand-in for input-mask-android (not served by any registry): applies a mask to an EditText as the user types.
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.redmadrobot.inputmask.helper.AffinityCalculationStrategy

/**
 * Formats the field with the best fitting of primaryFormat and affineFormats. Mask syntax: inside
 * [] the slots 0 (digit), 9 (optional digit), A (letter), a (optional letter), _ (letter or
 * digit), - (optional letter or digit); {} holds fixed characters kept in the extracted value;
 * other characters are fixed and left out of it. Fixed characters that follow the typed text are
 * added while typing and not while deleting.
 */
open class MaskedTextChangedListener(
    val primaryFormat: String,
    val affineFormats: List<String>,
    val affinityCalculationStrategy: AffinityCalculationStrategy,
    private val field: EditText,
    private val valueListener: ValueListener?
) : TextWatcher, View.OnFocusChangeListener {

    interface ValueListener {
        fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String)
    }

    companion object {
        fun installOn(
            editText: EditText,
            primaryFormat: String,
            affineFormats: List<String> = emptyList(),
            affinityCalculationStrategy: AffinityCalculationStrategy = AffinityCalculationStrategy.WHOLE_STRING,
            valueListener: ValueListener? = null
        ): MaskedTextChangedListener {
            val listener = MaskedTextChangedListener(
                primaryFormat, affineFormats, affinityCalculationStrategy, editText, valueListener
            )
            editText.addTextChangedListener(listener)
            editText.onFocusChangeListener = listener
            return listener
        }
    }

    private class Slot(val char: Char, val isValue: Boolean, val isExtracted: Boolean)

    private class Result(val formatted: String, val extracted: String, val filled: Boolean)

    private var isDeleting = false
    private var isFormatting = false

    /** The mask's look with every slot shown by its kind: digits as 0, letters as a, others as _. */
    fun placeholder(): String = parse(primaryFormat).joinToString("") {
        when {
            !it.isValue -> it.char.toString()
            it.char == '0' || it.char == '9' -> "0"
            it.char == 'A' || it.char == 'a' -> "a"
            else -> "_"
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        isDeleting = before > 0 && count == 0
    }

    override fun afterTextChanged(edit: Editable?) {
        if (isFormatting || edit == null) return
        val text = edit.toString()
        val result = format(text, !isDeleting)
        if (result.formatted != text) {
            isFormatting = true
            edit.replace(0, edit.length, result.formatted)
            field.setSelection(field.length())
            isFormatting = false
        }
        valueListener?.onTextChanged(result.filled, result.extracted, result.formatted)
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus && !isFormatting) {
            val text = field.text.toString()
            val formatted = format(text, true).formatted
            if (formatted != text) field.setText(formatted)
        }
    }

    private fun format(text: String, autocomplete: Boolean): Result {
        val masks = listOf(primaryFormat) + affineFormats
        // WHOLE_STRING: longest common start of the result and the typed text; the primary wins ties.
        return masks.map { apply(parse(it), text, autocomplete) }
            .maxByOrNull { r -> r.formatted.zip(text).takeWhile { it.first == it.second }.size }!!
    }

    private fun parse(format: String): List<Slot> {
        val slots = mutableListOf<Slot>()
        var inValue = false
        var inFixed = false
        for (c in format) {
            when {
                c == '[' && !inFixed -> inValue = true
                c == ']' && inValue -> inValue = false
                c == '{' && !inValue -> inFixed = true
                c == '}' && inFixed -> inFixed = false
                inValue -> if (c in "09Aa_-") slots.add(Slot(c, true, true))
                else -> slots.add(Slot(c, false, inFixed))
            }
        }
        return slots
    }

    private fun fits(slot: Char, c: Char): Boolean = when (slot) {
        '0', '9' -> c.isDigit()
        'A', 'a' -> c.isLetter()
        else -> c.isLetterOrDigit()
    }

    private fun apply(slots: List<Slot>, text: String, autocomplete: Boolean): Result {
        val formatted = StringBuilder()
        val extracted = StringBuilder()
        var i = 0
        var filled = true
        for (slot in slots) {
            if (slot.isValue) {
                while (i < text.length && !fits(slot.char, text[i])) i++
                if (i >= text.length) {
                    if (slot.char != '9' && slot.char != 'a' && slot.char != '-') filled = false
                    if (!filled) break else continue
                }
                formatted.append(text[i])
                extracted.append(text[i])
                i++
            } else {
                if (i >= text.length && !autocomplete) break
                if (i < text.length && text[i] == slot.char) i++
                formatted.append(slot.char)
                if (slot.isExtracted) extracted.append(slot.char)
            }
        }
        return Result(formatted.toString(), extracted.toString(), filled)
    }
}
