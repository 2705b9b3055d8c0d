package com.prinetec.mercuryscales.view.setting.database

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.view.CustomTextInputEditText
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel
import com.prinetec.mercuryscales.view.setting.tables.CatViewModel
import com.prinetec.mercuryscales.view.setting.tables.ProductViewModel
import com.redmadrobot.inputmask.MaskedTextChangedListener
import com.redmadrobot.inputmask.helper.AffinityCalculationStrategy

class DatabaseSettingFragment :
    BaseFragment(),
    GoodsGalleryAdapter.ClickListener,
    TabCategoriesFragment.Callbacks,
    TabGoodsFragment.Callbacks {

    companion object {
        @JvmStatic
        fun newInstance() = DatabaseSettingFragment()

        private const val TAB_CATEGORIES_NUMBER = 0

        /**
         * Marks that no photo has been picked from the gallery yet.
         */
        private const val PHOTO_EMPTY_NAME = "<photo_name>"
    }

    private var callbacks: Callbacks? = null

    private lateinit var spinnerAdapter: ArrayAdapter<String>
    private var isFirstStart = false

    private lateinit var viewModelCategories: CategoriesViewModel
    private lateinit var viewModelGoods: GoodsViewModel
    private lateinit var catViewModel: CatViewModel
    private lateinit var productViewModel: ProductViewModel

    private var categoryForUpdate: Category? = null

    private var modeEdit = EditMode.OFF
    private var stateTabGoods = TabGoodsState.ACTIVE
    private var stateButtonDelete = ButtonDeleteState.VISIBLE_INACTIVE
    private var currentTabPosition = TAB_CATEGORIES_NUMBER
    private var selectedPhotoName = PHOTO_EMPTY_NAME
    /**
     * Holds the manual valid-date text while the auto checkbox hides it. It is empty until the
     * field has been disabled once.
     */
    private var userTextValidDate = ""


    // service variables
    private var mapIdCategories: Map<Int, Long> = mutableMapOf() // <spinner position, category db id>

    interface Callbacks {
        fun onShowProgress()

        fun onHideProgress()

        fun ensureDialogsWillBeDismissed()
    }

    private var categoriesAdminPagingAdapter: CategoriesAdminPagingAdapter? = null
    private var goodsAdminPagingAdapter: GoodsAdminPagingAdapter? = null

    private fun initAutoCheckBoxes() {
        requireView().findViewById<CheckBox>(R.id.checkBoxEditGoodCodeAuto).apply {
            setOnCheckedChangeListener { buttonView, isChecked ->
                setDisabledCode(isChecked)
                suggestCodeToUser()
                if (isChecked) {
                    val imageViewEditGoodClearCode = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearCode)
                    hideClearButton(imageViewEditGoodClearCode)
                } else {
                    val editTextEditGoodCode = requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode)
                    cursorToEndOfField(editTextEditGoodCode)
                }
            }

            requireView().findViewById<TextView>(R.id.textViewEditGoodCodeAuto).setOnClickListener {
                // Setting isChecked from the label tap fires the checkbox's checked-change
                // listener, so the label and the box behave the same.
                isChecked = !isChecked
            }
        }

        requireView().findViewById<CheckBox>(R.id.checkBoxEditGoodValidDateAuto).apply {
            setOnCheckedChangeListener { buttonView, isChecked ->
                setDisabledValidDate(isChecked)
            }

            requireView().findViewById<TextView>(R.id.textViewEditGoodValidDateAuto).setOnClickListener {
                isChecked = !isChecked
            }
        }
    }

    private fun initClearButtons() {
        requireView().findViewById<ImageView>(R.id.imageViewEditCategoryClearName).let {
            it.setOnClickListener(
                listenerForClear(
                    requireView().findViewById(R.id.editTextEditCategoryName)
                )
            )
        }

        requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearName).let {
            it.setOnClickListener(
                listenerForClear(
                    requireView().findViewById(R.id.editTextEditGoodName)
                )
            )
        }

        requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearPrice).let {
            it.setOnClickListener(
                listenerForClear(
                    requireView().findViewById(R.id.editTextEditGoodPrice)
                )
            )
        }

        requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearCode).let {
            it.setOnClickListener(
                listenerForClear(
                    requireView().findViewById(R.id.editTextEditGoodCode)
                )
            )
        }

        requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearMadeDate).let {
            it.setOnClickListener(
                listenerForClear(
                    requireView().findViewById(R.id.editTextEditGoodMadeDate)
                )
            )
        }

        requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearValidDate).let {
            it.setOnClickListener(
                listenerForClear(
                    requireView().findViewById(R.id.editTextEditGoodValidDate)
                )
            )
        }
    }


    private fun setDisabledCode(isDisabled: Boolean) {
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode).let {
            it.isEnabled = !isDisabled

            requireView().findViewById<TextInputLayout>(R.id.layout_editTextEditGoodCode)
                .apply {
                    makeAlpha(isDisabled)
                }

            if (isDisabled) {
                // While the code is automatic the field stays empty. Re-enabling asks for a
                // suggested code instead of restoring the old text.
                it.setText("")
            } else {
                System.out.println(">>> suggest 2")
                suggestCodeToUser()
            }
        }
    }

    private fun setDisabledValidDate(isDisabled: Boolean) {
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodValidDate).let {
            it.isEnabled = !isDisabled

            requireView().findViewById<TextInputLayout>(R.id.layout_editTextEditGoodValidDate)
                .apply {
                    makeAlpha(isDisabled)
                }

            if (isDisabled) {
                // Save the typed date before clearing it, so that unchecking "auto" brings it
                // back. Reversing these two lines would save an empty string.
                userTextValidDate = it.text.toString()
                it.setText("")
            } else {
                it.setText(userTextValidDate)
            }
        }
    }

    private fun TextInputLayout.makeAlpha(isDisabled: Boolean) {
        // A disabled field stays visible but is dimmed to 35% opacity.
        alpha = if (isDisabled) 0.35f else 1f
    }

    private fun TextInputLayout.makeAlphaBackgroundOnly(isDisabled: Boolean) {
        background = if (isDisabled) null else ContextCompat.getDrawable(requireContext(), R.drawable.border_edit_text)
    }


    private fun listenerForClear(editText: EditText): View.OnClickListener {
        return View.OnClickListener {
            editText.setText("")
        }
    }

    // listener for date mask input
    private fun CustomTextInputEditText.maskedTextChangedListener(): MaskedTextChangedListener {
        // Input-mask syntax: two required digits, a dot, two required digits, a dot, then two
        // optional and two required digits. The year may be two or four digits, and the dots come
        // from the mask.
        val mask = "[00]{.}[00]{.}[9900]"

        return MaskedTextChangedListener.installOn(
            editText = this,
            primaryFormat = mask,
            affineFormats = arrayListOf("[00]{.}[00]{.}[9900]"),
            affinityCalculationStrategy = AffinityCalculationStrategy.WHOLE_STRING,
            valueListener = object : MaskedTextChangedListener.ValueListener {
                override fun onTextChanged(
                    maskFilled: Boolean,
                    extractedValue: String,
                    formattedValue: String
                ) {
                    logValueListener(maskFilled, extractedValue, formattedValue)
                }
            })
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that doesn't implement Callbacks fails here at attach time with a message
            // naming the required interface, rather than later at the first callback.
            callbacks = context as Callbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implements ${Callbacks::class.java.name}")
        }
    }

    // callback from adapter
    override fun onPhotoClick(photoName: String) {
        // Only records the chosen name. Nothing is saved until the edit is applied.
        selectedPhotoName = photoName
    }

    private fun observeLiveDataCategory() {
        viewModelCategories.categoryAdminLiveData.observe(viewLifecycleOwner) { category ->
            Log.e("DatabaseSettingFragment", "=========== категория >${category.categoryName}< загрузилась ===========")
            // Stored before the fields are filled, so the loaded category is the one a later
            // update refers to.
            categoryForUpdate = category
            fillEditCategoryFields(category)
            hideProgressCategory()
        }
    }


    private fun observeLiveDataCategories() {
        viewModelCategories.pagingCategoriesAdminLiveData.observe(viewLifecycleOwner) { data ->
            System.out.println("OBSERVE CAT -==----=-=-> " + data + " " + (if (categoriesAdminPagingAdapter == null) "adapter NULL" else ""))
            categoriesAdminPagingAdapter?.submitData(lifecycle, data)

        }

        productViewModel.pagingGoodsAdminLiveData.observe(viewLifecycleOwner) { data ->
            System.out.println("OBSERVE GOO -==----=-=-> " + data + " " + (if (goodsAdminPagingAdapter == null) "adapter NULL" else ""))
            goodsAdminPagingAdapter?.submitData(lifecycle, data)
            goodsAdminPagingAdapter?.snapshot()?.forEach { p -> System.out.print(p?.name) }

            requireView().findViewById<RecyclerView>(R.id.listProductsDB)?.adapter?.notifyDataSetChanged()

            goodsAdminPagingAdapter?.notifyDataSetChanged()

        }

        // Runs on every change to the category list, not just the first one.
        catViewModel.categoriesAdminLiveData.observe(viewLifecycleOwner) { listCategories ->
            ensureRightStateUIAfterUpdate()
            // Hides the progress indicator only once, on the first emission after the flag is set.
            if (isFirstStart) {
                isFirstStart = false
                hideProgress()
            }

            val isNotEmptyCategories = viewModelCategories.isNotEmptyCategories()
            // The goods tab is usable only while categories exist. With none, the tab is made
            // inactive and the screen is switched into edit mode.
            if (isNotEmptyCategories) {
                if (stateTabGoods != TabGoodsState.ACTIVE) {
                    changeTabGoodsState(TabGoodsState.ACTIVE)
                }

                // On the categories tab in edit mode, the delete button goes back to visible but
                // inactive after each list update.
                if (currentTabPosition == TAB_CATEGORIES_NUMBER && modeEdit == EditMode.EDIT) {
                    if (stateButtonDelete != ButtonDeleteState.VISIBLE_INACTIVE) {
                        changeButtonDeleteState(ButtonDeleteState.VISIBLE_INACTIVE)
                    }
                }
            } else {
                Log.e("TABTABTAB", "stateTabGoods >$stateTabGoods<")
                if (modeEdit != EditMode.EDIT) {
                    doEditMode(EditMode.EDIT)
                }

                changeTabGoodsState(TabGoodsState.INACTIVE)
            }


            updateSpinner(listCategories)
        }
    }

    /**
     * The spinner position is the list index. For cards A (cat_id 7) and B (cat_id 3), position 0
     * maps to 7 and position 1 to 3. An empty list leaves both the spinner and the map empty.
     */
    private fun updateSpinner(newList: List<CategoryAdminCard>) {
        val mapId: MutableMap<Int, Long> = mutableMapOf()
        val mapName: MutableMap<Int, String> = mutableMapOf()
        newList.forEachIndexed { index, categoryAdminCard ->
            mapId[index] = categoryAdminCard.cat_id
            mapName[index] = categoryAdminCard.category_name
        }

        // The whole map is replaced, so ids from the previous list never survive a refresh.
        mapIdCategories = mapId
        with (spinnerAdapter) {
            clear()
            // mutableMapOf keeps insertion order, so the values come out in index order and
            // spinner row i matches mapIdCategories[i].
            addAll(mapName.values)
            notifyDataSetChanged()
        }
    }


    private fun observeLiveDataGood() {
        viewModelGoods.goodLiveData.observe(viewLifecycleOwner) { goodForUpdate ->

            fillEditGoodFields()
            // The gallery selection is matched by photo name, and only when the good has a photo.
            goodForUpdate.photo?.let { imageName ->
                productGalleryAdapter.changeSelectedPosition(goodForUpdate.photo) // change by name
            }

        }
    }
}
