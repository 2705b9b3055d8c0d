/*
 * Panel for the accumulative mode. Its view is inflated once at construction, and inject and
 * remove move it in and out of the parent container. The first inject looks up the child views and
 * attaches a list adapter, which forwards remove clicks to the IListEvents listener if one is set.
 * updateTable refreshes the list and the total, and setProduct switches between a product card and
 * an info block.
 */
package com.prinetec.mercuryscales.view.toolbar.modes.frames.accumulative

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.setImagePreview
import com.prinetec.mercuryscales.view.toolbar.modes.PriceListItem
import com.prinetec.mercuryscales.view.toolbar.modes.frames.ModeFrame

class AccumulativeFrame(val ctx: Context): ModeFrame {

    private var events: IListEvents? = null

    private var parent: ViewGroup? = null

    /**
     * Inflated with no root; the same view instance is reused across every inject and remove.
     */
    private var content: View = LayoutInflater.from(ctx).inflate(R.layout.mode_frame_accumulative, null)

    var productLayout: View? = null
    var infoLayout: View? = null
    var result: TextView? = null
    var productName: TextView? = null
    var productInfo: TextView? = null
    var productImage: ImageView? = null

    var adapter: AccumulativeAdapter? = null

    private var isInit = false

    override fun setParent(view: ViewGroup) {
        parent = view
    }

    fun setEvents(events: IListEvents) {
        this.events = events
    }

    override fun inject() {
        // Setup runs lazily on the first attach; if setParent was not called beforehand, the view
        // is not added.
        if (!isInit) init()
        parent?.addView(content)
    }

    override fun remove() {
        parent?.removeView(content)
    }

    override fun init() {
        productLayout = content.findViewById(R.id.productLayer)
        infoLayout = content.findViewById(R.id.infoLayout)
        result = content.findViewById(R.id.result)
        productName = content.findViewById(R.id.productName)
        productInfo = content.findViewById(R.id.productInfo)
        productImage = content.findViewById(R.id.productImage)

        adapter = AccumulativeAdapter(ctx, object : AccumulativeAdapter.IAdapter {
            override fun onClickRemoveButton(position: Int) {
                // events is read at click time, so setEvents can be called before or after init.
                events?.onRemoveItem(position)
            }
        })
        content.findViewById<RecyclerView>(R.id.productList).also {
            it.layoutManager = LinearLayoutManager(ctx)
            it.adapter = adapter
        }

        isInit = true
    }

    fun updateTable(items: ArrayList<PriceListItem>, cost: Double) {
        adapter?.setList(items)
        result?.let {
            // The total is formatted with two decimals and a dot: a cost of 123.4 shows as 123.40
            // between the two string resources.
            val text = ctx.getString(R.string.itogo_l) + String.format("%.2f", cost).replace(",", ".") + ctx.getString(R.string.rub)
            it.text = text
        }
    }

    fun setProduct(product: Goods?) {
        // A non-null product shows the product card, and null shows the info block instead.
        // productImage is forced non-null, so init must have run first.
        product?.let {
            productLayout?.visibility = View.VISIBLE
            infoLayout?.visibility = View.GONE
            productName?.text = product.name
            productInfo?.text = ctx.getString(R.string.price) + " ${product.price} " + ctx.getString(R.string.rub_kg)
            setImagePreview(ctx, productImage!!, product.pic)
        } ?: run {
            productLayout?.visibility = View.GONE
            infoLayout?.visibility = View.VISIBLE
        }
    }

    interface IListEvents {
        fun onRemoveItem(position: Int)
    }
}
