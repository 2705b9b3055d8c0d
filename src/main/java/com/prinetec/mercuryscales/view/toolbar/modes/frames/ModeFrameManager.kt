/*
 * Hosts one switchable panel per scales mode inside a shared layer, which is inflated from a
 * layout and attached to the given parent. On its first call, show looks up the layer's content
 * area and gives the accumulative and compare frames their parent. Each call then attaches the
 * layer if it is missing, detaches the current frame and injects the frame for the new mode.
 * Pricing, percent and counting frames are created on first use. Simple mode and any unmatched
 * mode remove the whole layer instead, while errorMessage blinks the layer's error block.
 */
package com.prinetec.mercuryscales.view.toolbar.modes.frames

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.prinetec.mercuryscales.App
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.gone
import com.prinetec.mercuryscales.utils.visible
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel.ScalesMode
import com.prinetec.mercuryscales.view.toolbar.modes.frames.accumulative.AccumulativeFrame
import com.prinetec.mercuryscales.view.toolbar.modes.frames.compare.CompareFrame
import com.prinetec.mercuryscales.view.toolbar.modes.frames.counting.CountingFrame
import com.prinetec.mercuryscales.view.toolbar.modes.frames.percent.PercentFrame
import com.prinetec.mercuryscales.view.toolbar.modes.frames.pricing.PricingFrame

class ModeFrameManager(val ctx: Context, val parent: ViewGroup) {

    var percentFrame: PercentFrame? = null
    var pricingFrame: PricingFrame? = null

    var accumulativeFrame: AccumulativeFrame = AccumulativeFrame(ctx)
    var compareFrame: CompareFrame = CompareFrame(ctx)
    var countingFrame: CountingFrame? = null

    /**
     * Frame whose view currently sits in content; show detaches it before choosing the next one,
     * so frames never stack there.
     */
    private var currentFrame: ModeFrame? = null

    private val layer: ViewGroup
    var content: ViewGroup? = null

    var error_block: ViewGroup? = null
    var error_text: TextView? = null
    var animatorError: ValueAnimator? = null

    private var currentMode = WorkspaceViewModel.ScalesMode.SIMPLE

    private var isLayerInit = false

    val errorBackground: Drawable? = AppCompatResources.getDrawable(ctx, R.drawable.error_block)

    init {
        layer = LayoutInflater.from(ctx).inflate(R.layout.mode_infopage_percent, null) as ViewGroup
    }

    private fun initLayout() {
        content = layer.findViewById(R.id.content)
        error_block = layer.findViewById(R.id.error_block)
        error_text = layer.findViewById(R.id.error_text)
        // These two frames exist from construction, so they get their parent here; the lazily
        // created frames get theirs in show.
        accumulativeFrame.setParent(content!!)
        compareFrame.setParent(content!!)
        isLayerInit = true
    }

    fun errorMessage(message: String) {
        // Cancelling a running blink also makes the animator fire onAnimationEnd, which clears the
        // block, so the new text is written only afterwards.
        if (animatorError != null) {
            if (animatorError!!.isRunning) animatorError?.cancel()
        }
        error_text?.text = message
        error_block?.background = errorBackground
        // Counts 1 to 30 linearly over 5000 ms, about 172 ms per step; odd values show the error
        // background and even values clear it, so the block blinks.
        animatorError = ValueAnimator.ofInt(1, 30).also {
            it?.interpolator = LinearInterpolator()
            it?.duration = 5000
            it?.addUpdateListener {
                if (it.animatedValue as Int % 2 == 0) {
                    error_block?.background = null
                } else {
                    error_block?.background = errorBackground
                }
            }
            it?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }
                override fun onAnimationEnd(animation: Animator) {
                    error_block?.background = null
                    error_text?.text = ""
                }
                override fun onAnimationCancel(animation: Animator) {
                }
                override fun onAnimationStart(animation: Animator) {
                }
            })
        }
        animatorError?.start()
    }

    fun show(mode: ScalesMode) {
        // On mobile the layer is collapsed on every show, so it stays hidden until
        // switchVisibility reveals it.
        if (App.IS_MOBILE) {
            initHideVisibility()
        }
        // Must run before any frame is created below, since every setParent call relies on content
        // having been found.
        if (!isLayerInit) initLayout()
        // Android throws when a view that already has a parent is added again, hence the check
        // before attaching.
        if (!isLayerInjected()) parent.addView(layer)
        if (currentFrame != null) {
            currentFrame?.remove()
            currentFrame = null
        }
        currentMode = mode
        when (mode) {
            ScalesMode.SIMPLE -> {
                hide()
            }
            ScalesMode.ACCUMULATIVE -> {
                currentFrame = accumulativeFrame
                accumulativeFrame.inject()
            }
            ScalesMode.PRICING -> {
                // Pricing, percent and counting frames are built on first use, parented to
                // content, and reused on later shows.
                if (pricingFrame == null) pricingFrame = PricingFrame(ctx).also { it.setParent(content!!) }
                currentFrame = pricingFrame
                currentFrame?.inject()
            }
            ScalesMode.PERCENT -> {
                if (percentFrame == null) percentFrame = PercentFrame(ctx).also { it.setParent(content!!) }
                currentFrame = percentFrame
                currentFrame?.inject()

            }
            ScalesMode.COMPARE -> {
                if (compareFrame == null) compareFrame = CompareFrame(ctx).also { it.setParent(content!!) }
                currentFrame = compareFrame
                compareFrame.inject()
            }
            ScalesMode.COUNTING -> {
                if (countingFrame == null) countingFrame = CountingFrame(ctx).also { it.setParent(content!!) }
                currentFrame = countingFrame
                currentFrame?.inject()
            }
            else -> { hide() }
        }
    }

    fun isLayerInjected(): Boolean {
        for (i in 0 until parent.childCount) {
            if (parent.getChildAt(i) == layer) return true
        }
        return false
    }

    fun hide() {
        // Removing a view that is not a child does nothing, so hide works whether or not the layer
        // is attached.
        parent.removeView(layer)
    }

    fun initHideVisibility() {
        layer.gone()
    }

    fun switchVisibility() {
        if (layer.visibility == View.VISIBLE) layer.gone() else layer.visible()
    }

}
