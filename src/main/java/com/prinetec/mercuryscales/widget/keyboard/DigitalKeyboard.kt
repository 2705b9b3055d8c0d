/*
 * A numeric on-screen keypad view that types into whatever InputConnection it is given.
 * Construction inflates the keypad layout into this layout. A posted task then wires one shared
 * touch listener to the ten digit keys, ABC, Backspace and Enter, and maps each digit view id to
 * its character. On a press, the listener either writes to the connection or raises an event on
 * the Callbacks or PopupEvents holder. mode() records the screen type, which also decides where
 * Enter goes, and sets the visibility and enabled state of ABC and Enter.
 */
package com.prinetec.mercuryscales.widget.keyboard

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputConnection
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.gone
import kotlinx.android.synthetic.main.digital_keyboard.view.*

class DigitalKeyboard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {
    val TAG = this::class.java.simpleName

    // Starts true and is changed only by the two setters below; in this class it is read only by
    // getClickedStatus and the touch log.
    private var clickedStatusSymbolsEntering = true

    fun getClickedStatus() = clickedStatusSymbolsEntering

    fun setClickingSymbolsEntering() {
        println("KEYBOARD: make Symbols-Entering TRUE")
        clickedStatusSymbolsEntering = true
    }
    fun setNotClickingSymbolsEntering() {
        println("KEYBOARD: make Symbols-Entering FALSE")
        clickedStatusSymbolsEntering = false
    }

    // CALLBACKS
    var callbacks: Callbacks? = null
    // Screen the keypad serves; only LOGIN changes key routing here, while the other values differ
    // in what mode() shows and enables.
    enum class FOR {LOGIN, WEIGHT_SIMPLE, WEIGHT_COUNT, WEIGHT_COMPARE, WEIGHT_PERCENT}

    // POPUP_EVENTS
    var popupEvents: PopupEvents? = null

    var currentKeyboard: FOR? = null

    // INPUT CONNECTION
    internal var inputConnection: InputConnection? = null
    // Maps a key view id to the text it types; it is filled inside the posted setup, so it stays
    // empty until that runs.
    internal var keyValues = SparseArray<String>()

    companion object {
        const val RES_LAYOUT = R.layout.digital_keyboard
    }

    // Shared by all thirteen keys; the touched view is identified by comparing it with the
    // synthetic view references.
    private val animatedListener = object: OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            System.out.println(":> clickedStatus=${ this@DigitalKeyboard.clickedStatusSymbolsEntering }  currentKeyboard=${ currentKeyboard }")
            if (v != null && event != null) {
                val key = keyValues[v.id]
                // With no connection set, the touch is consumed and ignored, and performClick is
                // not reached.
                if (inputConnection == null) return true
                // Acts only on ACTION_DOWN, so a key fires once when pressed; other actions go
                // straight to performClick.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    if (v == this@DigitalKeyboard.btn0 || v == this@DigitalKeyboard.btn1 || v == this@DigitalKeyboard.btn2
                        || v == this@DigitalKeyboard.btn3 || v == this@DigitalKeyboard.btn4 || v == this@DigitalKeyboard.btn5
                        || v == this@DigitalKeyboard.btn6 || v == this@DigitalKeyboard.btn7 || v == this@DigitalKeyboard.btn8
                        || v == this@DigitalKeyboard.btn9) {
                            // The earlier return means a connection exists here; cursor position 1
                            // leaves the cursor after the digit, so pressing btn7 after "12" gives
                            // "127".
                            inputConnection!!.commitText(key, 1)
                    }
                    else if (v == this@DigitalKeyboard.btnBackspace) {
                        // Removes one character before the cursor and none after it.
                        inputConnection?.deleteSurroundingText(1, 0)
                    }
                    else if (v == this@DigitalKeyboard.btnABC) {
                        callbacks?.onABC()
                    }
                    else if (v == this@DigitalKeyboard.btnEnter) {
                        Log.e("cdcd", "btnEnter")
                        // In LOGIN mode Enter goes only to popupEvents; in every other mode, or
                        // before mode() is first called, it goes to callbacks.
                        if (currentKeyboard == FOR.LOGIN) {
                            popupEvents?.onEnterLogin()
                        } else callbacks?.onEnter()
                    }
                }
            }
            // The listener returns performClick's result, so that result decides whether the touch
            // counts as handled.
            return v?.performClick() ?: false
        }
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val view = LayoutInflater.from(context).inflate(RES_LAYOUT, this, true)
        // Runs on a later main-thread turn, so listeners and key values are missing until then.
        // The Enter visibility it sets also lands after any mode() call made right after
        // construction, and can override it.
        view.post {

            findViewById<TextView>(R.id.btn0).setOnTouchListener(animatedListener)
            findViewById<TextView>(R.id.btn1).setOnTouchListener(animatedListener)
            findViewById<TextView>(R.id.btn2).setOnTouchListener(animatedListener)
            findViewById<TextView>(R.id.btn3).setOnTouchListener(animatedListener)
            findViewById<TextView>(R.id.btn4).setOnTouchListener(animatedListener)
            findViewById<TextView>(R.id.btn5).setOnTouchListener(animatedListener)
            findViewById<TextView>(R.id.btn6).setOnTouchListener(animatedListener)
            findViewById<TextView>(R.id.btn7).setOnTouchListener(animatedListener)
            findViewById<TextView>(R.id.btn8).setOnTouchListener(animatedListener)
            findViewById<TextView>(R.id.btn9).setOnTouchListener(animatedListener)

            findViewById<TextView>(R.id.btnABC).setOnTouchListener(animatedListener)
            findViewById<FrameLayout>(R.id.btnBackspace).setOnTouchListener(animatedListener)
            findViewById<FrameLayout>(R.id.btnEnter).setOnTouchListener(animatedListener)


            // KEY VALUES
            keyValues.put(R.id.btn0, "0")
            keyValues.put(R.id.btn1, "1")
            keyValues.put(R.id.btn2, "2")
            keyValues.put(R.id.btn3, "3")

            keyValues.put(R.id.btn4, "4")
            keyValues.put(R.id.btn5, "5")
            keyValues.put(R.id.btn6, "6")
            keyValues.put(R.id.btn7, "7")
            keyValues.put(R.id.btn8, "8")
            keyValues.put(R.id.btn9, "9")

            keyValues.put(R.id.btnEnter, "\n")


            //  SUB VIEWS
            val customAttrs = context.obtainStyledAttributes(attrs, R.styleable.KeyboardButtons)
            // kbShowEnter defaults to true, so Enter is shown unless the XML attributes set it
            // false.
            if (customAttrs.getBoolean(R.styleable.KeyboardButtons_kbShowEnter, true)) findViewById<FrameLayout>(R.id.btnEnter)?.visibility = VISIBLE
            else findViewById<FrameLayout>(R.id.btnEnter)?.visibility = GONE

            // The styled attributes must be recycled once they have been read.
            customAttrs.recycle()
        }
    }

    init {
        init(context, attrs)
    }

    // Replaces any earlier connection; digit and Backspace keys write to whichever connection is
    // current at touch time.
    fun setInputConnection(ic: InputConnection) {
        Log.d(TAG, "set Input Connection :: was $inputConnection became $ic")
        inputConnection = ic
    }

    // The chosen mode also steers Enter in the touch listener. blockABC defaults to true, so
    // WEIGHT_SIMPLE and WEIGHT_COUNT leave ABC disabled unless false is passed; the other three
    // modes always disable ABC.
    fun mode(keyboard: FOR, readyPrint: Boolean = false, blockABC: Boolean = true) {
        Log.d(TAG, "mode:: ${ keyboard.name }")
        currentKeyboard = keyboard
        when (keyboard) {
            FOR.LOGIN -> {
                   //                  ABC    PRINT   DOT    TARE   ENTER
                buttonsGone(false   ,true    ,true  ,true   ,false )
                buttonsEnabled( false   ,false ,false   ,false ,true  )
            }

            FOR.WEIGHT_SIMPLE -> {
                    //               ABC      PRINT   DOT    TARE   ENTER
                buttonsGone(false  ,false ,true  ,true   ,true )
                // Enter is passed gone=true and disabled, so mode(WEIGHT_SIMPLE, blockABC = false)
                // gives an enabled ABC and a hidden Enter.
                buttonsEnabled(!blockABC,readyPrint ,false ,false   ,false )
            }

            FOR.WEIGHT_COUNT -> {
                    //                ABC      PRINT   DOT    TARE   ENTER
                buttonsGone(false  ,true  ,true  ,true   ,false)
                buttonsEnabled(!blockABC,readyPrint ,false ,false   ,true )
            }

            FOR.WEIGHT_COMPARE -> {
                    //                ABC      PRINT   DOT    TARE   ENTER
                buttonsGone(false  ,true  ,false  ,true   ,false)
                buttonsEnabled(false ,readyPrint ,true ,false   ,true )
            }

            FOR.WEIGHT_PERCENT -> {
                    //                ABC      PRINT   DOT    TARE   ENTER
                buttonsGone(false  ,true  ,false  ,true   ,false)
                buttonsEnabled(false ,readyPrint ,true ,false   ,true )
            }
        }
    }

    // Passes the abc and enter flags to the gone extension for btnABC and btnEnter.
    private fun buttonsGone(
        abc: Boolean,
        print: Boolean,
        dot: Boolean,
        tare: Boolean,
        enter: Boolean
    ) {
        btnABC.gone(abc)
        btnEnter.gone(enter)
    }

    // Sets isEnabled on btnABC and btnEnter from the abc and enter flags.
    private fun buttonsEnabled(
        abc: Boolean,
        print: Boolean,
        dot: Boolean,
        tare: Boolean,
        enter: Boolean
    ) {

        btnABC.apply { isEnabled = abc }
        btnEnter.apply { isEnabled = enter }
    }

    // Receives ABC presses, and Enter presses outside LOGIN mode.
    interface Callbacks {
        fun onABC()
        fun onEnter()
        fun onPrint()
    }

    // Receives Enter presses only while the mode is LOGIN.
    interface PopupEvents {
        fun onEnterLogin()
    }

}
