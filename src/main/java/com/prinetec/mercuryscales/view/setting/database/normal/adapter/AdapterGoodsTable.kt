/*
 * Binds a list of Goods to rows that show name, code, price, expiry date and photo, with a click
 * on a row passed to the IEvent listener by position. The date and price are formatted here. The
 * photo is read from the images folder on each bind, and no_photo is shown whenever it cannot be
 * loaded.
 */
package com.prinetec.mercuryscales.view.setting.database.normal.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.Utils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class AdapterGoodsTable(val context: Context) :
    RecyclerView.Adapter<AdapterGoodsTable.Holder>() {
    private var eventListener: IEvent? = null

    fun setOnClickListener(listener: IEvent) {
        eventListener = listener
    }

    var items: ArrayList<Goods> = ArrayList()
    /**
     * Day.month.two-digit-year pattern, used only for the expiry date column.
     */
    var df2 = SimpleDateFormat("dd.MM.yy", Locale.getDefault())

    /**
     * Keeps the passed list itself rather than a copy and redraws every row.
     */
    fun setArrayItems(items: ArrayList<Goods>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.card_good_in_db, parent, false)
        return Holder(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {

        val goods = items[position]

        holder.name.text = goods.name
        holder.code.text = goods.code.toString()

        // Locale.US keeps a dot as the decimal separator whatever the device language, so 12.5
        // shows as "12.50".
        holder.price.text = String.format(Locale.US, "%.2f", goods.price)

        // validDate is stored in seconds
        if (goods.validDate <= 0)
            // A zero or negative validDate means no expiry date, so a dash is shown.
            holder.date.text = "-"
        else
            holder.date.text = df2.format(goods.validDate * 1000)

        // pic is appended to the images path as is. A missing file, or one that fails to decode,
        // shows no_photo, so a recycled row does not keep another good's photo.
        val imgFile = File(Utils.imagesPath(context) + goods.pic)
        if (imgFile.exists()) {
            // decodeFile returns null when the file exists but is not a readable image, which is
            // handled below.
            val myBitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
            if (myBitmap == null)
                holder.image.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.no_photo
                    )
                )
            else holder.image.setImageBitmap(myBitmap)
        } else holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_photo))
        // The position is stored in the tag for the shared click listener. It is refreshed on each
        // bind because row views are recycled.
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
        var name: TextView = itemView.findViewById(R.id.textViewName)
        var date: TextView = itemView.findViewById(R.id.date)
        var price: TextView = itemView.findViewById(R.id.price)
        var code: TextView = itemView.findViewById(R.id.textViewCode)
        val image: ImageView = itemView.findViewById(R.id.imageView)

    }

    interface IEvent {
        fun onClickItem(index: Int, view: View)
    }
}
