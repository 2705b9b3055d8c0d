/*
 * Binds a list of CategoryAdminCard items to rows that show the category name, id and entry count.
 * A click on a row is passed to the IEvent listener together with the row's position.
 */
package com.prinetec.mercuryscales.view.setting.database.normal.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.setting.database.CategoryAdminCard

class AdapterCategoryTable(val context: Context) :
    RecyclerView.Adapter<AdapterCategoryTable.Holder>() {

    private var eventListener: IEvent? = null
    fun setOnClickListener(listener: IEvent) {
        eventListener = listener
    }

    var items : ArrayList<CategoryAdminCard> = ArrayList()

    /**
     * Keeps the passed list itself rather than a copy and redraws every row.
     */
    fun setArrayItems(items: ArrayList<CategoryAdminCard>) {
        this.items = items
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.card_category_in_db, parent, false)
        return Holder(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {

        holder.name.text = items[position].category_name
        holder.id.text = items[position].cat_id.toString()
        // countEntries is set as the text directly, with no formatting.
        holder.count.text = items[position].countEntries
        // The position is stored in the tag so one shared listener can tell rows apart. It is
        // rewritten on each bind because row views are recycled.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(itemClickListener)
    }

    /**
     * All rows share this listener. If no IEvent has been set, clicks are ignored.
     */
    private val itemClickListener = View.OnClickListener {
        eventListener?.onClickItem(it.tag as Int, it)
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var id: TextView = itemView.findViewById(R.id.textViewCategoryId)
        var count: TextView = itemView.findViewById(R.id.countEntries)
        var name: TextView = itemView.findViewById(R.id.textViewCategoryName)
    }

    interface IEvent {
        fun onClickItem(index: Int, view: View)
    }
}
