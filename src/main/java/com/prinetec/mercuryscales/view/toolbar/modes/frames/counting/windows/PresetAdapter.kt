/*
 * RecyclerView adapter that lists CountingPreset names with a 1-based number and alternating row
 * colours. Each row's adapter position is stored in the tags of the row and its close button when
 * the row is bound. Two shared listeners read that tag back and forward taps to IAdapter as an
 * index into mList. setList swaps in a new list and redraws every row.
 */
package com.prinetec.mercuryscales.view.toolbar.modes.frames.counting.windows

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.other.CountingPreset

import java.util.ArrayList

class PresetAdapter(val context: Context, val events: IAdapter) : RecyclerView.Adapter<PresetAdapter.Holder>() {

    // Constants
    val backgroundColorS1 = context.getColor(R.color.fs_list_color_0)
    /**
     * These two colours alternate by row number to give striped rows.
     */
    val backgroundColorS2 = context.getColor(R.color.fs_list_color_1)

    // Variables
    var mList = ArrayList<CountingPreset>()

    // Listeners
    private val removeButtonEvent = View.OnClickListener { onRemoveButtonClicked(it) }
    /**
     * One listener instance serves every row, because the row is identified by the view tag and
     * not by the listener.
     */
    private val buttonEvent = View.OnClickListener { onButtonClicked(it) }

    private fun onRemoveButtonClicked(view: View) {
        events.onClickRemoveButton(view.tag as Int)
    }

    private fun onButtonClicked(view: View) {
        events.onClick(view.tag as Int)
    }

    /**
     * Keeps the given list itself as mList and refreshes all rows, since no finer change
     * information is available.
     */
    fun setList(items: ArrayList<CountingPreset>) {
        this.mList = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.recycler_mode_frame_accumulative, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val ord = position + 1
        val item = mList[position]

        // Parity uses the 1-based number: position 0 gives ord 1, which is odd, so it gets S1;
        // position 1 gives ord 2, which gets S2.
        if ((ord % 2 == 0)) {
            holder.itemView.setBackgroundColor(backgroundColorS2)
        } else {
            holder.itemView.setBackgroundColor(backgroundColorS1)
        }

        holder.index.text = ord.toString()
        holder.text.text = item.name

        // Tags are reset on every bind because holders are recycled, so a tag always matches the
        // position the row was last bound to.
        holder.close_btn.tag = position
        holder.close_btn.setOnClickListener(removeButtonEvent)

        holder.itemView.tag = position
        holder.itemView.setOnClickListener(buttonEvent)
    }

    override fun getItemCount(): Int = mList.size

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val index: TextView = view.findViewById(R.id.index)
        val text: TextView = view.findViewById(R.id.text)
        val close_btn: View = view.findViewById(R.id.close_btn)
    }

    /**
     * Both callbacks receive a position into mList as it stood when the row was bound.
     */
    interface IAdapter {
        fun onClickRemoveButton(index: Int)
        fun onClick(index: Int)
    }
}
