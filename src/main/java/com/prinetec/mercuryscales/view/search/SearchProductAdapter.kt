/*
 * Binds a list of Goods to rows that show each product's name and preview image, and reports taps
 * by position through the IAdapter callback. setList swaps in the whole list and redraws every
 * row. One shared click listener reads the position from the row view's tag, which
 * onBindViewHolder sets on every bind.
 */
package com.prinetec.mercuryscales.view.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.setImagePreview

class SearchProductAdapter(val context: Context) :
    RecyclerView.Adapter<SearchProductAdapter.Holder>() {

    var mList = ArrayList<Goods>()
    var events: IAdapter? = null

    fun setList(items: ArrayList<Goods>) {
        this.mList = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.recycler_search_goods_item, parent, false)
        return Holder(view)

    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = mList[position]
        holder.name.text = item.name
        setImagePreview(context, holder.image, item.pic)

        // The tag is rewritten on each bind, so a recycled row reports the position it currently
        // shows rather than an earlier one.
        holder.itemView.tag = position

        holder.itemView.setOnClickListener(buttonEvent)

    }

    override fun getItemCount(): Int {
        return mList.size
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val image: ImageView = view.findViewById(R.id.image)
    }


    /**
     * Does nothing while events is unset. The tag must be an Int because only onBindViewHolder
     * sets it.
     */
    private val buttonEvent = View.OnClickListener { v ->
        events?.onClick(v.tag as Int)
    }


    interface IAdapter {
        fun onClick(index: Int)
    }
}
