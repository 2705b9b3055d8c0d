package com.prinetec.mercuryscales.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.prinetec.mercuryscales.view.base.BaseFragment

/**
 * A [Fragment] base class that consumes the back press event
 * if it hasn't already been consumed by the [Fragment] itself.
 *
 * If the [Fragment]'s [#onBackPressed] passes on the back press event
 * (by returning false), and if this [Fragment] is currently visible to the
 * user (as determined by [#getUserVisibleHint]), then this will
 * consume the back press event if this [Fragment] has any
 * [#onBackPressed]-aware child fragments (consuming the back press
 * event if any of these children fragments consume it, otherwise popping
 * the top [FragmentTransaction] off the back stack).
 *
 * @return True if the back press event has been consumed.
 */

abstract class BackStackFragment : BaseFragment() {
	/**
	 * Visible child BackStackFragments get the event first. Only if none consumes it is this
	 * fragment's own child back stack popped.
	 */
	protected fun onBackPressed(): Boolean {

		val fm = childFragmentManager
		if (handleBackPressed(fm)) {
			return true
		} else if (userVisibleHint && fm.backStackEntryCount > 0) {
			fm.popBackStack()
			return true
		}
		return false
	}

	companion object {
		const val TAG = "BackStackFragment"

		/**
		 * "Bubbles" the back press event of the given [FragmentManager] to the
		 * first visible [Fragment] child with a [#onBackPressed] method that
		 * consumes the back press event.
		 *
		 * @return True if the back press event was consumed by a child [Fragment].
		 */
		fun handleBackPressed(fm: FragmentManager): Boolean {

			// Fragments are checked in manager order and the first consumer ends the search.
			// Handling recurses through nested child managers.
			for (f in fm.fragments) {

				if (f != null && f.isVisible && f is BackStackFragment &&
					f.onBackPressed()
				) {
					return true
				}
			}
			return false
		}

		fun clearBackStack(fm: FragmentManager) {
			// A null name with INCLUSIVE pops every entry, asynchronously.
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
		}
	}

}
