package com.prinetec.mercuryscales.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Side menu laid over the screen from the left edge. Its items are the children given in the
 * layout; show() opens it and hide() closes it (the items call hide() when chosen).
 */
class LeftMenu @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    fun show() {
        visibility = View.VISIBLE
        // Slides in from behind the left edge; before the first layout the width is 0, so it
        // simply appears.
        translationX = -width.toFloat()
        animate().translationX(0f).setDuration(200).start()
    }

    fun hide() {
        animate().cancel()
        translationX = 0f
        visibility = View.GONE
    }
}
