// Stand-in for the esafirm image picker (not served by any registry): the camera-only settings.
package com.esafirm.imagepicker.features.cameraonly

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Given instead of an ImagePickerConfig when only the camera is wanted; it carries no settings.
 */
@Parcelize
class CameraOnlyConfig() : Parcelable
