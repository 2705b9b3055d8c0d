/*
 * Wraps a layout with two check boxes so it can be attached to and detached from a host ViewGroup
 * supplied through setParent. The first inject looks up both check boxes and attaches click
 * listeners. A click on either box reports the checked state of both boxes to the IEvents
 * listener. setParent must come before inject, or nothing is added. Clicks before setEvents is
 * called are dropped.
 */
package com.prinetec.mercuryscales.view.toolbar.modes.frames.compare

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.toolbar.modes.frames.ModeFrame

class CompareFrame(val ctx: Context) : ModeFrame {

    // Variables
    var isInit = false
    private var parent: ViewGroup? = null
    /**
     * Inflated once, when the frame is built, so the same view and check boxes survive repeated
     * inject and remove cycles.
     */
    private val content = LayoutInflater.from(ctx).inflate(R.layout.mode_frame_compare, parent, false)
    var checkSound : CheckBox ? = null
    var checkStable : CheckBox ? = null
    private var events : IEvents ? = null

    override fun setParent(view: ViewGroup) {
        parent = view
    }

    override fun inject() {
        parent?.addView(content)
        // Guarded so that re-injecting after remove does not look up views or attach listeners a
        // second time.
        if (!isInit) {
            init()
            isInit = true;
        }
    }

    override fun remove() {
        parent?.removeView(content)
    }

    fun setEvents(events: IEvents) {
        this.events = events
    }

    override fun init() {
        checkStable = content.findViewById(R.id.stable)
        checkSound = content.findViewById(R.id.sound)
        checkSound?.setOnClickListener { onSoundClicked(it) }
        checkStable?.setOnClickListener { onStableClicked(it) }
    }

    fun updateCheckBox(sound: Boolean, stable: Boolean) {

    }

    private fun onSoundClicked(view: View) {
        // Both handlers send the full pair of states, so the listener never has to remember the
        // box that was not clicked.
        events?.onChange(checkSound!!.isChecked, checkStable!!.isChecked)
    }

    private fun onStableClicked(view: View) {
        events?.onChange(checkSound!!.isChecked, checkStable!!.isChecked)
    }

    interface IEvents {
        fun onChange(sound: Boolean, stable: Boolean)
    }
}
