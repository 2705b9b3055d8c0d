/*
 * Shows a paged, image-bearing list of goods in a tab, with a header checkbox for ticking rows in
 * bulk, and reports progress and row clicks to a host. Two activity-scoped view models work
 * together: ProductViewModel supplies the paging data, and GoodsViewModel stores the last clicked
 * row and asks for delayed redraws of single rows. onViewCreated builds the adapter with a Glide
 * loader, wires the checkboxes and clicks, then starts observing. The checked-goods queries need
 * onViewCreated to have run first.
 */
package com.prinetec.mercuryscales.view.setting.database

import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel
import com.prinetec.mercuryscales.view.setting.tables.ProductViewModel

/**
 * Read into tabPosition in onCreate; newInstance sets no arguments, so the value stays 0.
 */
private const val ARG_POSITION = "position"

class TabGoodsFragment : BaseFragment() {

    companion object {
        const val TAG : String = "TabGoodsFragment"
        @JvmStatic
        fun newInstance() : TabGoodsFragment {
            return TabGoodsFragment()
        }
    }

    interface Callbacks {
        fun onShouldShowProgress()
        fun onShouldHideProgress()
        fun onClickRowGood(position: Int)
    }

    private var tabPosition = 0

    private lateinit var viewModelGoods : GoodsViewModel
    private var goodsAdminPagingAdapter : GoodsAdminPagingAdapter? = null

    private lateinit var productViewModel: ProductViewModel

    private var callbacks : Callbacks? = null

    fun setCallbacks(callbacks : Callbacks) {
        this.callbacks = callbacks
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            tabPosition = it.getInt(ARG_POSITION)
        }

        // If either lookup gets a null activity, onCreate returns before initData. If only the
        // second fails, viewModelGoods is set but productViewModel is not.
        viewModelGoods = appCompatActivity?.obtainViewModel(GoodsViewModel::class.java) ?: return
        productViewModel = appCompatActivity?.obtainViewModel(ProductViewModel::class.java) ?: return

        // Paging is started on ProductViewModel, not on GoodsViewModel.
        initData()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tab_goods, container, false)
    }

    override fun onResume() {
        super.onResume()
        println("-pic > resume TabGood")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The Glide request manager is tied to this fragment, so image loads follow its lifecycle.
        val adapter = GoodsAdminPagingAdapter(Glide.with(this))

        // Only the refresh state drives progress; an error just hides it.
        adapter.addLoadStateListener { loadState ->
            when(loadState.refresh) {
                is LoadState.Loading -> callbacks?.onShouldShowProgress()
                is LoadState.NotLoading -> callbacks?.onShouldHideProgress()
                is LoadState.Error -> {
                    callbacks?.onShouldHideProgress()
                }
            }
        }

        // The click has already toggled the box: checked ticks all goods, unchecked clears them.
        getView()!!.findViewById<CheckBox>(R.id.checkboxForGoods).setOnClickListener {
            if (getView()!!.findViewById<CheckBox>(R.id.checkboxForGoods).isChecked)
                adapter.checkAllGoods()
            else
                adapter.uncheckAllGoods()
        }

        adapter.setCallbacksGoods(object : GoodsAdminPagingAdapter.CallbacksGoods {
            override fun onClickOneCheckbox() {
                // The header turns on only when every good is ticked; setting it in code does not
                // re-fire the click listener.
                getView()!!.findViewById<CheckBox>(R.id.checkboxForGoods).isChecked = adapter.isAllGoodsChecked()
            }

            override fun onClickRow(position: Int) {
                callbacks?.onClickRowGood(position)
                // Saved on the shared GoodsViewModel after the host is told, so other code using
                // the same model can read which row was opened last.
                viewModelGoods.lastClickedAdminPosition = position
            }
        })

        goodsAdminPagingAdapter = adapter
        getView()!!.findViewById<RecyclerView>(R.id.recyclerViewInTabGoods).adapter = adapter
        // The price header is centred in code rather than in the layout.
        getView()!!.findViewById<TextView>(R.id.textViewPrice).gravity = Gravity.CENTER

        observeLiveData()
        observeCallbacks()
    }

    private fun initData() {
        productViewModel.loadGoodsPaging()
    }

    private fun observeLiveData() {
        productViewModel.pagingGoodsAdminLiveData.observe(viewLifecycleOwner, Observer { goodsPaging ->
            println("OBSERVE GOO -==----=-=-> $goodsPaging ${if (goodsAdminPagingAdapter==null) "adapter NULL" else ""}")
            goodsAdminPagingAdapter?.submitData(lifecycle, goodsPaging)
        })
    }

    private fun observeCallbacks() {
        // Assigning replaces any callbacks object set before, so only the latest created view gets
        // refresh requests.
        viewModelGoods.callbacks = object : GoodsViewModel.Callbacks {
            override fun onPendingRefreshItem(position: Int) {
                // Waits 800 ms and then redraws the row, so position 5 becomes
                // notifyItemChanged(5). The adapter is looked up when the delay ends, and a null
                // adapter skips the redraw.
                Handler().postDelayed({
                    println("onPendingRefreshItem(position=$position)")
                    goodsAdminPagingAdapter?.notifyItemChanged(position)
                }, 800L)
            }
        }
    }

    /**
     * Does nothing before onViewCreated; unlike the categories tab, hiding also clears the header
     * tick.
     */
    fun hideCheckboxesGoods() {
        if (goodsAdminPagingAdapter != null) {
            goodsAdminPagingAdapter?.changeGoodItemsState(CheckboxesGoodState.UNCHECKABLE)
            getView()!!.findViewById<CheckBox>(R.id.checkboxForGoods).apply {
                visibility = View.GONE
                if (isChecked)
                    isChecked = false
            }
            setupItemGoodsLayoutWeight(0f, 0.1f, 0.1f, 0.4f, 0.2f, 0.2f)
        }
    }

    fun showCheckboxesGoods() {
        // Rows become CHECKABLE and the header is shown unticked; getView()!! throws if there is
        // no view.
        goodsAdminPagingAdapter?.changeGoodItemsState(CheckboxesGoodState.CHECKABLE)
        getView()!!.findViewById<CheckBox>(R.id.checkboxForGoods).apply {
            visibility = View.VISIBLE
            if (isChecked)
                isChecked = false
        }
        setupItemGoodsLayoutWeight(0.1f, 0.08f, 0.1f, 0.36f, 0.2f, 0.155f)
    }

    /**
     * Throws if onViewCreated has not yet set the adapter.
     */
    fun checkedGoods() : Array<Boolean> {
        return goodsAdminPagingAdapter!!.checkedGoods()
    }

    fun isAllGoodsChecked() : Boolean {
        return goodsAdminPagingAdapter!!.isAllGoodsChecked()
    }

    fun isAllGoodsUnchecked() : Boolean {
        return goodsAdminPagingAdapter!!.isAllGoodsUnchecked()
    }

    // Item layout weights are currently not applied.
    private fun setupItemGoodsLayoutWeight(weightCheckbox : Float, weightPicture : Float, weightCode : Float, weightName : Float, weightPrice : Float, weightValidDate : Float) {
    }

}
