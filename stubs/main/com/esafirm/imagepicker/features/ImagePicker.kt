// Stand-in for the esafirm image picker (not served by any registry): the builder PumpedImagePicker extends.
package com.esafirm.imagepicker.features

import android.content.Context
import android.content.Intent
import com.esafirm.imagepicker.model.Image

/**
 * Builder of the picker's settings; a subclass starts its activity with getIntent. The picked
 * images come back in the result intent, read with getImages or getFirstImageOrNull.
 */
abstract class ImagePicker {

    private var pickerConfig = ImagePickerConfig()

    fun init(context: Context) {
        pickerConfig = ImagePickerConfig()
    }

    fun getConfig(): ImagePickerConfig = pickerConfig

    fun returnMode(returnMode: ReturnMode): ImagePicker = apply { pickerConfig.returnMode = returnMode }

    fun includeVideo(includeVideo: Boolean): ImagePicker = apply { pickerConfig.includeVideo = includeVideo }

    fun single(): ImagePicker = apply { pickerConfig.single = true }

    fun limit(count: Int): ImagePicker = apply { pickerConfig.limit = count }

    fun showCamera(show: Boolean): ImagePicker = apply { pickerConfig.showCamera = show }

    fun theme(theme: Int): ImagePicker = apply { pickerConfig.theme = theme }

    fun enableLog(isEnable: Boolean): ImagePicker = apply { pickerConfig.enableLog = isEnable }

    abstract fun getIntent(context: Context?): Intent

    abstract fun start()

    abstract fun start(requestCode: Int)

    companion object {
        /** Key of the picked images in the result intent. */
        const val EXTRA_SELECTED_IMAGES = "selectedImages"

        @JvmStatic
        fun getImages(intent: Intent?): List<Image>? =
            intent?.getParcelableArrayListExtra<Image>(EXTRA_SELECTED_IMAGES)

        @JvmStatic
        fun getFirstImageOrNull(intent: Intent?): Image? = getImages(intent)?.firstOrNull()
    }
}
