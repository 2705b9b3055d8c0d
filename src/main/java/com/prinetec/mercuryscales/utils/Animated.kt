package com.prinetec.mercuryscales.utils

import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import com.prinetec.mercuryscales.R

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
         * Animates and clicks once per tap, on release. The other events are consumed so that the
         * release comes here.
         */
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event?.action != MotionEvent.ACTION_UP) return true
            v?.startClickAnimation()
            return v?.performClick() ?: false
        }
    }
}

/**
 * Does nothing on a null view. The animation is loaded afresh on each call.
 */
fun View?.startClickAnimation() {
    this?. let {
        val animation = AnimationUtils.loadAnimation(it.context, R.anim.click_anim)
        it.startAnimation(animation)
    }
}
