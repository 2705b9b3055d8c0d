package com.prinetec.mercuryscales.view.setting.database

import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ReturnMode
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel
import com.prinetec.mercuryscales.view.imagePicker.PumpedImagePicker
import com.prinetec.mercuryscales.view.setting.SettingsViewModel
import com.prinetec.mercuryscales.view.setting.tables.CatViewModel
import com.prinetec.mercuryscales.view.setting.tables.ProductViewModel

class DatabaseSettingFragment : BaseFragment(), GoodsGalleryAdapter.ClickListener,
    TabCategoriesFragment.Callbacks, TabGoodsFragment.Callbacks {

    companion object {
        private const val TAG = "DatabaseSettingFragment"
    }

    private lateinit var catViewModel: CatViewModel
    private lateinit var productViewModel: ProductViewModel
    private lateinit var viewModelCategories: CategoriesViewModel
    private lateinit var viewModelGoods: GoodsViewModel
    private lateinit var viewModelSettings: SettingsViewModel
    private lateinit var imm: InputMethodManager
    private var categoriesAdminPagingAdapter: CategoriesAdminPagingAdapter? = null
    private var goodsAdminPagingAdapter: GoodsAdminPagingAdapter? = null
    /**
     * 0 selects the goods tab, which is the tab shown by default.
     */
    private var currentTabPosition: Int = 0

    private var isJustOnStopCalled: Boolean = false
    private var modeEdit: EditMode = EditMode.OFF
    private var stateWindow: WindowState = WindowState.DEFAULT

    private var spinnerAdapter: ArrayAdapter<String>? = null
    /**
     * Maps a spinner position to a category id. A null value means the position has no category to
     * select.
     */
    private var mapIdCategories: MutableMap<Int, Long?> = mutableMapOf()
    /**
     * -1L means no category has been picked in the spinner yet.
     */
    private var idCategoryInSpinner: Long = -1L

    private fun initView() {
// CATEGORIES
        categoriesAdminPagingAdapter = CategoriesAdminPagingAdapter().apply {
            addLoadStateListener { }
            setCallbacksCategories(object : CategoriesAdminPagingAdapter.CallbacksCategories {
                override fun onClickedOneCheckbox() {
                    // The header checkbox mirrors whether every row is checked, and is rechecked
                    // after each row toggle.
                    requireView().findViewById<CheckBox>(R.id.checkboxForCategories).isChecked =
                        isAllCategoriesChecked()
                }

                override fun onClickRow(position: Int) {
                    // The clicked row becomes the current category in the shared settings state.
                    viewModelSettings.changeCurCat(categoriesAdminPagingAdapter?.getItemByPos(position))
                }
            })
        }
        requireView().findViewById<RecyclerView>(R.id.listCategoriesDB)?.apply {
            adapter = categoriesAdminPagingAdapter
        }
        viewModelCategories.loadCategoriesPaging()
// GOODS
        val requestManager = Glide.with(this)
        // Glide.with(this) ties image loads in the goods list to this fragment's lifecycle.
        goodsAdminPagingAdapter = GoodsAdminPagingAdapter(requestManager).apply {
            addLoadStateListener { }
            setCallbacksGoods(object : GoodsAdminPagingAdapter.CallbacksGoods {
                override fun onClickOneCheckbox() {
                    requireView().findViewById<CheckBox>(R.id.checkboxForGoods).isChecked =
                        isAllGoodsChecked()
                }

                override fun onClickRow(position: Int) {
                    viewModelSettings.changeCurProduct(goodsAdminPagingAdapter?.getItemByPos(position))
                    // The position is kept so the admin list can return to the clicked product.
                    viewModelGoods.setLastClickedAdminPosition(position)
                }
            })
        }
        requireView().findViewById<RecyclerView>(R.id.listProductsDB)?.apply {
            adapter = goodsAdminPagingAdapter
        }
        productViewModel.loadGoodsPaging()

// EDIT AND ADD BUTTONS
        requireView().findViewById<ImageView>(R.id.categoryEdit).setOnClickListener {
            // The tag records whether the add and delete buttons are shown. Any tag other than
            // "edit" counts as hidden, so the first click shows them.
            if (it.tag == "edit") {
                (it as ImageView).tag = ""
                // INVISIBLE rather than GONE keeps the space of the hidden buttons, so the header
                // layout does not shift.
                requireView().findViewById<ImageView>(R.id.categoryAdd).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.categoryDelete).visibility =
                    View.INVISIBLE
                it.background = requireContext().getDrawable(R.drawable.ic_draw_circle)

            } else {
                requireView().findViewById<ImageView>(R.id.categoryEdit).tag = "edit"
                requireView().findViewById<ImageView>(R.id.categoryAdd).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.categoryDelete).visibility = View.VISIBLE
                it.background = requireContext().getDrawable(R.drawable.ic_draw_circle_gray)
            }
        }
        requireView().findViewById<ImageView>(R.id.productEdit).setOnClickListener {
            if (it.tag == "edit") {
                (it as ImageView).tag = ""
                requireView().findViewById<ImageView>(R.id.productAdd).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.productDelete).visibility =
                    View.INVISIBLE
                it.background = requireContext().getDrawable(R.drawable.ic_draw_circle)

            } else {
                requireView().findViewById<ImageView>(R.id.productEdit).tag = "edit"
                requireView().findViewById<ImageView>(R.id.productAdd).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.productDelete).visibility = View.VISIBLE
                it.background = requireContext().getDrawable(R.drawable.ic_draw_circle_gray)
            }
        }

        requireView().findViewById<ImageView>(R.id.categoryAdd).setOnClickListener {
            viewModelSettings.changeFragment(viewModelSettings.CAT_FRAG_CREATE)
        }
        requireView().findViewById<ImageView>(R.id.productAdd).setOnClickListener {
            viewModelSettings.changeFragment(viewModelSettings.GOOD_FRAG_CREATE)
        }
    }

    private fun initData() {
        catViewModel.loadAllCategoriesItemUI()
        viewModelGoods.loadAllGoods()
    }

    /**
     * imm must be initialised before the first stop, or the lateinit access throws.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "-:-:--onStop")
        // Records that the fragment was stopped, so code on return can tell a resume apart from a
        // first start.
        isJustOnStopCalled = true
        if (imm.isActive) hideKeyboard()
        hideProgress()
    }

    //// -- INIT ALL --
    private fun initViews() {
        initTabLayout()
        initButtonEdit()
        initButtonDelete()
        initEditTexts()
        initGoodPhotoArea()
        initFab()
        initAutoCheckBoxes()
        initClearButtons()
        initSpinner()
        println(">:<<:> init mode")
        // This runs after every listener is attached, so the first mode change sets up views that
        // are already fully wired.
        doEditMode(EditMode.OFF)
    }

    private fun initButtonDelete() {
        // The delete button starts hidden. Clicking it in OFF mode throws, so it must only be
        // shown while in EDIT or DELETE.
        requireView().findViewById<ImageButton>(R.id.buttonDeleteInDB).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.buttonDeleteInDB).setOnClickListener {
            Log.e(TAG, "===>>> buttonDeleteInDB clicked!")
            when (modeEdit) {
                EditMode.EDIT -> {
                    doEditMode(EditMode.DELETE)
                    // Tab 0 is goods and tab 1 is categories. Any other position is treated as a
                    // broken state and throws.
                    when (currentTabPosition) {
                        0 -> {
                            changeTabGoodsState(TabGoodsState.INACTIVE)
                        }
                        1 -> {
                            Log.e(TAG, "==>> change TabCategoriesState ==>> INACTIVE")
                            changeTabCategoriesState(TabCategoriesState.INACTIVE)
                        }
                        else -> throw IllegalStateException("Illegal currentTabPosition = $currentTabPosition on buttonDeleteInDB clicked when EditMode.$modeEdit")
                    }
                }
                // A second click toggles back to EDIT and reactivates the tab.
                EditMode.DELETE -> {
                    doEditMode(EditMode.EDIT)
                    when (currentTabPosition) {
                        0 -> changeTabGoodsState(TabGoodsState.ACTIVE)
                        1 -> changeTabCategoriesState(TabCategoriesState.ACTIVE)
                        else -> throw IllegalStateException("Illegal currentTabPosition = $currentTabPosition on buttonDeleteInDB clicked when EditMode.$modeEdit")
                    }
                }
                EditMode.OFF -> throw IllegalStateException("Illegal EditMode.$modeEdit on buttonDeleteInDB clicked")
                else -> {}
            }
        }

    }

    private fun initButtonEdit() {
        println(">:<<:> initButtonEdit")
        requireView().findViewById<ImageButton>(R.id.buttonEditInDB).setOnClickListener {
            // Leaving EDIT while a goods or category window is open would drop unsaved input, so
            // the user is asked to confirm first.
            if (stateWindow != WindowState.DEFAULT && modeEdit == EditMode.EDIT) {
                showMessageConfirmDoNotSave()
            } else {
                when (modeEdit) {
                    EditMode.EDIT -> {
                        doEditMode(EditMode.OFF)
                    }
                    // Leaving DELETE must reactivate the tab that was made inactive when delete
                    // mode started.
                    EditMode.DELETE -> {
                        doEditMode(EditMode.OFF)
                        when (currentTabPosition) {
                            0 -> changeTabGoodsState(TabGoodsState.ACTIVE)
                            1 -> changeTabCategoriesState(TabCategoriesState.ACTIVE)
                            else -> throw IllegalStateException("Illegal currentTabPosition = $currentTabPosition on buttonEditInDB clicked")
                        }
                    }
                    EditMode.OFF -> {
                        when (stateWindow) {
                            // In the read-only product view, this button closes the view and
                            // returns to the list instead of turning on edit mode.
                            WindowState.GOOD_SHOW -> {
                                println(">:<<:> ~1");
                                changeWindowState(WindowState.DEFAULT)
                            }
                            else -> {
                                doEditMode(EditMode.EDIT)
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    private fun initGoodPhotoArea() {
        requireView().findViewById<ImageView>(R.id.imageViewEditGoodAddPhoto).setOnClickListener {
            // The photo can only be changed outside the read-only product view.
            if (stateWindow != WindowState.GOOD_SHOW) {
                chooseImage()
            }
        }
        // The caption uses the same rule as the image, so both touch targets behave the same way.
        requireView().findViewById<TextView>(R.id.textViewEditGoodAddPhoto).setOnClickListener {
            if (stateWindow != WindowState.GOOD_SHOW) {
                chooseImage()
            }
        }
    }

    private fun chooseImage() {
        // Picks exactly one image from the gallery, with no camera and no video.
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

    private fun initSpinner() {
        val spinner = requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory)

        spinnerAdapter = ArrayAdapter<String>(
            spinner.context,
            R.layout.spinner_appearance
        ).apply {
            setDropDownViewResource(R.layout.spinner_appearance_item_in_list)
        }
        spinner.adapter = spinnerAdapter
        // The adapter starts empty. Entries and mapIdCategories must be filled in the same order
        // for positions to line up.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Positions missing from the map, or mapped to null, leave the previous category
                // id in place instead of clearing it.
                mapIdCategories[position]?.let {
                    idCategoryInSpinner = it
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }
    }

}
