/*
 * A ViewGroup that draws a grid of on-screen keys and types into an InputConnection. Each preset
 * method builds an ordered list of BType entries, made of digits, a backspace key and action keys
 * supplied by the caller, and passes it to setButtons. setButtons inflates each key, binds a click
 * handler chosen by its type and adds the views in list order. onMeasure sizes the keys into a
 * cell-by-span grid and widens the last row when keyboardType is 1 or 2; onLayout then places them
 * left to right, four per row. Digit and backspace keys only edit text once setInputConnection has
 * been called.
 */
package com.prinetec.mercuryscales.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.prinetec.mercuryscales.R

class MultiKeyboard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * One key. tpl is the layout inflated for it, type selects its click behaviour in setButtons
     * (0 commits text, 1 deletes, 2 and 3 call event), icon replaces the text when set, and
     * isNotDisabled keeps the key clickable and opaque while the keyboard is disabled.
     */
    data class BType(
        val text: String,
        val tpl: Int,
        val type: Int = 0,
        val event: IKeyboard? = null,
        val icon: Drawable? = null,
        val isNotDisabled: Boolean = false
    ) {
        /**
         * Set by setButtons to the inflated key and read by enabled; being declared in the body,
         * it is not part of equals, hashCode or copy.
         */
        var view: View? = null
    }

    /**
     * Callback for type 2 and 3 keys; setButtons always passes an empty string as key.
     */
    interface IKeyboard {
        fun click(key: String)
    }

    /**
     * Must be declared before itemMargin, because itemMargin's initializer calls dpToPixel, which
     * reads this value.
     */
    private var densityDpi = context.resources.displayMetrics.densityDpi.toFloat()
    /**
     * Read at click time by onKeySet, onKeyBack and the action-key listeners, so changing it needs
     * no rebinding.
     */
    var mEnabled = true
    /**
     * While null, digit and backspace keys do nothing, because every use is a safe call.
     */
    var connection: InputConnection? = null

    /**
     * 0 gives a uniform grid; 1 or 2 makes the last row hold cell minus keyboardType wider keys,
     * for example 3 keys when cell is 4 and the type is 1.
     */
    var keyboardType: Int = 0

    // Margin around each key
    var itemMargin = dpToPixel(6f)

    // Backspace key icon
    val iconBack = AppCompatResources.getDrawable(context, R.drawable.ic_keyboard_back)

    /**
     * Replaced on every setButtons call; init ends by setting it to an empty list.
     */
    lateinit var currentButtons: ArrayList<BType>

    /**
     * Columns and rows used by onMeasure; onLayout wraps rows at a fixed 4 regardless of these
     * values.
     */
    var cell = 4
    var span = 4

    init {
        densityDpi = context.resources.displayMetrics.densityDpi.toFloat()
        // Preview in the layout editor uses the Simple preset with placeholder type 2 keys that
        // have no event, so they have no click listener.
        if (isInEditMode) {
            setButtonTypeSimple(
                BType(text = ">0<", tpl = R.layout.multi_keyboard_item_text, type = 2),
                BType(text = "ABC", tpl = R.layout.multi_keyboard_item_text, type = 2),
                BType(text = "Enter", tpl = R.layout.multi_keyboard_item_text, type = 2),
                BType(text = "Печать", tpl = R.layout.multi_keyboard_item_text, type = 2)
            )
        }
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.MultiKeyboard)

            // getDimension returns its default unconverted, so a missing mkItemMargin gives 6 px
            // here rather than the 6 dp set above.
            itemMargin = a.getDimension(R.styleable.MultiKeyboard_mkItemMargin, 6f).toInt()

            // The TypedArray must be recycled once its values are read.
            a.recycle()
        }

        currentButtons = arrayListOf()
    }

    fun setButtonTypeAccumulative(
        zero: BType,
        abc: BType,
        tara: BType,
        next: BType,
        returnToStart: BType
    ) {
        // Sixteen keys fill the 4x4 grid row by row, with zero, abc, next and returnToStart as the
        // bottom row; type 0 keeps every key the same size.
        val buttons = arrayListOf(
            BType(text = "1", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "2", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "3", tpl = R.layout.multi_keyboard_item_text),
            BType(
                text = "BACK",
                tpl = R.layout.multi_keyboard_item_image,
                type = 1,
                icon = iconBack
            ),
            BType(text = "4", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "5", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "6", tpl = R.layout.multi_keyboard_item_text),
            tara,
            BType(text = "7", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "8", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "9", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "0", tpl = R.layout.multi_keyboard_item_text),
            zero,
            abc,
            next,
            returnToStart
        )

        setButtons(buttons, 0)
    }

    fun setButtonTypePriceMobile(
        zero: BType,
        print: BType,
        enter: BType,
        tara: BType
    ) {
        // The "," key is a type 0 key, so it goes through the separator rule in onKeySet.
        val buttons = arrayListOf(
            BType(text = "1", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "2", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "3", tpl = R.layout.multi_keyboard_item_text),
            BType(
                text = "BACK",
                tpl = R.layout.multi_keyboard_item_image,
                type = 1,
                icon = iconBack
            ),
            BType(text = "4", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "5", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "6", tpl = R.layout.multi_keyboard_item_text),
            tara,
            BType(text = "7", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "8", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "9", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "0", tpl = R.layout.multi_keyboard_item_text),
            zero,
            BType(text = ",", tpl = R.layout.multi_keyboard_item_text),
            enter,
            print
        )

        setButtons(buttons, 0)
    }

    fun setButtonTypeCounting(zero: BType, save: BType, load: BType, enter: BType, tara: BType) {
        // Same grid as the other 16-key presets, with zero, save, load and enter on the bottom
        // row.
        val buttons = arrayListOf(
            BType(text = "1", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "2", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "3", tpl = R.layout.multi_keyboard_item_text),
            BType(
                text = "BACK",
                tpl = R.layout.multi_keyboard_item_image,
                type = 1,
                icon = iconBack
            ),
            BType(text = "4", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "5", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "6", tpl = R.layout.multi_keyboard_item_text),
            tara,
            BType(text = "7", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "8", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "9", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "0", tpl = R.layout.multi_keyboard_item_text),
            zero,
            save,
            load,
            enter
        )
        setButtons(buttons, 0)
    }

    /**
     * Changes only transparency; whether a click acts is decided by mEnabled when the key is
     * pressed.
     */
    fun enabled(isEnabled: Boolean) {
        mEnabled = isEnabled
        if (isEnabled) {
            for (button in currentButtons) {
                button.view?.alpha = 1f;
            }
        } else {
            for (button in currentButtons) {
                // Keys flagged isNotDisabled stay fully opaque because their clicks still work.
                if (!button.isNotDisabled) {
                    button.view?.alpha = 0.5f;
                }
            }
        }
    }

    fun setButtonTypeCompo(
        abc: BType,
        enter: BType,
        tara: BType,
        zero: BType,
        print: BType
    ) {
        // abc takes the top-right slot, backspace moves to the second row, and the bottom row is
        // print, zero, tara, enter.
        val buttons = arrayListOf(
            BType(text = "1", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "2", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "3", tpl = R.layout.multi_keyboard_item_text),
            abc,
            BType(text = "4", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "5", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "6", tpl = R.layout.multi_keyboard_item_text),
            BType(
                text = "BACK",
                tpl = R.layout.multi_keyboard_item_image,
                type = 1,
                icon = iconBack
            ),
            BType(text = "7", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "8", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "9", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "0", tpl = R.layout.multi_keyboard_item_text),
            print,
            zero,
            tara,
            enter
        )

        setButtons(buttons, 0)
    }

    fun setButtonTypeSimple(zero: BType, abc: BType, tara: BType, print: BType) {
        // Fifteen keys with keyboardType 1, so the last three (zero, abc, print) are measured
        // wider to fill the bottom row.
        val buttons = arrayListOf(
            BType(text = "1", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "2", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "3", tpl = R.layout.multi_keyboard_item_text),
            BType(
                text = "BACK",
                tpl = R.layout.multi_keyboard_item_image,
                type = 1,
                icon = iconBack
            ),
            BType(text = "4", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "5", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "6", tpl = R.layout.multi_keyboard_item_text),
            tara,
            BType(text = "7", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "8", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "9", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "0", tpl = R.layout.multi_keyboard_item_text),
            zero,
            abc,
            print
        )

        setButtons(buttons, 1)
    }

    fun setButtonTypePercent(zero: BType, tara: BType, enter: BType) {
        // Fifteen keys with keyboardType 1; the widened bottom row is zero, the "," key and enter.
        val buttons = arrayListOf(
            BType(text = "1", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "2", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "3", tpl = R.layout.multi_keyboard_item_text),
            BType(
                text = "BACK",
                tpl = R.layout.multi_keyboard_item_image,
                type = 1,
                icon = iconBack
            ),
            BType(text = "4", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "5", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "6", tpl = R.layout.multi_keyboard_item_text),
            tara,
            BType(text = "7", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "8", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "9", tpl = R.layout.multi_keyboard_item_text),
            BType(text = "0", tpl = R.layout.multi_keyboard_item_text),
            zero,
            BType(text = ",", tpl = R.layout.multi_keyboard_item_text),
            enter
        )

        setButtons(buttons, 1)
    }

    private fun dpToPixel(dp: Float): Int {
        // DENSITY_DEFAULT is 160, so 6 dp at 320 dpi gives 6 * 2 = 12 px; fractions are truncated.
        return (dp * (densityDpi / DisplayMetrics.DENSITY_DEFAULT)).toInt()
    }

    fun setInputConnection(inputConnection: InputConnection) {
        connection = inputConnection
    }

    private fun onKeyBack() {
        if (!mEnabled) return

        // Removes one character before the cursor.
        connection?.deleteSurroundingText(1, 0)
    }

    fun readyPrint(b: Boolean) {

    }

    private fun onKeySet(key: String) {
        if (!mEnabled) return
        // Only one decimal separator; a leading separator gets a "0" before it
        if (key == ",") {
            // The whole field text is checked, so a comma anywhere blocks another one: "12,5"
            // ignores the key, while an empty field commits "0" and then ",", giving "0,".
            val extractedText = connection?.getExtractedText(ExtractedTextRequest(), 0)
            val text = extractedText?.text.toString()

            if (text.contains(",")) {
                return
            }

            if (text.isEmpty()) {
                connection?.commitText("0", 1)
            }
        }

        // A cursor position of 1 leaves the cursor after the inserted text.
        connection?.commitText(key, 1)
    }

    /**
     * Программно можно добавить свои символы
     */
    fun setButtons(buttons: ArrayList<BType>, keyboardType: Int) {
        // The previous list's views are removed below, so their BType.view references become
        // stale.
        currentButtons = buttons
        this.keyboardType = keyboardType

        removeAllViews()

        val inflater = LayoutInflater.from(context)

        buttons.forEach { button ->
            val v = inflater.inflate(button.tpl, null)

            button.view = v
            // A type value other than 0 to 3 still adds the inflated view, but it gets no text,
            // icon or listener.
            when (button.type) {
                0 -> {
                    if (button.icon != null) {
                        // With an icon, the template must contain R.id.image; without one, the
                        // template's root must itself be a TextView, or the cast throws.
                        v.findViewById<ImageView>(R.id.image).setImageDrawable(button.icon);
                    } else {
                        (v as TextView).text = button.text
                    }
                    // button.text is what gets typed, even when an icon is shown instead of it.
                    v.setOnClickListener { onKeySet(button.text) }
                }
                1 -> {
                    if (button.icon != null) {
                        v.findViewById<ImageView>(R.id.image).setImageDrawable(button.icon);
                    } else {
                        (v as TextView).text = button.text
                    }
                    v.setOnClickListener { onKeyBack() }
                }
                2 -> {
                    if (button.icon != null) {
                        v.findViewById<ImageView>(R.id.image).setImageDrawable(button.icon);
                    } else {
                        (v as TextView).text = button.text
                    }
                    if (button.event != null) {
                        v.setOnClickListener {
                            // An action key fires while enabled, or at any time if it is flagged
                            // isNotDisabled.
                            if (mEnabled || button.isNotDisabled) {
                                button.event.click("")
                            }
                        }
                    }
                }
                3 -> {
                    // Type 3 always sets the image, even when icon is null, so its template must
                    // contain R.id.image.
                    v.findViewById<ImageView>(R.id.image).setImageDrawable(button.icon);
                    if (button.event != null) {
                        v.setOnClickListener {
                            if (mEnabled || button.isNotDisabled) {
                                button.event.click("")
                            }
                        }
                    }
                }
            }

            // Insertion order is grid order, which onMeasure and onLayout rely on to pick rows and
            // the last row.
            addView(v)
        }

        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = childCount
        // With fewer than two children, the default ViewGroup measurement is used.
        if (count < 2) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val w = itemMargin
        // Inner gaps are two margins wide and the outer edges have none, so four columns lose 6
        // margins: width 1000 with margin 12 gives (1000 - 72) / 4 = 232.
        val nW = (widthSize - (cell * 2 - 2) * w) / cell
        val nH = (heightSize - (span * 2 - 2) * w) / span

        // The last row of keyboard types 1 and 2 has fewer, wider keys
        var lW = (widthSize - w * (((cell - keyboardType) * 2) - 2)) / (cell - keyboardType)
        var lH = (heightSize - (span * 2 - 2) * w) / span

        for (i in 0 until count) {
            val v: View = getChildAt(i)

            // Only the last cell minus keyboardType children get the wide size, for example
            // indices 12 to 14 of the 15 keys in the Simple preset.
            if ((keyboardType == 1 ||
                        keyboardType == 2) && i >= count - (cell - keyboardType)
            ) {
                v.measure(
                    MeasureSpec.makeMeasureSpec(lW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lH, MeasureSpec.EXACTLY)
                )
            } else {
                v.measure(
                    MeasureSpec.makeMeasureSpec(nW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(nH, MeasureSpec.EXACTLY)
                )
            }

        }

        // Takes the full specified size, even under an AT_MOST or UNSPECIFIED mode.
        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val count = childCount

        val m = itemMargin
        // Child coordinates are relative to this view, so l and t are not added.
        var x = 0
        var y = 0

        for (i in 0 until count) {
            val v: View = getChildAt(i)

            val cw = v.measuredWidth
            val ch = v.measuredHeight

            v.layout(x, y, x + cw, y + ch)

            // Advancing by two margins matches the gaps subtracted in onMeasure; the wide keys
            // land at x = 0, 341 and 682 in the example above.
            x += cw + m * 2

            // Start a new row after every four keys
            if ((i + 1) % 4 == 0) {
                y += ch + m * 2
                x = 0
            }
        }

    }

}
