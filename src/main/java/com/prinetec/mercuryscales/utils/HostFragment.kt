/*
 * A container fragment that shows one child fragment inside R.id.hostedFragment. newInstance
 * stores the child. onCreateView inflates the host layout and installs that child with no
 * back-stack entry. Later calls to replaceFragment can swap in other fragments, optionally adding
 * them to the back stack.
 */
package com.prinetec.mercuryscales.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.prinetec.mercuryscales.R

open class HostFragment() : BackStackFragment() {
    var fragment: Fragment? = null

    companion object {
        fun newInstance(fragment: Fragment): HostFragment {
            val host = HostFragment()
            host.fragment = fragment
            return host
        }}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container,savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_host, container, false)
        val fragment = fragment
        // The field is copied to a local val so the null check smart-casts it.
        if (fragment != null)  replaceFragment(fragment,false)
        return view
    }

    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
        if(addToBackStack) {
            childFragmentManager.beginTransaction().replace(R.id.hostedFragment, fragment).addToBackStack(null).commit()
        } else  {
            // commitNow runs the change at once but cannot be combined with addToBackStack, which
            // is why the two branches commit differently.
            childFragmentManager.beginTransaction().replace(R.id.hostedFragment, fragment).commitNow()
        }
    }
}
