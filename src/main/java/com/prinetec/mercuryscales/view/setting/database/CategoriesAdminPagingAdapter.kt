/*
 * Feeds category rows from a PagingData stream into the admin table and keeps a parallel array of
 * checkbox flags indexed by adapter position. The host switches the row mode with
 * changeCategoryItemsState: CHECKABLE clears every flag and shows the checkboxes, and UNCHECKABLE
 * hides them. A tap on a row's checkbox writes into the flag array and calls onClickedOneCheckbox,
 * so the host can read checkedCategories() or the all/none helpers. A tap on the row itself
 * reports the bound position through onClickRow. The callbacks must be set before rows bind; until
 * then taps reach no one.
 */
package com.prinetec.mercuryscales.view.setting.database

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.prinetec.mercuryscales.R

import kotlinx.android.extensions.LayoutContainer

class CategoriesAdminPagingAdapter :
    PagingDataAdapter<CategoryAdminCard, CategoriesAdminPagingAdapter.ViewHolder>(COMPARATOR) {

    companion object {
        /**
         * Two rows are the same item when cat_id matches, and unchanged when every field of the
         * data class is equal, so a renamed category with the same id is redrawn in place.
         */
        private val COMPARATOR = object : DiffUtil.ItemCallback<CategoryAdminCard>() {
            override fun areItemsTheSame(
                oldItem: CategoryAdminCard,
                newItem: CategoryAdminCard
            ): Boolean =
                oldItem.cat_id == newItem.cat_id


            override fun areContentsTheSame(
                oldItem: CategoryAdminCard,
                newItem: CategoryAdminCard
            ): Boolean =
                oldItem == newItem
        }
    }

    interface CallbacksCategories {
        fun onClickedOneCheckbox()
        fun onClickRow(position: Int)
    }

    private var callbackCategories: CallbacksCategories? = null

    // Holds one flag per adapter position. checkboxes() resizes it, bindItem grows it with unchecked
    // flags for rows loaded since, and reads it by position in CHECKABLE mode.
    private var checkedCategories = arrayOf<Boolean>()
    /**
     * Returns the array itself, not a copy, so later checkbox taps show through it.
     */
    fun checkedCategories(): Array<Boolean> = checkedCategories
    private var categoryItemsState = CheckboxesCategoryState.UNCHECKABLE

    fun checkAllCategories() {
        checkboxes(true)
        notifyDataSetChanged()
    }

    fun uncheckAllCategories() {
        checkboxes(false)
        notifyDataSetChanged()
    }

    fun checkboxes(state: Boolean) {
        // Every flag is reset to state, and the array is sized to the current snapshot; flags for
        // rows loaded later are added in bindItem.
        checkedCategories = Array(fullSize()) { state }
    }

    fun fullSize(): Int {
        val count = snapshot().size
        System.out.println(">>>>C<: get full size: $count")
        return count
    }

    /**
     * An empty array counts as both all checked and all unchecked, because all on an empty array
     * is true.
     */
    fun isAllCategoriesChecked(): Boolean = checkedCategories.all {
        it
    }

    fun isAllCategoriesUnchecked() : Boolean = checkedCategories.all {
        !it
    }


    /**
     * Entering CHECKABLE starts with no row checked; going back to UNCHECKABLE keeps the flags and
     * only redraws.
     */
    fun changeCategoryItemsState(state: CheckboxesCategoryState) {
        categoryItemsState = state
        if (state == CheckboxesCategoryState.CHECKABLE) {
            uncheckAllCategories()
        } else
            notifyDataSetChanged()
    }

    fun setCallbacksCategories(callbacks: CallbacksCategories) {
        this.callbackCategories = callbacks
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // A position whose item is not loaded yet comes back null and is not bound.
        if (item != null)
            holder.bindItem(position, item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.card_category_in_db, parent, false)
        )
    }

    fun getItemByPos(pos: Int): CategoryAdminCard? =
        getItem(pos)


    inner class ViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bindItem(position: Int, item: CategoryAdminCard) {
            with(containerView) {
                findViewById<TextView>(R.id.textViewCategoryId).text = item.cat_id.toString()
                findViewById<TextView>(R.id.textViewCategoryName).text = item.category_name
                findViewById<TextView>(R.id.textViewCountOfGoods).text = item.countEntries

                val checkboxCategory: CheckBox = findViewById(R.id.checkboxForCategories)
                // A position past the end grows the array to itemCount, copying the old flags and
                // adding false for the rest. Example: with 20 flags, position 25 and itemCount 40,
                // the array becomes 40 flags with 20 to 39 false.
                if (position >= checkedCategories.size) checkedCategories = Array(itemCount) { checkedCategories.getOrElse(it) { false } }
                if (categoryItemsState == CheckboxesCategoryState.CHECKABLE)
                    checkboxCategory.isChecked = checkedCategories[position]

                // The listener captures the bound position, writes that flag, and then lets the
                // host update its select-all box.
                checkboxCategory.setOnClickListener {
                    checkedCategories[position] = checkboxCategory.isChecked
                    callbackCategories?.onClickedOneCheckbox()
                }

                when (categoryItemsState) {
                    CheckboxesCategoryState.CHECKABLE -> {
                        checkboxCategory.isVisible = true
                        setupItemCategoriesLayoutWeight(
                            this,
                            0.1f, 0.117f, 0.567f, 0.217f
                        )
                    }
                    CheckboxesCategoryState.UNCHECKABLE -> {
                        checkboxCategory.isVisible = false
                        setupItemCategoriesLayoutWeight(
                            this,
                            0f, 0.15f, 0.6f, 0.25f
                        )
                    }
                }

                setOnClickListener {
                    callbackCategories?.onClickRow(position)
                }
            }

        }

        // Layout weights are currently not applied to the card.
        private fun setupItemCategoriesLayoutWeight(
            card: View,
            widthCheckboxLayoutWeight: Float,
            widthIndexLayoutWeight: Float,
            widthNameLayoutWeight: Float,
            widthCountLayoutWeight: Float
        ) {
        }
    }

}
