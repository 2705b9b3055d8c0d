/*
 * Builds a combined digit and Cyrillic letter keyboard, with a dot key, that types into an
 * InputConnection the host assigns. Construction inflates the keyboard_database layout into this
 * LinearLayout and hooks one shared touch listener onto every key: the digit row n0 to n9, the dot
 * and the letter grid. Each press is handled on touch-down, where the view's tag picks between
 * deleting, reporting enter or cancel to keyboardExternalButton, and committing the touched
 * TextView's text. Nothing happens until inputConnection is set, and keyValues keeps each key's
 * symbol by view id.
 */
package com.prinetec.mercuryscales.widget.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputConnection
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.prinetec.mercuryscales.R

class LiteralKeyboardDatabase : LinearLayout {

    /**
     * Assigned by the host; while it is null the listener returns true at once, consuming touches
     * without typing or showing a pressed key.
     */
    internal var inputConnection: InputConnection? = null
    /**
     * Optional listener for the enter and cancel keys; when it is absent, those keys change
     * nothing but their pressed look.
     */
    var keyboardExternalButton: KeyboardExternalButton? = null
    /**
     * Symbol per view id, including digits and the dot; each instance gets its own SparseArray, so
     * two keyboards never share entries.
     */
    internal var keyValues = SparseArray<String>()

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Each constructor ends here, and this body runs after property initializers, which is why
        // the shared listener is ready to attach.
        init(context, attrs)
    }

    /**
     * Lets the host react to ENTER and CANCEL; the keyboard itself does nothing else for them.
     */
    interface KeyboardExternalButton {
        fun onSpecKeySet(key: KeyCode)
    }

    /**
     * Only these two keys are reported outward; deleting and typing go straight to
     * inputConnection.
     */
    enum class KeyCode {
        ENTER,
        CANCEL
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun init(context: Context, attrs: AttributeSet?) {
        // Inflates the layout named by RES_LAYOUT into this view; every id looked up below must be
        // present, or setOnTouchListener is called on null and throws.
        LayoutInflater.from(context).inflate(RES_LAYOUT, this, true)
        findViewById<TextView>(R.id.cancel).setOnTouchListener(animatedListener)
        // The digit row shares the same listener, so digits type their label exactly like letters.
        findViewById<TextView>(R.id.n1).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.n2).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.n3).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.n4).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.n5).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.n6).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.n7).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.n8).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.n9).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.n0).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn1).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn2).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn3).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn4).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn5).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn6).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn7).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn8).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn9).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn10).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn11).setOnTouchListener(animatedListener)
        // btn12 is looked up as a FrameLayout, which the else branch skips, so it types nothing
        // unless its tag marks it special.
        findViewById<FrameLayout>(R.id.btn12).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn13).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn14).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn15).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn16).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn17).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn18).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn19).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn20).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn21).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn22).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn23).setOnTouchListener(animatedListener)
        // btn24 is a FrameLayout too, with the same behaviour.
        findViewById<FrameLayout>(R.id.btn24).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn25).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn26).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn27).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn28).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn29).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn30).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn31).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn32).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn33).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn34).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn35).setOnTouchListener(animatedListener)
        findViewById<TextView>(R.id.btn40).setOnTouchListener(animatedListener)
        // The dot key takes the same path; if it is untagged, it types its label.
        findViewById<TextView>(R.id.dot).setOnTouchListener(animatedListener)

        // symbol of each key by view id
        this.keyValues.put(R.id.n1, "1")
        this.keyValues.put(R.id.n2, "2")
        this.keyValues.put(R.id.n3, "3")
        this.keyValues.put(R.id.n4, "4")
        this.keyValues.put(R.id.n5, "5")
        this.keyValues.put(R.id.n6, "6")
        this.keyValues.put(R.id.n7, "7")
        this.keyValues.put(R.id.n8, "8")
        this.keyValues.put(R.id.n9, "9")
        // n0 is put last, but SparseArray orders its keys by id value, not by insertion order.
        this.keyValues.put(R.id.n0, "0")

        this.keyValues.put(R.id.btn1, "й")
        this.keyValues.put(R.id.btn2, "ц")
        this.keyValues.put(R.id.btn3, "у")
        this.keyValues.put(R.id.btn4, "к")
        this.keyValues.put(R.id.btn5, "е")
        this.keyValues.put(R.id.btn6, "н")
        this.keyValues.put(R.id.btn7, "г")
        this.keyValues.put(R.id.btn8, "ш")
        this.keyValues.put(R.id.btn9, "щ")

        this.keyValues.put(R.id.btn10, "з")
        this.keyValues.put(R.id.btn11, "х")
        // btn12 is left out, so keyValues.get(R.id.btn12) returns null.
        this.keyValues.put(R.id.btn13, "ф")
        this.keyValues.put(R.id.btn14, "ы")
        this.keyValues.put(R.id.btn15, "в")
        this.keyValues.put(R.id.btn16, "а")
        this.keyValues.put(R.id.btn17, "п")
        this.keyValues.put(R.id.btn18, "р")
        this.keyValues.put(R.id.btn19, "о")
        this.keyValues.put(R.id.btn20, "л")
        this.keyValues.put(R.id.btn21, "д")
        this.keyValues.put(R.id.btn22, "ж")
        this.keyValues.put(R.id.btn23, "э")

        // btn24 is likewise absent.
        this.keyValues.put(R.id.btn25, "ъ")
        this.keyValues.put(R.id.btn26, "я")
        this.keyValues.put(R.id.btn27, "ч")
        this.keyValues.put(R.id.btn28, "с")
        this.keyValues.put(R.id.btn29, "м")
        this.keyValues.put(R.id.btn30, "и")
        this.keyValues.put(R.id.btn31, "т")
        this.keyValues.put(R.id.btn32, "ь")
        this.keyValues.put(R.id.btn33, "б")
        this.keyValues.put(R.id.btn34, "ю")
        this.keyValues.put(R.id.btn35, "ё")
        this.keyValues.put(R.id.btn40, " ")
        // The dot maps to ".", the only punctuation in the map besides the space on btn40.
        this.keyValues.put(R.id.dot, ".")
    }

    // keys tagged "back", "enter" or "cancel" act specially, the rest type their text
    @SuppressLint("ClickableViewAccessibility")
    private val animatedListener =
        View.OnTouchListener { v, event ->
            if (inputConnection == null) return@OnTouchListener true
            if (event.action == MotionEvent.ACTION_DOWN) {
                // The tag decides the action: a key tagged "enter" calls onSpecKeySet(ENTER) and
                // types nothing, while an untagged n5 reaches else and commits its text.
                when (if (v.tag != null) v.tag.toString() else "") {
                    "back" -> {
                        // Removes one character left of the cursor; text to the right is kept
                        // because the second argument is 0.
                        this.inputConnection?.deleteSurroundingText(1, 0)
                    }

                    "enter" -> {
                        // Enter is only forwarded; no newline is committed to the field.
                        if (keyboardExternalButton != null) {
                            keyboardExternalButton!!.onSpecKeySet(KeyCode.ENTER)
                        }
                    }

                    "cancel" -> {
                        if (keyboardExternalButton != null) {
                            keyboardExternalButton!!.onSpecKeySet(KeyCode.CANCEL)
                        }
                    }

                    else -> if (v is TextView) {
                        // Commits the view's displayed text, not its keyValues entry, so the label
                        // on screen is what gets typed, with the cursor placed after it.
                        this.inputConnection!!.commitText(v.text, 1)
                    }
                }
            }
            // Press feedback is separate from typing: DOWN marks the view pressed and returns true
            // to keep receiving the gesture.
            if (event.action == MotionEvent.ACTION_DOWN) {
                v.isPressed = true
                return@OnTouchListener true
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                // Clearing on CANCEL as well keeps a key from staying drawn as pressed when the
                // gesture is taken away.
                v.isPressed = false
            }
            // Every action other than DOWN, MOVE included, ends here and returns performClick's
            // result.
            v.performClick()
        }

    companion object {
        /**
         * Lets Java callers read LiteralKeyboardDatabase.RES_LAYOUT directly.
         */
        @JvmField
        val RES_LAYOUT: Int = R.layout.keyboard_database
    }
}
