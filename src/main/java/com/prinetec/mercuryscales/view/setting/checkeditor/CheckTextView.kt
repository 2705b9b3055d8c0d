/*
 * Draws one line of monospace text as a bitmap stretched into an aligned box, with optional double
 * width and double height. setTextAndSize measures the text and sets the view height through its
 * layout params. onSizeChanged stores the final size and calls redraw, which computes the source
 * and destination rectangles and rebuilds the bitmap. onDraw copies the bitmap and, when the item
 * is selected, draws a border. Margin-type layout params must exist before any text is set, and
 * changes to the alignment or double flags show only after the next redraw.
 */
package com.prinetec.mercuryscales.view.setting.checkeditor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class CheckTextView
    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {
    private var fontPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var borderPaint = Paint()
    private var btmPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Holds the text rendered at base size, and is recycled and replaced on every rebuild.
    var btm: Bitmap? = null
    var text = ""
    var fontSize = 18
    var textSize: Float = 0f
    var textMeasureWidth: Float = 0.toFloat()
    var ALIGN_LEFT: Int = 0
        private set
    val ALIGN_CENTER = 1
    val ALIGN_RIGHT = 2

    // redraw tests only ALIGN_CENTER and ALIGN_RIGHT, so any other value draws at the left edge.
    var tAlign = ALIGN_LEFT
    var mWidth: Int = 0
    var mHeight: Int = 0
    var srcRect = Rect()
    var dstRect = RectF()
    var isItemSelected: Boolean = false
        set(isSelected) {
            field = isSelected
            redrawView()
        }
    var isDoubleHeight: Boolean = false
    var isDoubleWidth: Boolean = false

    fun setDoubleHeight() {
        isDoubleHeight = true
    }

    fun setDoubleWidth() {
        isDoubleWidth = true
    }

    var textColor = Color.BLACK
        set(c) {
            field = c
            fontPaint.color = textColor
            // The text is cached in btm, so it is rendered again in the new color.
            redraw()
            redrawView()
        }

    init {
        fontPaint.textSize = fontSize.toFloat()
        fontPaint.style = Paint.Style.FILL
        fontPaint.typeface = Typeface.MONOSPACE

        btmPaint.isFilterBitmap = false
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = 2f
        isClickable = true
        isFocusable = true

        init(context, attrs)
    }

    override fun onDraw(canvas: Canvas) {

        // A recycled bitmap cannot be drawn, so it is skipped.
        if (btm != null && !btm!!.isRecycled) {
            canvas.drawBitmap(btm!!, srcRect, dstRect, btmPaint)
        }
        if (isItemSelected) {
            // The 2px stroke is centred on the path, so the 1px inset keeps it inside the view.
            canvas.drawRect(1f, 1f, mWidth - 1f, mHeight - 1f, borderPaint)
        }
    }

    fun setAlign(a: Int) {
        tAlign = a
    }

    fun setNewText(stext: String) {
        println("setNewText:" + stext)
        // Keeps the current textSize and changes only the text.
        setTextAndSize(textSize, stext)
        redraw()
        invalidate()
    }

    fun setTextAndSize(size: Float, stext: String) {
        println("setTextAndSize:" + stext)
        text = stext
        textSize = size
        fontPaint.textSize = size
        textMeasureWidth = fontPaint.measureText(text)
        calcLayoutParams()
    }

    fun calcLayoutParams() {
        // Throws if the view has no layout params yet.
        var params = layoutParams!!

        if (isDoubleHeight) {
            // For example, textSize 20 gives a height of 28, or 48 when double height, and a
            // bottom margin of 7.
            params.height = (textSize.toInt() * 2.4).toInt()
        } else {
            params.height = (textSize.toInt() * 1.4).toInt()
        }
        mHeight = params.height
        layoutParams = params

        params = layoutParams
        // The parent must use MarginLayoutParams, otherwise this cast throws.
        val mlp = params as ViewGroup.MarginLayoutParams
        mlp.bottomMargin = (textSize * 0.35f).toInt()
        layoutParams = mlp

        println("calcLayoutParams: mHeight:$mHeight")
    }

    fun redrawView() {
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        println("onSizeChanged:$w $h text:$text textSize:$textSize textMeasureWidth:$textMeasureWidth")

        mWidth = w
        mHeight = h
        // Size is stored before redraw because the alignment maths uses mWidth.
        super.onSizeChanged(w, h, oldw, oldh)
        redraw()

    }

    fun redraw() {
        var textW = textMeasureWidth
        var textH = (textSize.toInt() * 1.4).toInt()
        if (isDoubleHeight) {
            textH = (textSize.toInt() * 2.4).toInt()

        }
        if (isDoubleWidth) textW *= 2f
        var dstLeft = 0f
        var dstRight = textW

        if (tAlign == ALIGN_CENTER) {
            // With mWidth 300 and textW 100, the box spans 100 to 200. mWidth / 2 is integer
            // division, so 301 gives the same result.
            dstLeft = (mWidth / 2 - textW / 2)
            dstRight = dstLeft + textW
        } else if (tAlign == ALIGN_RIGHT) {
            dstLeft = mWidth - textW
            dstRight = dstLeft + textW

        }

        // The bitmap is textSize high but the box is textH high, so the glyphs stretch. With width
        // 80 and size 20, an 80x20 source fills 80x28, or 160x48 when both double flags are set.
        dstRect.set(dstLeft, 0f, dstRight, textH.toFloat())

        var right = mWidth
        var bottom = mHeight

        if (isDoubleWidth) {
            right = mWidth / 2
        }

        if (isDoubleHeight) {
            bottom = mHeight / 2
        }

        srcRect.set(0, 0, textMeasureWidth.toInt(), textSize.toInt())
        println("redraw: mHeight:$mHeight")
        createBitmap(mWidth, textSize.toInt())
    }

    fun createBitmap(w: Int, h: Int) {
        // Before layout the size is zero, so no bitmap is made; onSizeChanged rebuilds it later.
        if (w == 0 || h == 0) return

        // The old bitmap is recycled before the width check, so empty text leaves btm recycled and
        // onDraw skips it.
        if (btm != null && !btm!!.isRecycled) btm!!.recycle()
        if (textMeasureWidth.toInt() <= 0) {
            return
        }

        // Width comes from the measured text, not from w.
        btm = Bitmap.createBitmap(textMeasureWidth.toInt(), h, Bitmap.Config.ARGB_8888)
        if (btm != null) makeBitmap(btm!!)
    }

    fun dipToPix(dip: Float): Float {
        return dip * context.resources.displayMetrics.density
    }

    fun pixToDip(px: Float): Float {
        return px / context.resources.displayMetrics.density
    }

    fun calcTextSize(canvWidth: Int, max_chars: Int): Float {
        // With canvWidth 480, density 1.5 and 32 characters, this gives 320 / 32 × 1.68 = 16.8.
        return pixToDip(canvWidth.toFloat()) / max_chars * 1.68f

    }

    // Renders the text into the bitmap, shifted down so the glyphs sit on the baseline
    private fun makeBitmap(mask: Bitmap) {
        val canvas = Canvas(mask)
        // drawText places text on a baseline at y, so a size of 20 puts the baseline at 16 and
        // leaves 4 for descenders.
        canvas.translate(0f, textSize * 0.8f)
        canvas.drawText(text, 0f, 0f, fontPaint)
    }

    fun init(context: Context, attrs: AttributeSet?) {}

}
