package com.prinetec.mercuryscales.view.setting.database

import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.view.CustomTextInputEditText
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel
import kotlin.jvm.JvmStatic

/**
 * Hosts the category and goods tabs and keeps the edit-screen state (mode, tabs, FAB, checkboxes,
 * delete button, progress) in the fields below. Each change goes through a changeXxxState method
 * that stores the value and updates the views.
 */
class DatabaseSettingFragment : BaseFragment(), TabCategoriesFragment.Callbacks,
    TabGoodsFragment.Callbacks, GoodsGalleryAdapter.ClickListener {

    private var callbacks: Callbacks? = null
    private lateinit var viewModelCategories: CategoriesViewModel
    private lateinit var viewModelGoods: GoodsViewModel
    /**
     * Maps a category row position to its database id. Clicks on positions with no entry are
     * ignored.
     */
    private var mapIdCategories: MutableMap<Int, Long> = mutableMapOf()

    // состояния
    private var modeEdit = EditMode.OFF
    /**
     * Tab 0 is categories and tab 1 is goods, matching the tabStrip child indices used below.
     */
    private var currentTabPosition: Int = 0

    // состояние вкладок
    private var stateTabCategories: TabCategoriesState = TabCategoriesState.ACTIVE
    private var stateTabGoods: TabGoodsState = TabGoodsState.ACTIVE

    // состояния FAB
    private var stateFab: FabState = FabState.ADD

    // состояния чекбоксов
    private var stateCheckboxesCategory: CheckboxesCategoryState = CheckboxesCategoryState.UNCHECKABLE

    private var stateCheckboxesGood: CheckboxesGoodState = CheckboxesGoodState.UNCHECKABLE

    // состояния кнопки "удалить" -> R.id.buttonDeleteInDB
    private var stateButtonDelete: ButtonDeleteState = ButtonDeleteState.VISIBLE_INACTIVE

    // переменные прогресса
    private var isCategoryInProgress = false
    private var isGoodInProgress = false

    // информация о вкладках
    private lateinit var tabStrip: LinearLayout
    /**
     * Indexed by row position in onClickRowGood, so it must follow the row order of the goods tab.
     * A stale or shorter list throws IndexOutOfBoundsException there.
     */
    private var goodList: List<Goods> = listOf()
    private lateinit var fragmentTabCategories: TabCategoriesFragment
    private lateinit var fragmentTabGoods: TabGoodsFragment

    /**
     * Used only for the shared progress overlay. While callbacks is null, every show and hide call
     * does nothing.
     */
    interface Callbacks {
        fun onHideProgress()
        fun onShowProgress()
        fun ensureDialogsWillBeDismissed()
    }

    /**
     * The code and valid-date fields get the alpha background only while enabled. A disabled one
     * always gets false. Exactly one of the real spinner and the pseudo spinner is visible: the
     * spinner when the flag is false, the pseudo one when it is true.
     */
    private fun makeAlphaBackgroundOnlyForAllGoodFields(boolean: Boolean) {
        makeAlphaBackgroundOnly(
            requireView().findViewById(R.id.layout_editTextEditGoodName),
            boolean
        )
        makeAlphaBackgroundOnly(
            requireView().findViewById(R.id.layout_editTextEditGoodPrice),
            boolean
        )
        makeAlphaBackgroundOnly(
            requireView().findViewById(R.id.layout_editTextEditGoodMadeDate),
            boolean
        )
        if (requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode).isEnabled) {
            makeAlphaBackgroundOnly(
                requireView().findViewById(R.id.layout_editTextEditGoodCode),
                boolean
            )
        } else {
            makeAlphaBackgroundOnly(
                requireView().findViewById(R.id.layout_editTextEditGoodCode),
                false
            )
        }
        if (requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodValidDate).isEnabled) {
            makeAlphaBackgroundOnly(
                requireView().findViewById(R.id.layout_editTextEditGoodValidDate),
                boolean
            )
        } else {
            makeAlphaBackgroundOnly(
                requireView().findViewById(R.id.layout_editTextEditGoodValidDate),
                false
            )
        }
        // spinner "Choose the category"
        requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory).visibility =
            if (boolean) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.psevdoSpinnerChooseCategory).visibility =
            if (!boolean) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Android's setFocusableInTouchMode(true) also makes the view focusable, and
     * setFocusable(false) also clears focusable-in-touch-mode. That is why each branch sets a
     * different property. Only disabling hides the clear icons, and enabling does not show them.
     */
    private fun goodFocusable(boolean: Boolean) {
        if (boolean) {
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodName)
                .isFocusableInTouchMode = boolean
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodPrice)
                .isFocusableInTouchMode = boolean
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode)
                .isFocusableInTouchMode = boolean
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodMadeDate)
                .isFocusableInTouchMode = boolean
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodValidDate)
                .isFocusableInTouchMode = boolean
            requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory).isEnabled =
                boolean
            requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory).isClickable =
                boolean
        } else {
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodName)
                .isFocusable =
                boolean
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodPrice)
                .isFocusable =
                boolean
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode)
                .isFocusable =
                boolean
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodMadeDate)
                .isFocusable =
                boolean
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodValidDate)
                .isFocusable =
                boolean
            requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory).isEnabled =
                boolean
            requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory).isClickable =
                boolean

            requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearName).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearPrice).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearCode).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearMadeDate).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearValidDate).visibility =
                View.GONE
        }
    }

    /**
     * For ADD, REMOVE and SAVE only the icon changes, and visibility is left as it was. GONE hides
     * both the FAB and fabBack.
     */
    private fun changeFabState(fabState: FabState) {
        stateFab = fabState
        val button = requireView().findViewById<FloatingActionButton>(R.id.fabAddSaveRemove)
        when (fabState) {
            FabState.ADD -> {
                Log.e("DatabaseSettingFragment", "state ---> FabState.ADD")
                button.setImageResource(R.drawable.ic_baseline_add_24)
            }
            FabState.REMOVE -> {
                Log.e("DatabaseSettingFragment", "state ---> FabState.REMOVE")
                button.setImageResource(R.drawable.ic_baseline_delete_24)
            }
            FabState.SAVE -> {
                Log.e("DatabaseSettingFragment", "state ---> FabState.SAVE")
                button.setImageResource(R.drawable.ic_baseline_save_24)
            }
            FabState.GONE -> {
                Log.e("DatabaseSettingFragment", "state ---> FabState.GONE")
                button.visibility = View.GONE
                requireView().findViewById<View>(R.id.fabBack).visibility = View.GONE
            }
            else -> {}
        }
    }

    /**
     * Both tab state methods drive the same ViewPager2. An INACTIVE tab is dimmed to 0.3 alpha and
     * swiping is disabled for the whole pager.
     */
    private fun changeTabCategoriesState(state: TabCategoriesState) {
        stateTabCategories = state
        when (state) {
            TabCategoriesState.ACTIVE -> {
                Log.e("DatabaseSettingFragment", "state ---> TabCategoriesState.ACTIVE")
                tabStrip.getChildAt(0).alpha = 1.0f
                requireView().findViewById<ViewPager2>(R.id.viewPager2).isUserInputEnabled = true
            }
            TabCategoriesState.INACTIVE -> {
                Log.e("DatabaseSettingFragment", "state ---> TabCategoriesState.INACTIVE")
                tabStrip.getChildAt(0).alpha = 0.3f
                requireView().findViewById<ViewPager2>(R.id.viewPager2).isUserInputEnabled = false
                if (currentTabPosition == 1) {
                    tabStrip.getChildAt(0).isSelected = true
                }
            }
            else -> {}
        }
    }

    private fun changeTabGoodsState(state: TabGoodsState) {
        stateTabGoods = state
        when (state) {
            TabGoodsState.ACTIVE -> {
                Log.e("DatabaseSettingFragment", "state ---> TabGoodsState.ACTIVE")
                tabStrip.getChildAt(1).alpha = 1.0f
                // The pager is shared, so this re-enables swiping whatever state the categories
                // tab is in.
                requireView().findViewById<ViewPager2>(R.id.viewPager2).isUserInputEnabled = true
            }
            TabGoodsState.INACTIVE -> {
                Log.e("DatabaseSettingFragment", "state ---> TabGoodsState.INACTIVE")
                tabStrip.getChildAt(1).alpha = 0.3f
                requireView().findViewById<ViewPager2>(R.id.viewPager2).isUserInputEnabled = false
                if (currentTabPosition == 0) {
                    tabStrip.getChildAt(1).isSelected = true
                }
                // Disabling the goods tab always moves the pager back to the categories page.
                requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem = 0
            }
            else -> {}
        }
    }

    /**
     * Delegates to the tab fragment. fragmentTabCategories must be assigned before this runs, or
     * the lateinit access throws.
     */
    private fun changeCheckboxesCategoryState(state: CheckboxesCategoryState) {
        stateCheckboxesCategory = state
        when (state) {
            CheckboxesCategoryState.UNCHECKABLE -> {
                Log.e("DatabaseSettingFragment", "state ---> CheckboxesCategoryState.UNCHECKABLE")
                fragmentTabCategories.hideCheckboxesCategories()
            }
            CheckboxesCategoryState.CHECKABLE -> {
                Log.e("DatabaseSettingFragment", "state ---> CheckboxesCategoryState.CHECKABLE")
                fragmentTabCategories.showCheckboxesCategories()
            }
            else -> {}
        }
    }

    /**
     * VISIBLE_INACTIVE and VISIBLE_ACTIVE differ only in background and icon colour. GONE changes
     * visibility alone and keeps the last drawables.
     */
    private fun changeButtonDeleteState(state: ButtonDeleteState) {
        stateButtonDelete = state
        when (state) {
            ButtonDeleteState.VISIBLE_INACTIVE -> {
                Log.e("DatabaseSettingFragment", "state ---> ButtonDeleteState.VISIBLE_INACTIVE")
                val button = requireView().findViewById<ImageButton>(R.id.buttonDeleteInDB)
                // The double-bang throws if the button has no context.
                button.background = button.context!!.getDrawable(R.drawable.button_viewing)
                button.setImageResource(R.drawable.ic_baseline_delete_red_40)
                button.visibility = View.VISIBLE
            }
            ButtonDeleteState.VISIBLE_ACTIVE -> {
                Log.e("DatabaseSettingFragment", "state ---> ButtonDeleteState.VISIBLE_ACTIVE")
                val button = requireView().findViewById<ImageButton>(R.id.buttonDeleteInDB)
                button.background = button.context!!.getDrawable(R.drawable.button_editing)
                button.setImageResource(R.drawable.ic_baseline_delete_white_40)
                button.visibility = View.VISIBLE
            }
            ButtonDeleteState.GONE -> {
                Log.e("DatabaseSettingFragment", "state ---> ButtonDeleteState.GONE")
                requireView().findViewById<ImageButton>(R.id.buttonDeleteInDB).visibility = View.GONE
            }
            else -> {}
        }
    }

    /**
     * fragmentTabGoods must be assigned before this runs, or the lateinit access throws.
     */
    private fun changeCheckboxesGoodState(state: CheckboxesGoodState) {
        stateCheckboxesGood = state
        when (state) {
            CheckboxesGoodState.UNCHECKABLE -> {
                Log.e("DatabaseSettingFragment", "state ---> CheckboxesGoodState.UNCHECKABLE")
                fragmentTabGoods.hideCheckboxesGoods()
            }
            CheckboxesGoodState.CHECKABLE -> {
                Log.e("DatabaseSettingFragment", "state ---> CheckboxesGoodState.CHECKABLE")
                fragmentTabGoods.showCheckboxesGoods()
            }
            else -> {}
        }
    }

    /**
     * Category and goods loads each keep their own flag but share one overlay. Hiding either one
     * hides the overlay even while the other is still in progress.
     */
    private fun showProgressCategory() {
        isCategoryInProgress = true
        showProgress()
    }

    private fun hideProgressCategory() {
        // Hide calls the callback only after a matching show, so repeated hides are no-ops.
        if (isCategoryInProgress) {
            isCategoryInProgress = false
            hideProgress()
        }
    }

    private fun showProgressGood() {
        isGoodInProgress = true
        showProgress()
    }

    private fun hideProgressGood() {
        if (isGoodInProgress) {
            isGoodInProgress = false
            hideProgress()
        }
    }

    private fun hideProgress() {
        callbacks?.onHideProgress()
    }

    private fun showProgress() {
        callbacks?.onShowProgress()
    }

    /**
     * Requests from the tab fragments go straight to the overlay and skip both progress flags.
     */
    override fun onShouldHideProgress() {
        println("should HIDE progress and overlay")
        hideProgress()
    }

    override fun onShouldShowProgress() {
        println("should SHOW progress and overlay")
        showProgress()
    }

    /**
     * Category rows react only in EDIT mode. In any other mode, or for an unmapped position, the
     * click does nothing.
     */
    override fun onClickRowCategory(position: Int) {
        if (modeEdit == EditMode.EDIT) {
            val id = mapIdCategories[position]
            if (id != null) {
                Log.e(
                    "DatabaseSettingFragment",
                    "onClickRowCategory (position = $position, id = $id) when EditMode.$modeEdit"
                )
                // изменить состояние окна
                changeWindowState(WindowState.CATEGORY_UPDATE)
                // The FAB switches to SAVE before the load starts. The progress overlay is shown
                // after loading is requested.
                changeFabState(FabState.SAVE)
                // загрузить категорию
                viewModelCategories.loadCategory(id)
                // показать прогресс
                showProgressCategory()
            }
        }
    }

    /**
     * The log reads goodList[position] before the mode check, so an out-of-range position throws
     * even in modes that take no action.
     */
    override fun onClickRowGood(position: Int) {
        Log.e(
            "DatabaseSettingFragment",
            ":>-:> onClickRowGood (position = $position, id = ${goodList[position].id}) when EditMode.$modeEdit"
        )
        when (modeEdit) {
            EditMode.EDIT -> {
                // изменить состояние окна
                changeWindowState(WindowState.GOOD_UPDATE)
                changeFabState(FabState.SAVE)
                // загрузить товар
                viewModelGoods.loadGood(goodList[position].id)
                // показать прогресс
                showProgressGood()
            }
            // Outside edit mode the good is loaded for viewing only, and the FAB keeps its current
            // state.
            EditMode.OFF -> {
                // изменить состояние окна
                changeWindowState(WindowState.GOOD_SHOW)
                // загрузить товар
                viewModelGoods.loadGood(goodList[position].id)
                // показать прогресс
                showProgressGood()
            }
            else -> {}
        }
    }

    private fun validateAndSentToSaveCurrentEnteredGood(): Boolean {
        return true
    }

    /**
     * Factory with no arguments. The instance starts with EditMode.OFF, both tabs ACTIVE and the
     * FAB in ADD.
     */
    companion object{
        @JvmStatic
        fun newInstance() = DatabaseSettingFragment()
    }

}
