/*
 * Extends the esafirm ImagePicker so that starting a pick opens PumpedImagePickerActivity with
 * slide-left animations. create builds a picker bound to either an activity or a fragment. Its
 * start launches the intent from getIntent, which packs the picker's config under the
 * "ImagePickerConfig" key that the activity reads back, and then applies the enter transition.
 */
package com.prinetec.mercuryscales.view.imagePicker

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import com.esafirm.imagepicker.features.ImagePicker
import com.prinetec.mercuryscales.R

abstract class PumpedImagePicker: ImagePicker() {
    companion object {
        fun create(activity: Activity): ImagePickerWithActivity {
            return ImagePickerWithActivity(activity)
        }

        fun create(fragment: Fragment): ImagePickerWithFragment {
            return ImagePickerWithFragment(fragment)
        }
    }

    class ImagePickerWithActivity(private val activity: Activity) : PumpedImagePicker() {

        init {
            init(activity)
        }

        override fun start(requestCode: Int) {
            activity.startActivityForResult(getIntent(activity), requestCode)
            overridePendingTransitionEnter(activity)
        }

        override fun start() {
            // Without an explicit request code, the result comes back under 553.
            activity.startActivityForResult(getIntent(activity), 553)
            overridePendingTransitionEnter(activity)
        }

    }

    class ImagePickerWithFragment(private val fragment: Fragment) : PumpedImagePicker() {

        init {
            // requireContext throws if the fragment is not attached when the picker is built.
            init(fragment.requireContext())
        }

        override fun start(requestCode: Int) {
            fragment.startActivityForResult(getIntent(fragment.activity), requestCode)

            // The !! throws if the fragment has no activity by the time start runs.
            overridePendingTransitionEnter(fragment.activity!!)
        }

        override fun start() {
            fragment.startActivityForResult(getIntent(fragment.activity), 553)

            overridePendingTransitionEnter(fragment.activity!!)
        }

    }

    fun overridePendingTransitionEnter(activity: Activity) {
        activity.overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit)
    }

    override fun getIntent(context: Context?): Intent {
        val config = getConfig()
        val intent = Intent(context, PumpedImagePickerActivity::class.java)
        intent.putExtra("ImagePickerConfig",config)
        return intent
    }
}
