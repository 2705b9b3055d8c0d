/*
 * Inflates the percent mode layout once and adds it to, or removes it from, the parent last given
 * to setParent; init does nothing.
 */
package com.prinetec.mercuryscales.view.toolbar.modes.frames.percent

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.toolbar.modes.frames.ModeFrame

class PercentFrame(val ctx: Context) : ModeFrame {

    private var parent: ViewGroup? = null
    private val content: View

    init {
        // parent is still null when this runs, so the layout is inflated without a root and
        // appears only after inject.
        content = LayoutInflater.from(ctx).inflate(R.layout.mode_frame_percent, parent, false)
    }


    override fun setParent(view: ViewGroup) {
        parent = view
    }

    /**
     * Does nothing until setParent has been called.
     */
    override fun inject() {
        parent?.addView(content)
    }

    override fun remove() {
        parent?.removeView(content)
    }

    override fun init() {
    }
}
