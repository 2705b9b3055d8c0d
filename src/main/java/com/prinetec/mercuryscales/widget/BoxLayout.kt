package com.prinetec.mercuryscales.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import kotlin.math.min

class BoxLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ViewGroup(context, attrs, defStyleAttr) {

    var mWidth = 0
    var mHeight = 0
    var box = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // Sizes are taken from the specs whatever their mode.
        mWidth = MeasureSpec.getSize(widthMeasureSpec)
        mHeight = MeasureSpec.getSize(heightMeasureSpec)

        // square side that fits into the available space
        box = min(mWidth, mHeight)



        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)


        getChildAt(0).measure(
                MeasureSpec.makeMeasureSpec(box, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(box, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cBox = (box / 2f).toInt()
        val cX: Int = (mWidth / 2f).toInt()
        val cY: Int = (mHeight / 2f).toInt()

        // Centres the first child, if any; other children are never measured or placed. Example:
        // 800x480 gives box 480 and child bounds (160,0)-(640,480). An odd box loses one pixel:
        // 481 gives a child of 480.
        getChildAt(0)?.layout(cX - cBox, cY - cBox, cX + cBox, cY + cBox)
    }

}
