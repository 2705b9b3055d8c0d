// Stand-in for the esafirm image picker (not served by any registry): one picked image.
package com.esafirm.imagepicker.model

import android.content.ContentUris
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import kotlinx.android.parcel.Parcelize
import java.io.File

/**
 * An image of the device: its MediaStore id (0 for a file MediaStore does not list), name and path.
 */
@Parcelize
class Image(val id: Long, val name: String, val path: String) : Parcelable {

    /**
     * The content uri of a MediaStore image, otherwise the file's uri; both open with a
     * ContentResolver.
     */
    val uri: Uri
        get() = if (id > 0) ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
        else Uri.fromFile(File(path))
}
