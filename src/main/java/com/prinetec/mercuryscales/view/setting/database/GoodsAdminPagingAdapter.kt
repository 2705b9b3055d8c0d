/*
 * Shows paged goods records as rows with a photo, name, price, code, expiry date and an optional
 * checkbox, and tracks which rows are checked. PagingDataAdapter diffs pages with COMPARATOR and
 * calls bind, which fills a row and grows the checked array when rows beyond it are loaded. A
 * caller switches between checkable and plain modes with changeGoodItemsState, sets every check at
 * once with checkAllGoods or uncheckAllGoods, and reads the result through checkedGoods or the
 * all-checked tests. Row and checkbox clicks go to the CallbacksGoods given to setCallbacksGoods
 * and are dropped until one is set.
 */
package com.prinetec.mercuryscales.view.setting.database

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.Utils

import kotlinx.android.extensions.LayoutContainer

class GoodsAdminPagingAdapter(private val glider: RequestManager) :
    PagingDataAdapter<Goods, GoodsAdminPagingAdapter.ViewHolder>(COMPARATOR) {

    companion object {
        /**
         * Rows are matched by id, so an edited record keeps its row and is rebound only when
         * equals reports a change.
         */
        private val COMPARATOR = object : DiffUtil.ItemCallback<Goods>(){
            override fun areItemsTheSame(oldItem: Goods, newItem: Goods): Boolean {
                return oldItem.id == newItem.id
            }
            override fun areContentsTheSame(oldItem: Goods, newItem: Goods): Boolean =
                oldItem == newItem
        }

    }

    /**
     * Indexed by adapter position. checkboxes() replaces it, sizing it to the snapshot at that
     * moment; bind grows it with unchecked entries for rows loaded since. Bind and click read and
     * write it by position.
     */
    private var checkedGoods = emptyArray<Boolean>()

    fun checkedGoods(): Array<Boolean> {
        return checkedGoods
    }

    /**
     * Builds a fresh array of true values sized to the current snapshot, then rebinds every
     * visible row so its checkbox shows the new value.
     */
    fun checkAllGoods() {
        checkboxes(true)
        notifyDataSetChanged()
    }

    fun uncheckAllGoods() {
        checkboxes(false)
        notifyDataSetChanged()
    }

    fun updateData() {
        notifyDataSetChanged()
    }

    /**
     * Replaces the array rather than editing it, so rows loaded after this call fall outside it
     * and bind adds them unchecked.
     */
    fun checkboxes(checked: Boolean) {
        checkedGoods = Array(fullSize()) { checked }
    }

    fun fullSize(): Int {
        val size = snapshot().size
        println(">>>>G<: get full size: $size")
        return size
    }

    /**
     * An empty array returns true, so with no rows loaded this and isAllGoodsUnchecked both report
     * true.
     */
    fun isAllGoodsChecked(): Boolean {
        for (g in checkedGoods)
            if (!g) return false
        return true
    }

    fun isAllGoodsUnchecked(): Boolean {
        for (g in checkedGoods)
            if (g) return false
        return true
    }

    /**
     * Uses getItem, which also tells the paging source which position was reached and may start
     * loading a nearby page.
     */
    fun getItemByPos(position: Int): Goods? {
        return getItem(position)
    }

    private lateinit var goodItemsState: CheckboxesGoodState

    /**
     * Entering CHECKABLE clears every check and resizes the array to the snapshot; any other state
     * keeps the array and only rebinds, so the checkbox column is hidden or shown.
     */
    fun changeGoodItemsState(state: CheckboxesGoodState) {
        this.goodItemsState = state
        if (state == CheckboxesGoodState.CHECKABLE) uncheckAllGoods()
        else notifyDataSetChanged()
    }

    private var callbacksGoods: CallbacksGoods? = null

    fun setCallbacksGoods(callbacks: CallbacksGoods) {
        this.callbacksGoods = callbacks
    }

    init {
        goodItemsState = CheckboxesGoodState.UNCHECKABLE
        checkedGoods = arrayOf()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        if (item != null) {
            println("$position GOO-pic >${item.pic}<")
            holder.bindItem(position, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val containerView = LayoutInflater.from(parent.context).inflate(
            R.layout.card_good_in_db,
            parent, false
        )
        return ViewHolder(containerView)
    }

    inner class ViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Applied to every photo load: a 70 by 70 crop with a 0.2 scale thumbnail first, and no
         * disk or memory cache, so a file replaced under the same name is read again on each bind.
         */
        fun <TranscodeType> RequestBuilder<TranscodeType>.commonGlideParams(): RequestBuilder<TranscodeType> {
            return this
                .centerCrop()
                .thumbnail(0.2f)
                .override(70, 70)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .placeholder(R.drawable.no_photo)
        }

        fun bindItem(position: Int, item: Goods) {
            with(containerView) {
                val imagesPath = item.pic
                println(":>-:> bindItem id=${item.id} position=${position} >>> pic $imagesPath")
                val goodName = item.name
                //GoodImage

                if (imagesPath.isNotBlank()) {
                    glider.load(Utils.imagesPath(context) + imagesPath)
                        .commonGlideParams()
                        .transition(DrawableTransitionOptions.withCrossFade(drawableCrossFadeFactory))
                        .into(findViewById<ImageView>(R.id.imageViewPicItemList))
                } else {
                    // With no photo name, clears the view so a recycled row does not keep the
                    // previous row's image.
                    glider.clear(findViewById<ImageView>(R.id.imageViewPicItemList))
                }

                findViewById<TextView>(R.id.textViewName).text = goodName
                findViewById<TextView>(R.id.textViewPrice).apply {
                    val price = item.price.toString()
                    // A price whose text ends in a single decimal digit gets a trailing zero, so
                    // 12.5 shows as 12.50 while 12.55 is left as it is.
                    if (price.contains(Regex("\\.\\d$"))) text = "${price}0"
                    else text = price
                }
                findViewById<TextView>(R.id.textViewCode).text = item.code.toString()
                findViewById<TextView>(R.id.textViewValidDate).apply {
                    val validDate = item.validDate
                    // A validDate of -1 means no date is set, and the row shows fixed text instead
                    // of a formatted date.
                    text = if (validDate == -1L) "Не указан"
                    else Utils().formatDate(validDate)
                }

                val checkboxForGoods = findViewById<CheckBox>(R.id.checkboxForGoods)
                // When this row lies past the array, copies the array into a new one of itemCount
                // entries with the added ones false; with 20 entries, position 25 and 40 items,
                // entries 0 to 19 keep their values and 20 to 39 start unchecked.
                if (position >= checkedGoods.size) checkedGoods = Array(itemCount) { checkedGoods.getOrElse(it) { false } }
                // Only in CHECKABLE mode is the box restored from the array; in the other mode it
                // is hidden.
                if (goodItemsState == CheckboxesGoodState.CHECKABLE) checkboxForGoods.isChecked =
                    checkedGoods[position]

                // Stores the state the click has just set at the position captured at bind time,
                // then lets the callback re-read the all-checked tests.
                checkboxForGoods.setOnClickListener {
                    checkedGoods[position] = checkboxForGoods.isChecked
                    callbacksGoods?.onClickOneCheckbox()
                }

                when (goodItemsState) {
                    CheckboxesGoodState.UNCHECKABLE -> {
                        findViewById<CheckBox>(R.id.checkboxForGoods).visibility =
                            View.GONE
                        setupItemGoodsLayoutWeight(
                            containerView,
                            0F, 0.1F, 0.1F, 0.4F, 0.2F, 0.2F
                        )
                    }
                    CheckboxesGoodState.CHECKABLE -> {
                        findViewById<CheckBox>(R.id.checkboxForGoods).visibility =
                            View.VISIBLE
                        setupItemGoodsLayoutWeight(
                            containerView,
                            0.1F, 0.08F, 0.1F, 0.36f, 0.2f, 0.155f
                        )
                    }
                    else -> {

                    }
                }

                // Passes the position captured at bind time to the row callback.
                setOnClickListener {
                    callbacksGoods?.onClickRow(position)
                }

            }
        }

        private fun setupItemGoodsLayoutWeight(
            containerViewGoodsItem: View,
            weightCheckbox: Float, weightPicture: Float, weightCode: Float, weightName: Float, weightPrice: Float, weightValidDate: Float
        ) {

        }

    }


    /**
     * Cross-fade is enabled so the placeholder fades out while the photo fades in, rather than the
     * photo being drawn over it.
     */
    private val drawableCrossFadeFactory: DrawableCrossFadeFactory =
        DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()

    /**
     * Notified after any checkbox click and when a row is tapped, with that row's adapter
     * position.
     */
    interface CallbacksGoods {
        fun onClickOneCheckbox()

        fun onClickRow(position: Int)
    }
}
