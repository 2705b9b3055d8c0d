/*
 * Shows a grid of goods fed by a shared GoodsViewModel and hands the chosen item back to the host
 * activity. onAttach requires the host to implement Callbacks. onActivityCreated fetches the view
 * model. Once the view is laid out, it builds the RecyclerView and starts observing the goods
 * LiveData, and each change replaces the adapter list. A tap passes the item to the host through
 * checkItem and returns to the categories screen, as the back button also does. onDetach clears
 * the view model's goods.
 */
package com.prinetec.mercuryscales.view.goods.grid

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prinetec.mercuryscales.Contract
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.dpi
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.MainActivity
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.goods.grid.recycler.RecyclerGoodsAdapter

class GoodsFragment : BaseFragment() {

    companion object {
        const val TAG = "GoodsFragment"

        fun newInstance() = GoodsFragment()
    }

    private var callbacks: Callbacks? = null

    private lateinit var vmGoods: GoodsViewModel
    private var goodsAdapter: RecyclerGoodsAdapter? = null
    private var fragmentWidth = 600

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_goods, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If no activity is available, this returns here, so neither the grid setup nor the back
        // button listener is wired.
        vmGoods = appCompatActivity?.let { it.obtainViewModel(GoodsViewModel::class.java) } ?: return

        // Posting defers setup until after layout, so requireView().width in initUI is the
        // measured width rather than 0.
        view?.post {
            initUI()
            observeLiveData()
        }

        requireView().findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            (activity as MainActivity).gotoScreen(Contract.SCREEN_CATEGORIES)
        }

    }

    private fun initUI() {
        val ctx = requireContext()
        goodsAdapter = RecyclerGoodsAdapter(ctx)
        requireView().findViewById<RecyclerView>(R.id.recyclerGrid).adapter = goodsAdapter
        val w: Int = requireView().width
        // There are always at least two columns. For example, width 900 with 200.dpi(ctx)
        // returning 300 gives 3.
        val cols: Int = Math.max(w / 200.dpi(ctx), 2)
        val gm = GridLayoutManager(ctx, cols)
        requireView().findViewById<RecyclerView>(R.id.recyclerGrid).layoutManager = gm
        // The pool may keep up to 30 spare views of view type 0, so scrolling a wide grid rebinds
        // cells instead of inflating new ones.
        requireView().findViewById<RecyclerView>(R.id.recyclerGrid).recycledViewPool.setMaxRecycledViews(0, 30)

        goodsAdapter?.setOnClickListener(object : RecyclerGoodsAdapter.GoodsGridEvents {
            override fun onClickItem(index: Int, v: View) {
                // Clicks do nothing until onAttach has stored a host.
                if (callbacks != null) {
                    val item = goodsAdapter?.items?.get(index)!!
                    checkItem(item)
                    (requireActivity() as MainActivity).gotoScreen(Contract.SCREEN_CATEGORIES)
                }
            }
        })
    }

    override fun onFragmentActivate() {
        // The grid is emptied each time the fragment becomes active. Only the LiveData observer
        // fills it again.
        goodsAdapter?.setArrayItems(ArrayList())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast fails for a host that does not implement Callbacks. The rethrown exception
            // names that host, so the problem surfaces at attach time.
            callbacks = context as Callbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implements ${Callbacks::class.java.name}")
        }
    }

    private fun observeLiveData() {
        // The observer is bound to the view lifecycle, so updates stop when the view is destroyed.
        // Each emission replaces the whole adapter list.
        vmGoods.goodsLiveData.observe(viewLifecycleOwner, Observer {
            goodsAdapter?.setArrayItems(it as ArrayList<Goods>)
        })
    }

    override fun onDetach() {
        // The shared view model's goods are cleared before detaching, so the list does not outlive
        // this screen.
        vmGoods.clearGoods()
        super.onDetach()
        println("SS:onDetach")
    }

    fun checkItem(item: Goods) {
        callbacks?.checkItem(item)
    }

    /**
     * The host activity must fulfil this contract. Only checkItem is called from this fragment.
     */
    interface Callbacks {
        fun checkItem(item: Goods)
        fun isDialogShowing(): Boolean
    }


}
