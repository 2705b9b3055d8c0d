/*
 * Base fragment with helpers for swapping fragments, showing simple alert dialogs and crossfading
 * a loading view. onAttach requires the host to be an AppCompatActivity and keeps it in
 * appCompatActivity until onDetach clears it. replaceFragmentInFragment goes through the private
 * transact helper, which commits with state loss allowed, either at once or scheduled.
 * isScreenVisible is written to the saved state under BUNDLE_IS_SCREEN_VISIBLE.
 */
package com.prinetec.mercuryscales.view.base

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.utils.applyStyle
import com.prinetec.mercuryscales.utils.gone
import com.prinetec.mercuryscales.utils.visible

abstract class BaseFragment : Fragment() {

    companion object {
        const val TAG = "BaseFragment"

        const val BUNDLE_IS_SCREEN_VISIBLE = "IS_SCREEN_VISIBLE"
    }

    var isScreenVisible = false
    var appCompatActivity: AppCompatActivity? = null

    open fun onFragmentActivate() { }

    open fun onFragmentDeactivate() {}

    /**
     * Uses the activity's fragment manager, so frameId must be a container in the activity's
     * hierarchy; nothing happens if the fragment has no activity.
     */
    fun Fragment.replaceFragmentInFragment(
        fragment: Fragment,
        frameId: Int,
        addToBackStack: Boolean = false,
        commitNow: Boolean = false,
        animate: Boolean = false,
        tag: String? = null
    ) {
        activity?.supportFragmentManager?.transact(commitNow) {

            if (animate) {
                // Enter and exit animations, then the pop pair that is played when going back.
                setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            }
            // Giving a tag lets isFragmentVisible find this fragment later.
            tag?.let { replace(frameId, fragment, it) } ?: run { replace(frameId, fragment) }
            if (addToBackStack) {
                addToBackStack(null)
            }

        }
    }

    fun Fragment.isFragmentVisible(tag: String): Boolean {
        val fragment =  activity?.supportFragmentManager?.findFragmentByTag(tag)
        // False when there is no activity, no fragment with that tag, or the fragment is not
        // visible.
        return fragment?.isVisible ?: false
    }

    fun littleMessage(ctx: Context, title: String, message: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(ctx)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNegativeButton(android.R.string.yes) { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
        // getButton only returns the button after show(), so the styling has to come after it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.applyStyle(requireContext())
    }

    private inline fun FragmentManager.transact(
        commitNow: Boolean = false,
        action: FragmentTransaction.() -> Unit
    ) {
        // commitNow cannot be combined with addToBackStack, because the fragment library throws
        // IllegalStateException, so both flags must not be true together.
        if (commitNow){
            Log.e("testloss","qweopi f-===========")
            beginTransaction().apply(action).commitNowAllowingStateLoss()
        }else
        {
            Log.e("testloss","qwerqwerw8eyroidhfousfpoihopi f-===========")
            // Scheduled commit; unlike plain commit, it does not throw after the state is saved,
            // and the change can be lost on restore.
            beginTransaction().apply(action).commitAllowingStateLoss()
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(BUNDLE_IS_SCREEN_VISIBLE, isScreenVisible)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            appCompatActivity = context as AppCompatActivity
        } catch (e: ClassCastException) {
            // Rethrows with a message that names the required host type.
            throw ClassCastException(context.toString() + " must be " + AppCompatActivity::class.qualifiedName)
        }
    }

    override fun onDetach() {
        appCompatActivity = null
        super.onDetach()
    }

    /**
     * The appearing view is made transparent and visible, then fades to 1. The disappearing view
     * fades to 0, is set GONE when the fade ends, and gets alpha 1 back so it shows opaque next
     * time. setListener(null) removes a GONE listener left from an earlier fade-out on the same
     * view.
     */
    fun crossfade(appearView: View? = null, disappearView: View? = null, duration: Long = 250) {
        appearView?.let {
            it.alpha = 0f
            it.visibility = View.VISIBLE
            it.animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .setListener(null)
        }
        disappearView?.animate()?.alpha(0f)?.setDuration(duration)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                disappearView.visibility = View.GONE
                disappearView.alpha = 1f
            }
        })
    }

    fun visible() {
        view?.visible()
    }

    fun gone() {
        view?.gone()
    }

    fun setLoadingView(loadingView: View, isLoadingEnabled: Boolean?) {
        // Null counts as false, so the loading view fades out.
        if (isLoadingEnabled == true)
            crossfade(loadingView)
        else
            crossfade(disappearView = loadingView)
    }

    fun showOkMessage(ctx: Context, title: String, message: String) {
        Utils.ensureOkDialogDismissed()
        val builder: AlertDialog.Builder = AlertDialog.Builder(ctx)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNegativeButton(android.R.string.yes) { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }



}
