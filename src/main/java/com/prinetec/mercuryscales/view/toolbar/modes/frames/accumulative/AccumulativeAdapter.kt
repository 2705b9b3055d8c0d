/*
 * Binds a list of priced items to numbered rows showing title, weight in kg and cost in roubles,
 * each with a remove button. A remove click is reported through IAdapter with the position stored
 * in the button's tag.
 */
package com.prinetec.mercuryscales.view.toolbar.modes.frames.accumulative

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.toolbar.modes.PriceListItem

class AccumulativeAdapter(val context: Context, val events: IAdapter): RecyclerView.Adapter<AccumulativeAdapter.Holder>() {

    private var list: ArrayList<PriceListItem> = ArrayList()
    val backgroundColorS1: Int
    val backgroundColorS2: Int
    /**
     * One listener serves every row; the position comes from the clicked button's tag, which is
     * set during binding.
     */
    private val removeButtonEvent = View.OnClickListener { events.onClickRemoveButton(it.tag as Int) }

    init {
        backgroundColorS1 = context.getColor(R.color.fs_list_color_0)
        backgroundColorS2 = context.getColor(R.color.fs_list_color_1)
    }

    /**
     * Keeps the caller's list object and rebinds every row, which also refreshes the position
     * tags.
     */
    fun setList(items: ArrayList<PriceListItem>) {
        this.list = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.recycler_mode_frame_accumulative, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // One-based row number: position 0 shows 1 and gets the first colour, position 1 shows 2
        // and gets the second, giving alternating stripes.
        val index = position + 1
        val item = list[position]
        if (index % 2 == 0) {
            holder.itemView.setBackgroundColor(backgroundColorS2)
        } else {
            holder.itemView.setBackgroundColor(backgroundColorS1)
        }
        // Default-locale formatting may use a comma separator, so it is replaced with a dot: a
        // weight of 1.5 becomes 1.500 and a cost of 12.5 becomes 12.50.
        val weight = String.format("%.3f", item.weight).replace(",", ".")
        val cost = String.format("%.2f", item.cost).replace(",", ".")

        holder.index.text = index.toString()
        holder.text.text = "${item.title}  -  $weight кг  -  $cost руб."
        holder.close_btn.tag = position
        holder.close_btn.setOnClickListener(removeButtonEvent)
    }

    override fun getItemCount(): Int { return list.size }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val index: TextView = view.findViewById(R.id.index)
        val text: TextView = view.findViewById(R.id.text)
        val close_btn: View = view.findViewById(R.id.close_btn)
    }

    interface IAdapter {
        fun onClickRemoveButton(position: Int)
    }

}
