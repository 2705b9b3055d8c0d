/*
 * A LinearLayout that, when isItemSelected is true, tints its area with a translucent green
 * rectangle under its children. onSizeChanged records the size and the first child's bottom
 * margin, and dispatchDraw leaves that margin strip untinted.
 */
package com.prinetec.mercuryscales.view.setting.checkeditor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout

class LinearLayoutBorder @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private var borderPaint = Paint()
    var isItemSelected = false
        set(value) {
            field = value
            invalidate()
        }

    var mWidth = 0
    var mHeight = 0
    var margin = 0

    init {
        borderPaint.style = Paint.Style.FILL
        borderPaint.color = Color.argb(80, 102, 204, 100)
    }


    /**
     * Empty on purpose: the layout paints nothing of its own, and the highlight comes from
     * dispatchDraw.
     */
    override fun onDraw(canvas: Canvas) {
    }

    override fun dispatchDraw(canvas: Canvas?) {
        // Drawn before super.dispatchDraw so the children paint over the tint. For example, a
        // height of 200 with a bottom margin of 10 tints y from 0 to 190.
        if (isItemSelected) canvas?.drawRect(
            0f,
            0f,
            mWidth.toFloat(),
            mHeight.toFloat() - margin,
            borderPaint
        )
        super.dispatchDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth = w
        mHeight = h

        super.onSizeChanged(w, h, oldw, oldh)

        // With no children, margin keeps its previous value.
        if (getChildAt(0) != null) {
            val child = getChildAt(0)

            val layoutParams = child.layoutParams
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                margin = layoutParams.bottomMargin
            } else
                margin = 0
        }
    }
}
