/*
 * Adapts a list of categories for a list or grid view, inflating one item_category row per entry
 * and putting the category's categoryName into its text_category label. The same list is handed to
 * ArrayAdapter and kept in items.
 */
package com.prinetec.mercuryscales.view.categories

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.category.Category

class CategoriesAdapter: ArrayAdapter<Category> {

    /**
     * Holds the list passed to the constructor, so a position from a click on the list matches an
     * index in items.
     */
    var items: ArrayList<Category>

    constructor(
        context: Context,
        items: ArrayList<Category>
    ) : super(context, android.R.layout.simple_list_item_1, items) {
        this.items = items
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as it is, and a fresh row is inflated only when none is
        // supplied; in both cases the label is set again for the row's position.
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false)
        }
        view?.findViewById<TextView>(R.id.text_category)?.text = getItem(position)?.categoryName
        return view!!
    }

    inner class ViewHolder(itemView: View) {
        val textCategory: TextView = itemView.findViewById(R.id.text_category)
    }
}
