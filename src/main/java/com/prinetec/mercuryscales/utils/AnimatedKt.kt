@file:JvmName("AnimatedKt")

package com.prinetec.mercuryscales.utils

import android.view.View
import android.view.animation.AnimationUtils
import com.prinetec.mercuryscales.R

/**
 * Does nothing on a null view. The animation is loaded afresh on each call.
 */
fun View?.startClickAnimation() {
    this?. let {
        val animation = AnimationUtils.loadAnimation(it.context, R.anim.click_anim)
        it.startAnimation(animation)
    }
}
