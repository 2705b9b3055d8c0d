/*
 * Shows a grid of goods, binding each item's name, code and picture into an item_goods view and
 * passing taps on to one shared listener. Pictures are read from files under
 * Utils.imagesPath(context). The no_photo drawable is shown when the file is missing or cannot be
 * decoded. Each bound container keeps its position in its tag, and a single click listener reads
 * that tag back and hands it to the companion-held eventListener, so setOnClickListener must run
 * before the first tap.
 */
package com.prinetec.mercuryscales.view.goods.grid.recycler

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

class RecyclerGoodsAdapter(val context: Context) : RecyclerView.Adapter<RecyclerGoodsAdapter.GoodsItemHolder>() {
    var items : ArrayList<Goods> = ArrayList()

    public companion object{
        // This lives in the companion, so one listener serves every adapter instance and the last
        // one set replaces the others. Because it is lateinit, a tap before any listener is set
        // throws.
        lateinit var eventListener : GoodsGridEvents
    }
    interface GoodsGridEvents{
        fun onClickItem(index: Int,view : View)
    }

    public fun setOnClickListener(listener: GoodsGridEvents){
        eventListener = listener
    }

    fun setArrayItems(newItems : ArrayList<Goods>){
        // The list is taken by reference, not copied, and the whole grid is redrawn.
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): GoodsItemHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_goods, parent, false)
        return GoodsItemHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: GoodsItemHolder, position: Int) {
        holder.goods_name.text = items[position].name
        holder.goods_code.text = items[position].code.toString()
        // The path is built by plain string concatenation, with no separator added between the
        // folder and the pic name.
        val imgFile = File(Utils.imagesPath(context)+items[position].pic)
        if (imgFile.exists()) {
            val imgBit = BitmapFactory.decodeFile(imgFile.absolutePath)
            // decodeFile returns null for data it cannot decode, and that case gets the same
            // placeholder as a missing file.
            if(imgBit == null){
                holder.goods_image.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.no_photo))
            }else{
                holder.goods_image.setImageBitmap(imgBit)
            }
        } else {
            holder.goods_image.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.no_photo))
        }
        // This stores the position as of this bind. The shared listener casts it back to Int.
        holder.container.tag = position
        holder.container.setOnClickListener(itemClickListener)
    }

    // The clicked item's position is kept in the view tag
    private val itemClickListener = View.OnClickListener { view ->
        eventListener.onClickItem(view.tag as Int,view)
    }

    inner class GoodsItemHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        var goods_name = itemView.findViewById<View>(R.id.goods_name) as TextView
        var goods_code = itemView.findViewById<View>(R.id.goods_code) as TextView
        var goods_image = itemView.findViewById<View>(R.id.goods_image) as ImageView
        var container = itemView.findViewById<View>(R.id.container) as ViewGroup
    }
}
