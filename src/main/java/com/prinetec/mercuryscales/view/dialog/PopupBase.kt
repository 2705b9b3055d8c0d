/*
 * Base dialog fragment that keeps a reference to its host activity while attached and logs each
 * show call. The reference is set in onAttach and cleared in onDetach, so subclasses must treat it
 * as null outside that window.
 */
package com.prinetec.mercuryscales.view.dialog

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

open class PopupBase : DialogFragment() {

    /**
     * The tag is read lazily on first use; if the fragment has no tag then, the simple class name
     * is kept from then on.
     */
    val TAG by lazy { getTag() ?: this::class.java.simpleName }

    var appCompatActivity: AppCompatActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not an AppCompatActivity fails attachment with a message naming the
        // required type.
        appCompatActivity = try {
            context as AppCompatActivity
        }
        catch (ex: ClassCastException) {
            throw ClassCastException("${context.toString()} must be ${AppCompatActivity::class.qualifiedName}")
        }
    }

    override fun onDetach() {
        appCompatActivity = null
        super.onDetach()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        Log.i(TAG, "Show popup with tag $tag")
    }
}
