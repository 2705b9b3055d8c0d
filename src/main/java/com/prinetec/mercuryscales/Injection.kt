/*
 * Top-level helpers acting as a simple service locator: the provide functions turn a Context into
 * the settings, the Room database and its DAOs, the paging repositories, the mode manager or the
 * system USB service, so callers do not build these themselves. The file also has an image loader
 * for ImageViews, a View extension that hides a view but keeps its layout space, and MD5 hex
 * hashing.
 */
package com.prinetec.mercuryscales

import android.content.Context
import android.graphics.BitmapFactory
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.prinetec.mercuryscales.data.CategoriesPagingLocalRepository
import com.prinetec.mercuryscales.data.GoodsPagingLocalRepository
import com.prinetec.mercuryscales.data.ScalesDatabase
import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.model.domain.ModeManager
import com.prinetec.mercuryscales.utils.Utils

import java.io.File
import java.math.BigInteger
import java.security.MessageDigest

fun setImagePreview(ctx: Context, view: ImageView, path: String){
    val imgFile = File(Utils.imagesPath(ctx) + path)
    // When the file is missing the view keeps whatever image it already had; only a file that
    // exists but cannot be decoded gets the no_photo drawable.
    if (imgFile.exists()) {
        val myBitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
        if (myBitmap != null) {
            view.setImageBitmap(myBitmap)
        } else {
            view.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.no_photo))
        }
    }
}

fun View.invisible() {
        this.visibility = View.INVISIBLE
}

fun provideSettings(context: Context) = Settings.getInstance(context)

fun provideDatabase(context: Context) = ScalesDatabase.getInstance(context)

fun provideCategory(context: Context) = provideDatabase(context).categoryDao()

fun provideGoods(context: Context) = provideDatabase(context).goodsDao()

fun providePreset(context: Context) = provideDatabase(context).countingPresetsDao()

fun provideUsbManager(context: Context) = context.getSystemService(Context.USB_SERVICE) as UsbManager

/**
 * The repository is cached on first use, so the DAO built here on later calls is discarded and the
 * first instance is returned.
 */
fun provideCategoriesPagingRepository(context: Context) = CategoriesPagingLocalRepository.getInstance(provideCategory(context))

fun provideGoodsPagingRepository(context: Context) = GoodsPagingLocalRepository.getInstance(provideGoods(context))

fun provideWeighingModeManager() = ModeManager.instance

fun String.md5h(): String{
    return md5(this)
}

fun md5(input:String): String {
    val md = MessageDigest.getInstance("MD5")
    // Signum 1 makes the 16-byte digest a positive number; toString(16) drops leading zeros, so a
    // digest starting with byte 0x0a would give 31 digits, and padStart restores 32. Input is
    // encoded as UTF-8.
    return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(32, '0')
}
