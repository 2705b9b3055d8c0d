/*
 * Holds the counting-mode layout, inflated once at construction, and adds it to or removes it from
 * the host ViewGroup passed to setParent; inject and remove do nothing before that call.
 */
package com.prinetec.mercuryscales.view.toolbar.modes.frames.counting

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.toolbar.modes.frames.ModeFrame

class CountingFrame(val ctx: Context) : ModeFrame {

    // Variables
    private var parent: ViewGroup? = null
    private val content = LayoutInflater.from(ctx).inflate(R.layout.mode_frame_counting, parent, false)

    override fun setParent(view: ViewGroup) {
        parent = view
    }

    override fun inject() {
        parent?.addView(content)
    }

    override fun remove() {
        parent?.removeView(content)
    }

    override fun init() {

    }
}
