package com.prinetec.mercuryscales.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import com.prinetec.mercuryscales.R

/**
 * The `fragment` is added to the container view with id `containerId`. The operation is
 * performed by the `fragmentManager`.
 */
fun AppCompatActivity.replaceFragmentInActivity(fragment: Fragment, containerId: Int, addToBackStack: Boolean = false, commitNow: Boolean = false, animate: Boolean = false, tag: String? = null) {
    // commitNow throws IllegalStateException if addToBackStack was called, so `addToBackStack` and
    // `commitNow` must not both be true.
    supportFragmentManager.transact(commitNow) {
        if (animate) {
            setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        }
        // With a tag, findFragmentByTag and isFragmentVisible can find this fragment later.
        tag?.also {
            replace(containerId, fragment, it)
        } ?: run {
            replace(containerId, fragment)
        }
        if (addToBackStack){
            // The entry is unnamed, so a back press or popBackStack() undoes this replace.
            addToBackStack(null)
        }
    }
}

fun AppCompatActivity.isFragmentVisible (tag: String): Boolean {
    val fr = supportFragmentManager.findFragmentByTag(tag)
    // Returns false when no fragment has this tag.
    return fr?.isVisible ?: false
}

fun AppCompatActivity.changeFragment(container: Int, fr: Fragment, tag : String){
    supportFragmentManager.beginTransaction().apply {
        // Every fragment added here is tagged "FragmentA". `tag` only names the back-stack entry,
        // for popBackStack(tag).
        replace(container, fr, "FragmentA")
        addToBackStack(tag)
        commit()
    }
}

/**
 * An [AppCompatActivity] extension function that removes the given [fragment] using the
 * [FragmentManager] within a [transaction].
 */
fun AppCompatActivity.removeFragmentInActivity(fragment: Fragment, commitNow: Boolean = false) =
    supportFragmentManager.transact(commitNow) { remove(fragment) }

/**
 * A generic fragment executor. Used by the fragment extensions in this file.
 */
private inline fun FragmentManager.transact(commitNow: Boolean = false, action: FragmentTransaction.() -> Unit) {
    // commit() is asynchronous, while commitNow() runs before returning. Both throw
    // IllegalStateException once the activity's state has been saved.
    val transaction = beginTransaction()
    transaction.action()
    if (commitNow) {
        transaction.commitNow()
    } else {
        transaction.commit()
    }
}

/**
 * Obtain a view model.
 */
fun <T : ViewModel> AppCompatActivity.obtainViewModel(viewModelClass: Class<T>) =
    ViewModelProviders.of(this, ViewModelFactory.getInstance()).get(viewModelClass)
