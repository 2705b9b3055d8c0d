/*
 * Loads asset images as Bitmaps, either directly or through a Callable so the load can run on an
 * executor. If the named asset cannot be opened, the no_photo.png placeholder is decoded instead.
 */
package com.prinetec.mercuryscales.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Callable

class ImagesFunc {

    class CallableGetImage(private val ctx: Context, private val name: String): Callable<Bitmap> {
        override fun call(): Bitmap {
            return getImage(ctx, name)
        }

        private fun getImage(ctx: Context, name: String): Bitmap {
            // The placeholder stream is opened first and is replaced only when the named asset
            // opens without an IOException.
            var ims: InputStream = ctx.resources.assets.open("no_photo.png")
            try {
                ims = ctx.resources.assets.open(name)
            } catch (ex: IOException) {
            }
            return BitmapFactory.decodeStream(ims)
        }
    }

    fun getImage(ctx: Context, name: String): Bitmap {
        var ims: InputStream = ctx.resources.assets.open("no_photo.png")
        try {
            ims = ctx.resources.assets.open(name)
        } catch (ex: IOException) {
        }
        return BitmapFactory.decodeStream(ims)
    }
}
