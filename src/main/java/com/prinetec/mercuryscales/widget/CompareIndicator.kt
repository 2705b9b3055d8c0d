/*
 * Draws up to three markers stacked vertically: one path at the top, a circle in the middle and
 * one path at the bottom. updateIndication stores which markers are on and triggers a redraw;
 * onSizeChanged rebuilds and scales both paths for the current size, and onDraw paints each
 * enabled marker in one paint.
 */
package com.prinetec.mercuryscales.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.PathParser
import com.prinetec.mercuryscales.R

class CompareIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr){

    private var mWidth = 0
    private var mHeight = 0

    /**
     * A value above zero turns the marker on; zero or negative hides it.
     */
    private var indicatorTop = 0
    private var indicatorCenter = 0
    private var indicatorBottom = 0

    private val pathTopString = "M14.3231 13.2123C15.0246 13.7229 15.9754 13.7229 16.6769 13.2123L29.8608 3.61694C31.4266 2.47734 30.6205 -0.000118256 28.6839 -0.000118256H2.31608C0.37948 -0.000118256 -0.426634 2.47734 1.13917 3.61694L14.3231 13.2123Z"
    private val pathBottomString = "M14.3231 0.787712C15.0246 0.277128 15.9754 0.277129 16.6769 0.787713L29.8608 10.3831C31.4266 11.5227 30.6205 14.0001 28.6839 14.0001H2.31608C0.37948 14.0001 -0.426634 11.5227 1.13917 10.3831L14.3231 0.787712Z"

    /**
     * Built from the path data strings above; onSizeChanged resets them from the same strings.
     */
    private val pathTop: Path = PathParser.createPathFromPathData(pathTopString)
    private val pathBottom: Path = PathParser.createPathFromPathData(pathBottomString)


    private var anim: ValueAnimator? = null

    /**
     * Replaced on each size change; it holds the scale, and for the bottom path the scale plus the
     * shift down.
     */
    private var mMatrix: Matrix = Matrix()


    private val mainPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setColor(resources.getColor(R.color.fs_dark_blue))
    }


    init {
        // Layout preview shows all three markers.
        if (isInEditMode) {
            updateIndication(1, 1, 1)
        }
    }

    fun updateIndication(top: Boolean, center: Boolean, bottom: Boolean) {
        // true maps to 1 and false to 0, so the Int overload decides drawing.
        val convertor: (Boolean) -> Int = { state ->
            if (state) 1 else 0
        }

        updateIndication(convertor.invoke(top), convertor.invoke(center), convertor.invoke(bottom))
    }


    fun updateIndication(top: Int, center: Int, bottom: Int) {
        indicatorTop = top
        indicatorCenter = center
        indicatorBottom = bottom
        // Only schedules a redraw; the new flags are read in onDraw.
        invalidate()
    }

    private var rectTop = RectF()
    private var rectBottom = RectF()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mWidth = w
        mHeight = h

        // Each size change starts again from the unscaled paths.
        pathTop.set(PathParser.createPathFromPathData(pathTopString))
        pathBottom.set(PathParser.createPathFromPathData(pathBottomString))
        pathTop.computeBounds(rectTop, true)
        pathBottom.computeBounds(rectBottom, true)

        // scale the triangles to the full width and a third of the height,
        // then move the bottom one to the lower third
        mMatrix = android.graphics.Matrix()
        // Both paths are scaled by the top path's bounds. mHeight / 3 is integer division: a
        // height of 100 gives 33, so each path becomes 33 pixels tall and as wide as the view.
        mMatrix.preScale(mWidth / rectTop.width(), mHeight / 3 / rectTop.height())
        // transform changes the path in place.
        pathTop.transform(mMatrix)

        // Applied after the scale, so the bottom path keeps the same size and moves down by h -
        // h/3: a height of 90 shifts it by 60.
        mMatrix.postTranslate(0f, mHeight - (mHeight / 3f))
        pathBottom.transform(mMatrix)

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (indicatorTop > 0) {
            canvas.drawPath(pathTop, mainPaint)
        }

        if (indicatorCenter > 0) {
            // Centred circle with radius one eighth of the height, for example 10 pixels in an
            // 80-pixel-tall view.
            canvas.drawCircle(mWidth / 2f, mHeight / 2f, mHeight / 8f, mainPaint)
        }

        if (indicatorBottom > 0) {
            canvas.drawPath(pathBottom, mainPaint)
        }
    }


    private fun animateInit() {
        anim = ValueAnimator.ofInt(0, 100)
    }
}
