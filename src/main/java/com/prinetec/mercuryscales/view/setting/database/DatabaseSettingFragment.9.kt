package com.prinetec.mercuryscales.view.setting.database

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.esafirm.imagepicker.features.ImagePicker
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.utils.applyStyle
import com.prinetec.mercuryscales.view.CustomTextInputEditText
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel

class DatabaseSettingFragment: BaseFragment(),
    GoodsGalleryAdapter.ClickListener,
    TabCategoriesFragment.Callbacks,
    TabGoodsFragment.Callbacks {

    interface Callbacks {
        fun onShowProgress()
        fun onHideProgress()
        fun ensureDialogsWillBeDismissed()
    }

    private var stateWindow: WindowState = WindowState.DEFAULT

    private lateinit var viewModelGoods: GoodsViewModel

    private lateinit var imm: InputMethodManager
    /**
     * fillEditGoodFields takes the spinner position from the iteration order of the values, which
     * for mutableMapOf is insertion order, so entries must be added in the same order as the
     * adapter's items.
     */
    private var mapIdCategories = mutableMapOf<Int, Long>()
    private lateinit var spinnerAdapter: ArrayAdapter<String>

    private var dialog: AlertDialog? = null
    private fun showMessageConfirmDoNotSave() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("Подтверждение")
        builder.setMessage("Cохранить изменения?")

        //полижительный ответ
        builder.setPositiveButton("Да") { dialog, which ->
            Log.e("DatabaseSettingFragment", "SAVE selected")
            when(stateWindow) {
                WindowState.CATEGORY_CREATE, WindowState.CATEGORY_UPDATE ->  {
                    // Saving a category leaves the window and FAB state as they are, unlike the
                    // goods branch below, which returns to DEFAULT and ADD only when validation
                    // passes.
                    if (validateAndSentToSaveCurrentEnteredCategory()) {
                        Log.e("DatabaseSettingFragment", "ОК -> и проверяем, повторяется ли имя категории... (dialog)")
                    }
                }
                WindowState.GOOD_CREATE, WindowState.GOOD_UPDATE -> {
                    if (validateAndSentToSaveCurrentEnteredGood()) {
                        changeWindowState(WindowState.DEFAULT)
                        changeFabState(FabState.ADD)
                    }
                }
                else -> throw IllegalStateException("Illegal state EntityEditingState.$stateWindow when trying to save entity in database // alert")
            }
            dialog.dismiss();
        }
        //нейтральный ответ
        builder.setNegativeButton("Вернуться") { dialog, which ->
            //ничего не делаем
            dialog.dismiss();
        }
        //отрицательный ответ
        builder.setNeutralButton("Нет") { dialog, which ->
            //уходим с окна редактирования
            changeWindowState(WindowState.DEFAULT)
            changeFabState(FabState.ADD)
            dialog.dismiss();
        }

        dialog = builder.create()
        // AlertDialog creates its buttons only when shown, so getButton would return null before
        // show() and the styling would be skipped.
        dialog?.show()
        dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.let { button ->
            button.applyStyle(requireContext())
        }
        dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.let { button ->
            button.applyStyle(requireContext())
        }
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.let { button ->
            button.applyStyle(requireContext())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        System.out.println("** pic ========================================== 1 ====::-start")
        // A cancelled or failed pick returns early, so super.onActivityResult is not called for
        // it.
        if (resultCode != Activity.RESULT_OK) return

        System.out.println("** pic ========================================== 2 ====")
        if (data != null) {
            System.out.println("** pic ========================================== 3 ====")
            val image = ImagePicker.getFirstImageOrNull(data);

            System.out.println("** pic ========================================== 4 ====")
            if (image != null) {
                System.out.println("** pic ========================================== 5 ====")
                // The picked URI is shown as a preview first; the file path is stored separately
                // below.
                viewModelGoods.pickerPicUri = Uri.parse(image.uri.toString())
                val valPic = viewModelGoods.pickerPicUri
                if (valPic != null) {
                    val imgView = requireView().findViewById<ImageView>(R.id.imageViewEditGoodAddPhoto)
                    fillGoodPhoto(imgView, valPic)
                }
                System.out.println("** pic ========================================== 6 ====")
                viewModelGoods.selectedBitmapPath = image.path
                System.out.println("** pic ========================================== 7 ==== selectedBitmapPath: ${viewModelGoods.selectedBitmapPath}")
            }
        }
        System.out.println("** pic ========================================== 8 ====::-end")
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Throws(Exception::class)
    private fun getDecodedBitmap(bitmapPath: String): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        val bitmap = BitmapFactory.decodeFile(bitmapPath, options)
        return bitmap
    }



    private fun showHintShouldBeTextCategory() {
        val editTextEditCategoryName = requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditCategoryName)
        editTextEditCategoryName.setHint("Введите текст")
    }

    private fun hideHintShouldBeTextCategory() {
        val editTextEditCategoryName = requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditCategoryName)
        editTextEditCategoryName.setHint("")
    }

    private fun showKeyboardOnEditText(editText: EditText) {
        if (editText.requestFocus()) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
        // The cursor is moved to the end even when focus was not granted and the keyboard was not
        // shown.
        editText.setSelection(editText.getText().length)
    }

    private fun hideKeyboard() {
        val v = view
        if (v != null) {
            // Posting the call defers hiding the keyboard until after the view's pending work on
            // the UI thread.
            v.post { imm.hideSoftInputFromWindow(v.windowToken, 0) }
        }
    }

    private fun clearEditCategoryFields() {
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditCategoryName).setText("")
    }

    private fun fillEditCategoryFields(c: Category) {
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditCategoryName).apply {
            setText(c.categoryName)
            cursorToEndOfField(this)
        }
    }

    private fun clearEditGoodFields() {
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodName).apply {
            setText("")
            setHint("")
        }
        // Resets the category to the first spinner entry.
        requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory).setSelection(0)
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodPrice).setText("")
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode).setText("")
        System.out.println("::> ::>> suggest 3")
        // The code is suggested after the field is cleared, and before the auto-code checkbox is
        // set to checked below.
        suggestCodeToUser()
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodMadeDate).apply {
            setText("")
            setHintTextColor(this.resources.getColor(R.color.color_GREY))
            setHint("ДД.ММ.ГГГГ")
        }
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodValidDate).apply {
            setText("")
            setHintTextColor(this.resources.getColor(R.color.color_GREY))
            setHint("ДД.ММ.ГГГГ")
        }
        clearGoodPhoto(requireView().findViewById<ImageView>(R.id.imageViewEditGoodAddPhoto))
        requireView().findViewById<CheckBox>(R.id.checkBoxEditGoodCodeAuto).setChecked(true)
        requireView().findViewById<CheckBox>(R.id.checkBoxEditGoodValidDateAuto).setChecked(false)
    }

    private fun fillEditGoodFields(g: Goods) {
        println("** pic >>>${g.pic}<<<")
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodName).apply {
            setText(g.name)
        }
        // If the good's category is not found, position 0 is used. If several entries match, the
        // last match wins because the loop never stops early.
        var pos = 0
        mapIdCategories.values.forEachIndexed { index, element ->
            if (element == g.idCategory) {
                pos = index
            }
        }
        requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory).apply {
            setSelection(pos)
        }
        val psevdoSpinner = requireView().findViewById<TextView>(R.id.psevdoSpinnerChooseCategory)
        // This needs a non-empty adapter, because getItem throws when pos is out of range.
        psevdoSpinner.text = spinnerAdapter.getItem(pos) as String
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodPrice).apply {
            val strPrice = g.price.toString()
            // Example: a price of 2.5 prints as "2.5" and is shown as "2.50", while 2.25 is left
            // as "2.25".
            val regex = Regex("\\.\\d\$") // число с единственной цифрой после точки
            val lastNumAfterDot = regex.containsMatchIn(strPrice)
            if (lastNumAfterDot) {
                // без конечного 0 flo преобразует 2.50 ---> 2.5
                setText(strPrice + "0")
            } else {
                setText(strPrice)
            }
        }
        requireView().findViewById<CheckBox>(R.id.checkBoxEditGoodCodeAuto).apply {
            // Auto-code is switched off so that the field shows the good's stored code.
            setChecked(false)
        }
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode).apply {
            setText(g.code)
        }
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodMadeDate).apply {
            setText(Utils().formatDate(g.madeDate))
        }
        val valid = g.validDate
        val checkBoxValidAutoMonth = requireView().findViewById<CheckBox>(R.id.checkBoxEditGoodValidDateAuto)
        // A validDate of -1 turns on the auto checkbox, and the valid-date field is not touched in
        // that case.
        if (valid == -1L) {
            checkBoxValidAutoMonth.setChecked(true)
        } else {
            checkBoxValidAutoMonth.setChecked(false)
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodValidDate).apply {
                setText(Utils().formatDate(valid))
            }
        }
        val img = requireView().findViewById<ImageView>(R.id.imageViewEditGoodAddPhoto)
        // An empty pic string shows the placeholder instead of loading an image.
        if (g.pic == "") {
            clearGoodPhoto(img)
        } else {

            fillGoodPhoto(img, g.pic)
        }
    }

    override fun onResume() {
        super.onResume()
        System.out.println("-pic > resume AdminTabs")
    }



    private fun clearGoodPhoto(imageView: ImageView) {
        imageView.setImageDrawable(ContextCompat.getDrawable(imageView.context!!, R.drawable.no_photo))
        // если мы не показываем последнюю открытую карточку на Show
        if (stateWindow != WindowState.GOOD_SHOW) {
            requireView().findViewById<TextView>(R.id.textViewEditGoodAddPhoto).visibility = View.VISIBLE }
        imageView.alpha = 0.3f
    }
    private fun fillGoodPhoto(imageView: ImageView, photo: String) {
        println("drawa: ${photo}")
        val drawa = Utils().getDrawableFromAppImages(requireContext(), photo)
        // When no drawable is found, the view keeps whatever image and alpha it already had.
        if (drawa != null) {
            imageView.setImageDrawable(drawa)
            requireView().findViewById<TextView>(R.id.textViewEditGoodAddPhoto).visibility = View.GONE
            imageView.alpha = 1.0f
        }
    }

    private fun fillGoodPhoto(imageView: ImageView, photo: Uri) {
        imageView.setImageURI(photo)
        requireView().findViewById<TextView>(R.id.textViewEditGoodAddPhoto).visibility = View.GONE
        imageView.alpha = 1.0f
    }


    private fun logValueListener(maskFilled: Boolean, extractedValue: String, formattedText: String) {
        val TAG = DatabaseSettingFragment::class.java.simpleName
        Log.e(TAG, extractedValue)
        Log.e(TAG, maskFilled.toString())
        Log.e(TAG, formattedText)
    }
}
