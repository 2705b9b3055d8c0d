/*
 * Shows a paged list of categories in a tab, with a header checkbox for ticking rows in bulk, and
 * passes load progress and row clicks to a host through Callbacks. onCreate gets the activity's
 * CategoriesViewModel and starts paging. onViewCreated builds the adapter, wires the header
 * checkbox and the per-row callbacks, attaches the adapter to the RecyclerView, and then observes
 * the paging LiveData to feed it. checkedCategories and the all-checked or all-unchecked queries
 * throw if called before onViewCreated has stored the adapter.
 */
package com.prinetec.mercuryscales.view.setting.database

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.lifecycle.Observer
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel

/**
 * Bundle key read into tabPosition in onCreate; newInstance sets no arguments, so a fragment made
 * through it keeps position 0.
 */
private const val ARG_POSITION = "position"

class TabCategoriesFragment : BaseFragment() {

    companion object {
        const val TAG : String = "TabCategoriesFragment"

        @JvmStatic
        fun newInstance() : TabCategoriesFragment {
            return TabCategoriesFragment()
        }
    }

    /**
     * Host hooks: the progress calls follow the adapter's refresh load state, and a row click
     * passes the adapter position through unchanged.
     */
    interface Callbacks {
        fun onShouldShowProgress()
        fun onShouldHideProgress()
        fun onClickRowCategory(position : Int)
    }

    private var tabPosition = 0

    private lateinit var viewModelCategories : CategoriesViewModel

    private var categoriesAdminPagingAdapter : CategoriesAdminPagingAdapter? = null

    /**
     * While this is null, progress and row-click notifications are dropped.
     */
    private var callbacks : Callbacks? = null

    fun setCallbacks(callbacks : Callbacks) {
        this.callbacks = callbacks
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            tabPosition = it.getInt(ARG_POSITION)
        }

        // When appCompatActivity is null, onCreate returns before initData, so paging is never
        // started.
        viewModelCategories = appCompatActivity?.obtainViewModel(CategoriesViewModel::class.java) ?: return

        // Paging starts here, before any view exists; LiveData hands its latest value to the
        // observer added later in observeLiveData.
        initData()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tab_categories, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val adapter = CategoriesAdminPagingAdapter()

        // Only the refresh state is checked, so loading later pages does not toggle progress; an
        // error just hides progress and shows no message.
        adapter.addLoadStateListener { loadState ->
            when(loadState.refresh) {
                is LoadState.Loading -> callbacks?.onShouldShowProgress()
                is LoadState.NotLoading -> callbacks?.onShouldHideProgress()
                is LoadState.Error -> {
                    callbacks?.onShouldHideProgress()
                }
            }
        }

        // The click has already toggled the box, so a now-checked header ticks every row and a
        // now-unchecked one clears them all.
        getView()!!.findViewById<CheckBox>(R.id.checkboxForCategories).setOnClickListener {
            if (getView()!!.findViewById<CheckBox>(R.id.checkboxForCategories).isChecked)
                adapter.checkAllCategories()
            else
                adapter.uncheckAllCategories()
        }

        adapter.setCallbacksCategories(object : CategoriesAdminPagingAdapter.CallbacksCategories {
            override fun onClickedOneCheckbox() {
                // Keeps the header in step with the rows: it turns on only when every row is
                // ticked. Setting isChecked in code does not fire the click listener, so this
                // triggers no bulk check.
                getView()!!.findViewById<CheckBox>(R.id.checkboxForCategories).isChecked = adapter.isAllCategoriesChecked()
            }

            override fun onClickRow(position: Int) {
                callbacks?.onClickRowCategory(position)
            }
        })

        // Stored before observing, so the observer's submitData call finds an adapter.
        categoriesAdminPagingAdapter = adapter
        getView()!!.findViewById<RecyclerView>(R.id.recyclerViewInTabCategories).adapter = adapter
        observeLiveData()
    }

    private fun initData() {
        viewModelCategories.loadCategoriesPaging()
    }

    private fun observeLiveData() {
        viewModelCategories.pagingCategoriesAdminLiveData.observe(viewLifecycleOwner, Observer { categoriesPaging ->
            println("OBSERVE CAT -==----=-=-> $categoriesPaging ${if (categoriesAdminPagingAdapter==null) "adapter NULL" else ""}")
            // Each new PagingData goes to the adapter under the fragment lifecycle; if the adapter
            // is still null, that page data is skipped.
            categoriesAdminPagingAdapter?.submitData(lifecycle, categoriesPaging)
        })
    }

    /**
     * Does nothing before onViewCreated; unlike showCheckboxesCategories, it leaves the header's
     * checked state as it is.
     */
    fun hideCheckboxesCategories() {
        if (categoriesAdminPagingAdapter != null) {
            categoriesAdminPagingAdapter?.changeCategoryItemsState(CheckboxesCategoryState.UNCHECKABLE)
            getView()!!.findViewById<CheckBox>(R.id.checkboxForCategories).visibility = View.GONE
            setupItemCategoriesLayoutWeight(0f, 0.15f, 0.60f, 0.25f)
        }
    }

    /**
     * Rows become CHECKABLE and the header is shown unticked; getView()!! throws if there is no
     * view yet.
     */
    fun showCheckboxesCategories() {
        categoriesAdminPagingAdapter?.changeCategoryItemsState(CheckboxesCategoryState.CHECKABLE)
        getView()!!.findViewById<CheckBox>(R.id.checkboxForCategories).apply {
            visibility = View.VISIBLE
            if (isChecked)
                isChecked = false
        }
        setupItemCategoriesLayoutWeight(0.1f, 0.117f, 0.567f, 0.217f)
    }

    /**
     * Throws if onViewCreated has not yet set the adapter.
     */
    fun checkedCategories() : Array<Boolean> {
        return categoriesAdminPagingAdapter!!.checkedCategories()
    }

    fun isAllCategoriesChecked() : Boolean {
        return categoriesAdminPagingAdapter!!.isAllCategoriesChecked()
    }

    fun isAllCategoriesUnchecked() : Boolean {
        return categoriesAdminPagingAdapter!!.isAllCategoriesUnchecked()
    }

    // Item layout weights are currently not applied.
    private fun setupItemCategoriesLayoutWeight(weightCheckbox : Float, weightIndex : Float, weightName : Float, weightCount : Float) {
    }

}
