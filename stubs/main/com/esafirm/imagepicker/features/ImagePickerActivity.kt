// Stand-in for the esafirm image picker (not served by any registry): the base of the picker screen.
package com.esafirm.imagepicker.features

import androidx.appcompat.app.AppCompatActivity

/**
 * Screen that holds an ImagePickerFragment; the fragment sets the result and finishes it.
 */
open class ImagePickerActivity : AppCompatActivity()
