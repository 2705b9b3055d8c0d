// Stand-in for the esafirm image picker (not served by any registry): what to return after a pick.
package com.esafirm.imagepicker.features

/**
 * GALLERY_ONLY returns at once when an image is tapped in the gallery; the other modes are the
 * picker's own.
 */
enum class ReturnMode {
    NONE, ALL, CAMERA_ONLY, GALLERY_ONLY
}
