/*
 * Shows a battery level as one of five background drawables, chosen from a percentage or cycled by
 * an endless animation while charging. The charging animation and updateIndicator share the
 * animator field: while it runs, level updates are ignored.
 */
package com.prinetec.mercuryscales.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.content.res.AppCompatResources
import com.prinetec.mercuryscales.R

class BatteryIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr){


    var animator: ValueAnimator? = null

    var battery_0: Drawable? = AppCompatResources.getDrawable(context, R.drawable.ic_batery_0)
    var battery_1: Drawable? = AppCompatResources.getDrawable(context, R.drawable.ic_batery_1)
    var battery_2: Drawable? = AppCompatResources.getDrawable(context, R.drawable.ic_batery_2)
    var battery_3: Drawable? = AppCompatResources.getDrawable(context, R.drawable.ic_batery_3)
    var battery_4: Drawable? = AppCompatResources.getDrawable(context, R.drawable.ic_batery_4)
    /**
     * Index i holds battery_i, so the index is the level from empty to full.
     */
    val arr = arrayListOf(battery_0, battery_1, battery_2, battery_3, battery_4)

    init {
        // Starts at the full-level drawable.
        background = battery_4
    }


    fun setChargerMode() {

        // Repeated calls while charging do not start a second animator.
        if (animator?.isRunning == true) return

        // Values 1 to 100 spread linearly over 50 seconds, so each value lasts about half a
        // second; value 7 selects arr[7 % 5], which is battery_2. The cycle repeats forever until
        // stopChargerMode.
        animator = ValueAnimator.ofInt(1, 100)
        animator?.interpolator = LinearInterpolator()
        animator?.duration = 50000
        animator?.addUpdateListener { animation ->
            val anim_value = (animation.animatedValue as Int)
            background = arr[anim_value % 5]
        }
        animator?.repeatCount = ValueAnimator.INFINITE
        animator?.start()
    }

    fun stopChargerMode() {
        if (animator?.isRunning == true) {
            // Cancelling leaves the last animated drawable shown until the next updateIndicator.
            animator?.cancel()
        }
    }

    fun updateIndicator(percent: Int) {
        // Dropped while the charging animation runs.
        if (animator?.isRunning == true) return
        when {
            // Values at or below 5, negatives included, show the empty drawable; values above 100
            // match no branch and leave the background unchanged.
            percent <= 5 -> background = battery_0
            (percent in 6..25) -> background = battery_1
            (percent in 26..50) -> background = battery_2
            (percent in 51..75) -> background = battery_3
            (percent in 76..100) -> background = battery_4
        }
    }

}
