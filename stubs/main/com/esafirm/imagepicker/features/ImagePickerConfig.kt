// Stand-in for the esafirm image picker (not served by any registry): the picker's settings.
package com.esafirm.imagepicker.features

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Set by the ImagePicker builder and handed to the picker activity in its intent.
 */
@Parcelize
class ImagePickerConfig(
    var returnMode: ReturnMode = ReturnMode.NONE,
    var includeVideo: Boolean = true,
    var single: Boolean = false,
    var limit: Int = Int.MAX_VALUE,
    var showCamera: Boolean = true,
    var theme: Int = 0,
    var enableLog: Boolean = false
) : Parcelable
