/*
 * A horizontal segmented control that shows one equal-width TextView per label, with exactly one
 * highlighted. init reads the labels, createButtons builds the views and btnArray, and
 * selectButton recolours them, reporting the index to callbackEvent only for clicks. onSizeChanged
 * recomputes the item width, the border rectangle and an alpha mask. dispatchDraw then draws the
 * dividers and the rounded border, and cuts off the corners with the mask.
 */
package com.prinetec.mercuryscales.view.setting.checkeditor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.prinetec.mercuryscales.R

class RadioGroup @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {
    var mWidth = 0
    var mHeight = 0

    private var borderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * An alpha-only rounded rectangle. Drawn with DST_IN, it keeps the pixels inside the rounded
     * shape and clears the corners.
     */
    private var maskBitmap: Bitmap? = null
    private var maskRect: RectF = RectF()
    private var borderRect: RectF = RectF()
    private val blackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val radius_size = 8f
    private val border_width = 3f

    var itemsArray = ArrayList<String>()

    var btnArray = ArrayList<GRButton>()


    var colorSelected = Color.argb(255, 16, 108, 200)
    var colorDefault = Color.argb(255, 255, 255, 255)

    var colorTextSelected = Color.argb(255, 255, 255, 255)
    var colorTextDefault = Color.argb(255, 0, 0, 0)

    var weight = 0f
    var itemWidth = 0f

    var callbackEvent: Callbacks? = null
    var isItemSelected = false
        set(value) {
            field = value
            invalidate()
        }

    var margin = 0

    class GRButton(val view: TextView) {
        var isSelected = false
    }

    init {
        // Labels must be read before createButtons, which makes one button per entry of
        // itemsArray.
        init(context, attrs)

        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.argb(255, 16, 108, 200)
        borderPaint.strokeWidth = 3f


        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)


        blackPaint.color = Color.BLACK
        blackPaint.style = Paint.Style.FILL

        // The hardware layer gives the DST_IN mask this view's own pixels to cut, rather than the
        // window behind it.
        setLayerType(LAYER_TYPE_HARDWARE, null)

        orientation = HORIZONTAL

        createButtons(itemsArray)

        // The first label is highlighted without notifying anyone; callbackEvent is still null
        // during construction.
        selectButton(0, false)
    }

    fun setOnSelectEvent(event: Callbacks) {
        callbackEvent = event
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RadioGroup)

        // Without the labels attribute three fixed labels are used.
        val temp = a.getTextArray(R.styleable.RadioGroup_rgItems)
        if (temp != null)
            for (s in temp) itemsArray.add(s.toString())
        else itemsArray = arrayListOf("sample", "field", "editor")
        a.recycle()
    }

    fun setSelectIndex(i: Int) {
        selectButton(i, false)
    }


    private fun createButtons(mas: ArrayList<String>) {
        removeAllViews()
        // Each button gets an equal share of a total weight of 100; three labels give 33.33 each.
        // mWidth is still 0 when this runs from init, so itemWidth stays 0 until onSizeChanged.
        weight = 100f / mas.size
        itemWidth = (mWidth * (weight / 100))

        for (i in mas.indices) {
            val p = TextView(context)
            p.text = mas[i]
            p.isAllCaps = true
            p.layoutParams = LayoutParams(
                0,
                LayoutParams.MATCH_PARENT,
                weight
            )
            p.setTextColor(colorTextDefault)
            p.setBackgroundColor(colorDefault)
            p.gravity = Gravity.CENTER
            p.isClickable = true
            p.isFocusable = true
            p.setOnClickListener {
                selectButton(i, true)
            }

            addView(p)

            btnArray.add(GRButton(p))
        }
    }


    private fun selectButton(i: Int, e: Boolean) {
        // Stopping at the first selected button is enough, because selectButton leaves at most one
        // selected.
        for (b in btnArray) if (b.isSelected) {
            b.isSelected = false
            b.view.setBackgroundColor(colorDefault)
            b.view.setTextColor(colorTextDefault)
            break
        }

        btnArray[i].isSelected = true
        btnArray[i].view.setBackgroundColor(colorSelected)
        btnArray[i].view.setTextColor(colorTextSelected)

        // e is true only for clicks, so setSelectIndex changes the highlight without a callback.
        if (e) callbackEvent?.let { it.onItemSelected(i) }
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)

        //for line
        for (i in 1 until btnArray.size) {
            println("drawLine itemWidth:$itemWidth")
            canvas?.drawLine(
                (itemWidth * i) - border_width/2, 0f,
                (itemWidth * i) - border_width/2, mHeight.toFloat(), borderPaint
            )
        }

        //for outer border
        canvas?.drawRoundRect(borderRect, radius_size, radius_size, borderPaint)


        // The mask is drawn last so that DST_IN also trims the border and the button backgrounds
        // at the corners.
        maskBitmap?.let { canvas?.drawBitmap(it, 0f, 0f, maskPaint) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth = w
        mHeight = h
        itemWidth = (mWidth * (weight / 100))

        maskRect.set(0f, 0f, w.toFloat(), h.toFloat())



        // The rectangle is inset by half the 3 px stroke so the whole border line stays inside the
        // view.
        if(w > 0) {
            borderRect.set(border_width/2, border_width/2, w.toFloat()-(border_width/2), h.toFloat()-(border_width/2))
        }

        super.onSizeChanged(w, h, oldw, oldh)


        if (maskBitmap != null) {
            if (!maskBitmap!!.isRecycled) maskBitmap!!.recycle()
        }
        // When the view has no measured size, the mask stays null and dispatchDraw skips masking.
        maskBitmap = makeBitmapMask()?.extractAlpha()
    }

    private fun makeBitmapMask(): Bitmap? {
        return if (measuredWidth <= 0 || measuredHeight <= 0) null else {
            val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ALPHA_8)
            val canvas = Canvas(bitmap)
            canvas.drawRoundRect(maskRect, radius_size, radius_size, blackPaint)
            bitmap
        }
    }

    interface Callbacks {
        fun onItemSelected(i: Int)
    }

}
