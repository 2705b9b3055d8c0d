/*
 * Shows a screen whose button wipes the stored categories and goods and reseeds the demo
 * categories through LoadDataViewModel.loadDemoData, running the work on an IO thread and logging
 * the outcome on the main thread. The host activity must implement Callbacks; onAttach enforces
 * this, and onLoad is called whenever the view model's loadSuccessEvent emits. onActivityCreated
 * must obtain the view model before the observer and click listener are wired, since both read it.
 */
package com.prinetec.mercuryscales.view.load

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.lifecycle.Observer

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.base.BaseFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class LoadDataFragment : BaseFragment() {

    private var callbacks : Callbacks? = null

    private lateinit var viewModel: LoadDataViewModel
    private val disposable = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // A context that does not implement Callbacks makes this cast throw; the exception is
            // rethrown with a message naming the required interface, so attaching to such a host
            // fails at once.
            callbacks = context as Callbacks?
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implements " + Callbacks::class.java.name)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_load_data, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without an activity this returns early, leaving viewModel uninitialized and neither the
        // observer nor the button listener set.
        viewModel = appCompatActivity?.obtainViewModel(LoadDataViewModel::class.java) ?: return
        observeLiveData()
        initView()
    }

    private fun observeLiveData() {
        // Using viewLifecycleOwner ties the observer to the fragment's view, so it stops receiving
        // events once that view is destroyed.
        viewModel.loadSuccessEvent.observe(viewLifecycleOwner, Observer {
            callbacks?.onLoad()
        })
    }

    private fun initView() {
        requireView().findViewById<Button>(R.id.load_data).setOnClickListener {
            updateCategories()
        }
    }

    private fun updateCategories() {
        // This local shadows the field of the same name, which is why the next add goes through
        // this.disposable.
        val disposable = viewModel.loadDemoData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.v(TAG, "is OK")
                }, {
                    Log.v(TAG, "Unable to update category", it)
                })
        this.disposable.add(disposable)
    }

    interface Callbacks {
        fun onLoad()
    }

    companion object {

        const val TAG = "LoadDataFragment"

        fun newInstance() : LoadDataFragment {
            return LoadDataFragment()
        }
    }
}
