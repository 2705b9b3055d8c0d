/*
 * Shows a full-screen popup over the container, fills it with a view supplied by the subclass, and
 * fades it in. start queues its work with container.post, so the window is built on the UI thread
 * after the current pass. Subclasses build their content in onInflateView, get onCreateView once
 * the window is showing, and get onDismiss when it closes. close does nothing until the posted
 * block has set window.
 */
package com.prinetec.mercuryscales.view.base

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.PopupWindow
import com.prinetec.mercuryscales.R

abstract class AndroidWindow(val container: ViewGroup) {


    val ctx: Context = container.context
    private var window: PopupWindow? = null

    fun start() {
        container.post {
            val windowView =
                LayoutInflater.from(ctx).inflate(R.layout.widget_android_window, null, false)
            window = PopupWindow(windowView, MATCH_PARENT, MATCH_PARENT, true)
            val inflater = LayoutInflater.from(ctx)
            val v = onInflateView(inflater, container)
            windowView.findViewById<ViewGroup>(R.id.content).addView(v)
            // Starts transparent so the first frame is not drawn opaque before the 250 ms fade to
            // 1.
            windowView.alpha = 0f
            window?.showAtLocation(container, Gravity.CENTER, 0, 0)
            onCreateView(v)
            windowView.animate().alpha(1f)
            windowView.animate().duration = 250
            windowView.animate().start()
            window?.setOnDismissListener {
                onDismiss()
            }
        }
    }

    abstract fun onInflateView(inflater: LayoutInflater, root: ViewGroup): View

    abstract fun onCreateView(view: View)

    open fun onDismiss() { }

    fun close() {
        window?.dismiss()
    }

}
