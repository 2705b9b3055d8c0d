/*
 * Supplies grid cells for Goods items from the item_goods layout and switches their look by an
 * integer mode. In mode 1 the image shows and the title sits at the bottom. In mode 2 the image is
 * hidden and the title is centred. changeMode sets the mode and redraws every cell.
 */
package com.prinetec.mercuryscales.view.goods.grid

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.ImagesFunc

class GoodsAdapter(context: Context, var items: ArrayList<Goods>, private var type: Int = 1) : ArrayAdapter<Goods>(context, android.R.layout.simple_list_item_1, items) {
    override fun getView( position: Int, view: View?, parent: ViewGroup): View {
        // A recycled view is reused when one is passed, so the layout rules below must be set each
        // time rather than assumed fresh.
        val view = view ?: LayoutInflater.from(context).inflate(R.layout.item_goods,  parent, false)

        val tvTitle = view.findViewById<TextView>(R.id.goods_name)
        val tvCode = view.findViewById<TextView>(R.id.goods_code)
        val goodsImage = view.findViewById<ImageView>(R.id.goods_image)
        goodsImage.visibility = if (type == 2) View.GONE else View.VISIBLE

        tvTitle?.text = getItem(position)?.name
        tvCode?.text = getItem(position)?.code.toString()
        val params: RelativeLayout.LayoutParams = tvTitle.layoutParams as RelativeLayout.LayoutParams

        // A type other than 1 or 2 keeps whatever title rule a recycled view already had.
        when (type) {
            1 -> {

                params.removeRule(RelativeLayout.CENTER_IN_PARENT)
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            2 -> {
                params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
        }

        tvTitle.layoutParams = params

        val item = getItem(position)
        val imageName = item?.pic.toString()
        val imagesFunc = ImagesFunc()
        // The image is loaded even in mode 2, where its view is gone. Glide fits it to a 150 by
        // 150 pixel target, center-cropped, and shows a half-size thumbnail first.
        Glide.with(context)
            .load(imagesFunc.getImage(context, imageName))
            .thumbnail(0.5f)
            .centerCrop()
            .apply(RequestOptions().override(150, 150))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(goodsImage)
        return view
    }

    fun changeMode(mode: Int) {
        type = mode
        // Makes the list call getView again for the visible cells so the new mode takes effect.
        notifyDataSetChanged()
    }
}
