/*
 * Lists the photo files found in one directory as cards and keeps a frame around the one the user
 * picked. The file names are read when the adapter is built and again by updateDirPhotos; each
 * name is appended directly to imagesPath, so that path must end with a separator. One selected
 * position and card are shared across binds: moveFrame moves the frame between cards, and each
 * bind clears a card's frame and restores it only at the selected position. Every tap reports the
 * photo's file name to the ClickListener.
 */
package com.prinetec.mercuryscales.view.setting.database

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.ImageViewItem

import java.io.File

class GoodsGalleryAdapter(
    var context: Context,
    var clickListener: ClickListener,
    var imagesPath: String
) : RecyclerView.Adapter<GoodsGalleryAdapter.ItemHolder>() {

    companion object {
        const val TAG = "GoodsGalleryAdapter"
    }

    /**
     * Holds bare file names in whatever order File.list returns them; it stays empty when the
     * directory cannot be listed.
     */
    private var photoNameList = emptyArray<String>()

    /**
     * A value of -1 means no photo is selected; the card is kept so that its frame can be removed
     * when another photo is picked.
     */
    private var previousSelectedPosition = -1
    private var previousSelectedCard: CardView? = null

    init {
        photoNameList = emptyArray()
        previousSelectedPosition = -1
        File(imagesPath).list()?.let {
            photoNameList = it
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_list_photo, parent, false)
        return ItemHolder(itemView)
    }

    override fun onBindViewHolder(holder: ItemHolder, currentPos: Int) {
        // A name whose file has been deleted since the list was read falls back to the no-photo
        // drawable.
        var imageFile = File(imagesPath + photoNameList[currentPos])

        if (imageFile.exists()) {
            val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
            holder.imageViewItem.setImageBitmap(bitmap)
            Log.e(TAG, "imageFile added to list SUCCESSFULLY")
        } else {
            holder.imageViewItem.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.no_photo
                )
            )
            Log.e(TAG, "imageFile $imageFile IS NOT EXISTS ..............")
        }

        holder.cardViewPhoto.apply {
            // Cleared on every bind so a recycled card does not keep another photo's selection
            // frame; the selected photo's card gets the frame back.
            background = null
            if (previousSelectedPosition == currentPos) moveFrame(this, currentPos)
            setOnClickListener { view ->
                view as CardView
                // A tap on the photo that is already selected leaves the frame alone but still
                // reports the name.
                if (previousSelectedPosition != currentPos) {
                    moveFrame(view, currentPos)
                }
                clickListener.onPhotoClick(photoNameList[currentPos])
            }
        }

    }

    /**
     * Only one card holds the frame: the previous card loses it before the new one gets it, and
     * then both fields are updated.
     */
    private fun moveFrame(currentSelectedCard: CardView, currentPos: Int) {
        previousSelectedCard?.background = null
        currentSelectedCard.background =
            ContextCompat.getDrawable(context, R.drawable.border_photo_item_selected)
        previousSelectedCard = currentSelectedCard
        previousSelectedPosition = currentPos
    }

    override fun getItemCount(): Int {
        return photoNameList.size
    }

    fun updateDirPhotos() {
        // A null listing, from a missing or unreadable directory, keeps the old names and skips
        // the rebind.
        File(imagesPath).list()?.let {
            photoNameList = it
            notifyDataSetChanged()
        } ?: Log.e(TAG, "directory.list() IS NULL .................")
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var imageViewItem: ImageViewItem = itemView.findViewById(R.id.imageViewEditGoodPhotoListItem)
        var cardViewPhoto: CardView = itemView.findViewById(R.id.cardViewPhoto)
    }

    // Notified with the file name of the clicked photo
    interface ClickListener {
        fun onPhotoClick(photoName: String)
    }

}
