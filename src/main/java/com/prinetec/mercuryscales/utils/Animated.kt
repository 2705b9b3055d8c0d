package com.prinetec.mercuryscales.utils

import android.view.MotionEvent
import android.view.View

abstract class Animated : View.OnClickListener {
    /**
     * Only animates. Subclasses that override onClick must call super to keep the animation.
     */
    open class OnClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            v?.startClickAnimation()
        }
    }

    open class OnTouchListener : View.OnTouchListener {
        /**
         * Runs on every touch event delivered, not only on release.
         */
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            v?.startClickAnimation()
            return v?.performClick() ?: false
        }
    }
}
