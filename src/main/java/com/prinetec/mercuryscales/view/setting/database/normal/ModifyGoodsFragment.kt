/*
 * Form for creating or editing one goods entry. The host calls setModeCreate or setModeEdit, which
 * leave a Runnable in afterInit, and runAfterInitIfReady runs it once isInitComplete is true. That
 * flag is set at the end of onViewCreated and cleared in onDestroyView. The fields are typed on
 * the built-in keyboard, and the category spinner is fed by CategoriesViewModel. save checks the
 * fields through ProductViewModel and stores the good through GoodsViewModel, and a photo picked
 * in the gallery waits in pickedPhoto until GoodsViewModel reports its picture name. The host
 * learns that the form is finished through ICallBack.cancel, which is called after save, cancel
 * and delete.
 */
package com.prinetec.mercuryscales.view.setting.database.normal

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.utils.gone
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.utils.visible
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel
import com.prinetec.mercuryscales.view.imagePicker.PumpedImagePicker
import com.prinetec.mercuryscales.view.setting.tables.ProductViewModel
import com.prinetec.mercuryscales.widget.keyboard.LiteralKeyboardDatabase
import java.text.SimpleDateFormat

/**
 * Edits one goods entry: name, code, price, category, dates and photo, the goods counterpart of
 * ModifyCategoryFragment. setModeCreate/setModeEdit may arrive before the view exists, so their
 * setup waits in afterInit until onViewCreated finishes.
 */
class ModifyGoodsFragment : BaseFragment() {

    /**
     * These are set in onCreate, which returns before setting them when the fragment has no
     * activity.
     */
    private lateinit var vmGoods: GoodsViewModel
    private lateinit var vmCategories: CategoriesViewModel
    private lateinit var vmProduct: ProductViewModel
    var events: ICallBack? = null
    /**
     * current is null in create mode and holds the loaded good in edit mode; save uses it to
     * choose between insert and update and to skip the good's own code in the duplicate check.
     */
    var current: Goods? = null
    /**
     * Asynchronous callbacks check isInitComplete before touching the view, because it is true
     * only while the view exists.
     */
    var isInitComplete = false
    /**
     * afterInit holds at most one pending setup, so a later setMode call replaces one that has not
     * run yet.
     */
    var afterInit: Runnable? = null

    // Categories in spinner order
    private var categories: List<Category> = listOf()
    // Photo chosen in the gallery, written to the app's images when the good is saved
    private var pickedPhoto: Uri? = null

    // Keeps the system keyboard hidden and routes input to the built-in keyboard
    private val editsTouchListener = View.OnTouchListener { view, _ ->
        val t = view as EditText
        // The input type is TYPE_NULL only around performClick, so the click does not raise the
        // system keyboard, and the type is restored afterwards.
        val inType = t.inputType
        t.inputType = InputType.TYPE_NULL
        view.performClick()
        t.inputType = inType
        // The caret is moved to the end so keys from the built-in keyboard append to the text.
        t.setSelection(t.length())
        setInputHere(t)
        // Returning true consumes the touch, so the EditText does not handle it itself.
        true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_modify_goods, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // obtainViewModel scopes these to the activity, so other fragments of the same activity
        // share them.
        vmGoods = appCompatActivity?.obtainViewModel(GoodsViewModel::class.java) ?: return
        vmCategories = appCompatActivity?.obtainViewModel(CategoriesViewModel::class.java) ?: return
        vmProduct = appCompatActivity?.obtainViewModel(ProductViewModel::class.java) ?: return
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the flag cleared, a later setMode call waits for the next onViewCreated, and
        // pending callbacks skip the view.
        isInitComplete = false
    }

    fun setCallbackFragment(event: ICallBack) {
        events = event
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        for (id in listOf(R.id.prodNameVal, R.id.prodCodeVal, R.id.priceProdVal, R.id.dateMadeVal, R.id.dateValidVal)) {
            requireView().findViewById<EditText>(id).setOnTouchListener(editsTouchListener)
        }
        // The name field gets input first when the form opens.
        setInputHere(requireView().findViewById(R.id.prodNameVal))

        val spinnerAdapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        requireView().findViewById<Spinner>(R.id.spinnerCategory).adapter = spinnerAdapter
        // Each emission refills the spinner and categories in the same order, so a spinner
        // position indexes categories. The selection is applied again because the list may arrive
        // after fill.
        vmCategories.categoriesLiveData.observe(viewLifecycleOwner) { list ->
            categories = list
            spinnerAdapter.clear()
            spinnerAdapter.addAll(list.map { it.categoryName })
            selectCategory(current?.idCategory)
        }
        // loadCategories makes categoriesLiveData emit, which fills the spinner through the
        // observer above.
        vmCategories.loadCategories()

        // The valid date is not asked for while the good has no expiry limit
        requireView().findViewById<CheckBox>(R.id.cbNotLimited).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<EditText>(R.id.dateValidVal).isEnabled = !isChecked
        }

        requireView().findViewById<ImageView>(R.id.imagePhoto).setOnClickListener {
            // The picker is started from this fragment, so its result comes back to
            // onActivityResult.
            PumpedImagePicker.create(this)
                .returnMode(ReturnMode.GALLERY_ONLY)
                .includeVideo(false)
                .single()
                .limit(1)
                .showCamera(false)
                .theme(R.style.ImagePicker)
                .enableLog(false)
                .start()
        }
        // The name of the picture comes back once the good has an id
        vmGoods.picOfGoodLiveData.observe(viewLifecycleOwner) { picName ->
            pickedPhoto?.let { uri ->
                requireContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }?.let {
                    // The bitmap read from the picked URI is stored under the name that
                    // picOfGoodLiveData delivers. If the stream cannot be opened or decoded,
                    // nothing is written.
                    Utils.saveBitmapFileToAppImages(it, picName, requireContext())
                }
                // pickedPhoto is cleared so a later emission does not write the same photo under
                // another name.
                pickedPhoto = null
            }
        }

        requireView().findViewById<TextView>(R.id.saveButton).setOnClickListener {
            save()
        }
        requireView().findViewById<TextView>(R.id.cancelButton).setOnClickListener {
            events?.cancel()
        }
        requireView().findViewById<TextView>(R.id.removeButton).setOnClickListener {
            AlertDialog.Builder(requireActivity()).apply {
                this.setTitle("Вы точно хотите удалить товар?")
                // The good is deleted only in edit mode, and the form closes either way.
                this.setPositiveButton("Удалить") { _, _ ->
                    current?.let {
                        vmGoods.removeSeveralGoods(listOf(it.id))
                    }
                    events?.cancel()
                }
                this.setNegativeButton("Отмена") { d, _ ->
                    d.cancel()
                }
            }.create().show()
        }
        // The flag is set only after every listener is wired, and then any setup that arrived
        // earlier runs.
        isInitComplete = true
        runAfterInitIfReady()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK, or an empty pick, keeps the previous photo.
        if (resultCode == Activity.RESULT_OK) {
            ImagePicker.getFirstImageOrNull(data)?.let { image ->
                pickedPhoto = image.uri
                // This only previews the photo; the file is written after save.
                requireView().findViewById<ImageView>(R.id.imagePhoto).setImageURI(image.uri)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Values are trimmed, so save ignores spaces around them.
     */
    private fun text(id: Int): String = requireView().findViewById<EditText>(id).text.toString().trim()

    /**
     * Checks the fields as ProductViewModel does for the tables editor, plus a free code, then
     * inserts or updates the good through GoodsViewModel and closes the form.
     */
    private fun save() {
        val isNoLimit = requireView().findViewById<CheckBox>(R.id.cbNotLimited).isChecked
        // If nothing is selected or the list is empty, getOrNull gets a missing position and the
        // category becomes -1L.
        val idCategory = categories.getOrNull(requireView().findViewById<Spinner>(R.id.spinnerCategory).selectedItemPosition)?.id ?: -1L
        // A code that is not an integer counts as 0, so "12a" is checked as code 0.
        val code = text(R.id.prodCodeVal).toIntOrNull() ?: 0
        // Errors build up as lines of text, with an empty picture and barcode -1L passed for the
        // check.
        var errors = vmProduct.isValidGoodFields(
            text(R.id.prodNameVal), idCategory, "", -1L, code,
            text(R.id.priceProdVal), text(R.id.dateMadeVal), text(R.id.dateValidVal), isNoLimit
        )
        if (text(R.id.priceProdVal).isNotBlank() && text(R.id.priceProdVal).toDoubleOrNull() == null) {
            errors += "Формат ЦЕНЫ не совпадает с 0.00\n"
        }
        // The check uses the last loaded goods list. In edit mode the good's own id is skipped so
        // it can keep its code; in create mode any match is an error.
        if (vmGoods.allGoodsLiveData.value.orEmpty().any { it.code == code && it.id != current?.id }) {
            errors += "Товар с КОДОМ $code уже существует\n"
        }
        // If any check fails, the trimmed errors are shown and nothing is saved.
        if (errors.isNotBlank()) {
            Toast.makeText(requireContext(), errors.trim(), Toast.LENGTH_LONG).show()
            return
        }
        val old = current
        val name = text(R.id.prodNameVal)
        val price = text(R.id.priceProdVal).toDouble()
        val madeDate = vmProduct.currentMadeDate(text(R.id.dateMadeVal))
        val validDate = vmProduct.currentValidDate(isNoLimit, text(R.id.dateValidVal))
        // With a new photo, saveGoodWithAutoPic is used, with id 0 for a new good, and the picture
        // name later arrives through picOfGoodLiveData. Without one, a new good is inserted with
        // no picture, and an existing good is updated with its old picture and barcode.
        when {
            pickedPhoto != null -> vmGoods.saveGoodWithAutoPic(old?.id ?: 0L, name, idCategory, old?.barCode ?: -1L, code, price, madeDate, validDate)
            old == null -> vmGoods.insertGoodWithoutPic(name, idCategory, "", -1L, code, price, madeDate, validDate)
            else -> vmGoods.updateGoods(old.id, name, idCategory, old.pic, old.barCode, code, price, madeDate, validDate)
        }
        Log.e(TAG, "good sent to save: $name")
        // The form closes as soon as the save is sent, without waiting for the result.
        events?.cancel()
    }

    /**
     * An empty form with the first free code suggested.
     */
    fun setModeCreate() {
        afterInit = Runnable {
            requireView().findViewById<TextView>(R.id.removeButton).gone()
            current = null
            pickedPhoto = null
            fill(null)
            vmGoods.getFreeCode(object : GoodsViewModel.IFreeCode {
                override fun result(code: Int) {
                    // The free code arrives later, and it is written only if the view still exists
                    // and the form is still in create mode, so a setModeEdit that came in between
                    // is not overwritten.
                    if (isInitComplete && current == null) requireView().findViewById<EditText>(R.id.prodCodeVal).setText(code.toString())
                }
            })
        }
        runAfterInitIfReady()
    }

    /**
     * The form filled with the good of this id, once it is loaded.
     */
    fun setModeEdit(id: Long) {
        afterInit = Runnable {
            requireView().findViewById<TextView>(R.id.removeButton).visible()
            pickedPhoto = null
            // current is set even if the view is gone, but the fields are filled only while it
            // exists.
            vmGoods.getGood(id, object : GoodsViewModel.IGoods {
                override fun result(goods: Goods) {
                    current = goods
                    if (isInitComplete) fill(goods)
                }
            })
        }
        runAfterInitIfReady()
    }

    private fun runAfterInitIfReady() {
        if (isInitComplete) {
            // afterInit is cleared before running, so each setup runs once; while the view is not
            // ready it stays for onViewCreated.
            val r = afterInit
            afterInit = null
            r?.run()
        }
    }

    private fun fill(goods: Goods?) {
        // Dates are kept in seconds and multiplied by 1000 into the milliseconds that
        // SimpleDateFormat expects.
        val dfDate = SimpleDateFormat("dd.MM.yyyy")
        requireView().findViewById<EditText>(R.id.prodNameVal).setText(goods?.name ?: "")
        requireView().findViewById<EditText>(R.id.prodCodeVal).setText(goods?.code?.toString() ?: "")
        // Price 3.0 shows as "3.00".
        requireView().findViewById<EditText>(R.id.priceProdVal).setText(goods?.let { String.format(java.util.Locale.US, "%.2f", it.price) } ?: "")
        requireView().findViewById<EditText>(R.id.dateMadeVal).setText(goods?.let { dfDate.format(it.madeDate * 1000) } ?: "")
        // validDate -1 means no expiry limit. An empty form also ticks the box and disables the
        // date field.
        val isWithoutDate = goods == null || goods.validDate == -1L
        requireView().findViewById<CheckBox>(R.id.cbNotLimited).isChecked = isWithoutDate
        requireView().findViewById<EditText>(R.id.dateValidVal).isEnabled = !isWithoutDate
        // goods is not null here, because isWithoutDate is false only for a non-null good.
        requireView().findViewById<EditText>(R.id.dateValidVal).setText(if (isWithoutDate) "" else dfDate.format(goods!!.validDate * 1000))
        selectCategory(goods?.idCategory)
        val photo = requireView().findViewById<ImageView>(R.id.imagePhoto)
        // An empty picture name, or a picture that cannot be loaded, shows no_photo.
        val drawable = goods?.pic?.takeIf { it.isNotEmpty() }?.let { Utils().getDrawableFromAppImages(requireContext(), it) }
        if (drawable != null) photo.setImageDrawable(drawable) else photo.setImageResource(R.drawable.no_photo)
    }

    private fun selectCategory(idCategory: Long?) {
        // indexOfFirst gives -1 for a null or unknown id, and then the spinner keeps its current
        // selection.
        val pos = categories.indexOfFirst { it.id == idCategory }
        if (pos >= 0) requireView().findViewById<Spinner>(R.id.spinnerCategory).setSelection(pos)
    }

    private fun setInputHere(editText: EditText) {
        // The connection comes from a fresh EditorInfo and is handed to the built-in keyboard, so
        // its keys write into this field.
        val ic = editText.onCreateInputConnection(EditorInfo())
        // Each chosen field replaces the keyboard's connection, so keys go only to the last field
        // touched.
        requireView().findViewById<LiteralKeyboardDatabase>(R.id.keyboard).inputConnection = ic
        editText.requestFocus()
    }

    interface ICallBack {
        fun cancel()
    }

    companion object {
        const val TAG = "ModifyGoodsFragment"
        fun newInstance() = ModifyGoodsFragment()
    }
}
