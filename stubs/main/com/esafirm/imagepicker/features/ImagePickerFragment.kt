// Stand-in for the esafirm image picker (not served by any registry): the gallery that lists the device's images.
package com.esafirm.imagepicker.features

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.cameraonly.CameraOnlyConfig
import com.esafirm.imagepicker.model.Image

/**
 * Grid of the device's images (MediaStore, plus picture files it has not indexed); the tapped one
 * is returned to the activity's caller. The app picks a single image, so a tap ends the pick.
 */
class ImagePickerFragment : Fragment() {

    companion object {
        private const val TAG = "ImagePickerFragment"
        private const val ARG_CONFIG = "ImagePickerConfig"
        private const val ARG_CAMERA_ONLY_CONFIG = "CameraOnlyConfig"
        private const val REQUEST_READ_IMAGES = 23
        private const val COLUMNS = 4
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")

        @JvmStatic
        fun newInstance(config: ImagePickerConfig?, cameraOnlyConfig: CameraOnlyConfig?): ImagePickerFragment =
            ImagePickerFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CONFIG, config)
                    // This stub stores cameraOnlyConfig but never reads it and always shows the
                    // gallery, unlike the library, which opens the camera when a camera-only
                    // config is given.
                    putParcelable(ARG_CAMERA_ONLY_CONFIG, cameraOnlyConfig)
                }
            }
    }

    private val images = mutableListOf<Image>()
    private val adapter = ImagesAdapter()
    private val config: ImagePickerConfig?
        get() = arguments?.getParcelable(ARG_CONFIG)

    private val readPermission: String
        get() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(requireContext()).apply {
            layoutManager = GridLayoutManager(context, COLUMNS)
            adapter = this@ImagePickerFragment.adapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (ContextCompat.checkSelfPermission(requireContext(), readPermission) == PackageManager.PERMISSION_GRANTED) {
            showImages()
        } else {
            requestPermissions(arrayOf(readPermission), REQUEST_READ_IMAGES)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Without the permission only the picture files the app can read are listed.
        if (requestCode == REQUEST_READ_IMAGES) showImages()
    }

    private fun showImages() {
        images.clear()
        images.addAll(loadImages())
        adapter.notifyDataSetChanged()
        if (config?.enableLog == true) Log.d(TAG, "${images.size} images found")
    }

    private fun loadImages(): List<Image> {
        val found = mutableListOf<Image>()
        try {
            requireContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA),
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC"
            )?.use { c ->
                while (c.moveToNext()) found.add(Image(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: ""))
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "No access to the device's images", e)
        }
        val known = found.map { it.path }.toSet()
        for (dir in listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM)) {
            Environment.getExternalStoragePublicDirectory(dir).walkTopDown()
                .filter { it.isFile && it.extension.lowercase() in IMAGE_EXTENSIONS && it.absolutePath !in known }
                .forEach { found.add(Image(0, it.name, it.absolutePath)) }
        }
        return found
    }

    private fun onImageClick(image: Image) {
        requireActivity().apply {
            // Any tap returns at once, whatever the config's returnMode, single or limit say,
            // unlike the library, which returns on tap only in its returning modes and otherwise
            // lets the user select several images before confirming.
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(ImagePicker.EXTRA_SELECTED_IMAGES, arrayListOf(image)))
            finish()
        }
    }

    private inner class ImagesAdapter : RecyclerView.Adapter<ImagesAdapter.Holder>() {

        inner class Holder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val side = parent.resources.displayMetrics.widthPixels / COLUMNS
            return Holder(ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side)
                scaleType = ImageView.ScaleType.CENTER_CROP
            })
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val image = images[position]
            Glide.with(this@ImagePickerFragment).load(image.uri).centerCrop().into(holder.imageView)
            holder.imageView.contentDescription = image.name
            holder.imageView.setOnClickListener { onImageClick(image) }
        }

        override fun getItemCount(): Int = images.size
    }
}
