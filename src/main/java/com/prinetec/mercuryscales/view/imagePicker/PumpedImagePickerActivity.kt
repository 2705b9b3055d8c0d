/*
 * Hosts the library's ImagePickerFragment inside a custom layout with its own back button,
 * full-screen immersive mode and slide animations. onCreate reads the ImagePickerConfig and an
 * optional CameraOnlyConfig from the extras. It sets the theme and layout only when no camera-only
 * config is given. It then either reuses the fragment restored after recreation or creates and
 * places a new one. The result starts as cancelled, so leaving without a pick reports that, and
 * the system bars are hidden again on every resume.
 */
package com.prinetec.mercuryscales.view.imagePicker

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageButton

import com.esafirm.imagepicker.features.ImagePickerActivity
import com.esafirm.imagepicker.features.ImagePickerConfig
import com.esafirm.imagepicker.features.ImagePickerFragment
import com.esafirm.imagepicker.features.cameraonly.CameraOnlyConfig
import com.prinetec.mercuryscales.R

class PumpedImagePickerActivity : ImagePickerActivity() {

    private var config: ImagePickerConfig? = null
    private var imagePickerFragment: ImagePickerFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This default means finishing or backing out before anything sets a different result
        // reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED)

        if (intent != null && intent.extras != null) {
            config = intent.extras!!.getParcelable("ImagePickerConfig")
            val cameraOnlyConfig = intent.extras!!.getParcelable<CameraOnlyConfig>(
                "CameraOnlyConfig")

            if (cameraOnlyConfig == null) {
                // The config must be present here, because the !! throws if the extras lack it.
                setTheme(config!!.theme)
                setContentView(R.layout.ef_activity_image_picker_pumped)
            }

            // After recreation the fragment manager has already put the fragment back into the
            // placeholder. Looking it up avoids adding a second one.
            imagePickerFragment = if (savedInstanceState != null) {
                supportFragmentManager.findFragmentById(R.id.ef_imagepicker_fragment_placeholder) as ImagePickerFragment?
            } else {
                val fragment = ImagePickerFragment.newInstance(config, cameraOnlyConfig)
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.ef_imagepicker_fragment_placeholder, fragment)
                    .commit()
                fragment
            }

            val buttonBack = findViewById<ImageButton>(R.id.buttonBackInDBChoosePhoto)
            buttonBack.setOnClickListener {
                onBackPressed()
                // The slide-right pair runs after onBackPressed, reversing the slide-left entry
                // that PumpedImagePicker plays.
                overridePendingTransitionExit()
            }

        } else {
            Log.e("pumpedIpLogger", "This should not happen. Please open an issue!")
            // Without extras there is no config to build the picker from, so the activity closes
            // at once.
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The hiding is reapplied each time the activity comes back to the foreground, not only
        // once at creation.
        hideSystemUI(this)
    }

    private fun hideSystemUI(activity: Activity) {
        val window: Window = activity.window
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    .or(View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                    .or(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
                    .or(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                    // Hide the nav bar and status bar
                    .or(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                    .or(View.SYSTEM_UI_FLAG_FULLSCREEN)
                    .or(View.SYSTEM_UI_FLAG_LOW_PROFILE))
    }

    private fun overridePendingTransitionExit() {
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_right_exit)
    }
}
