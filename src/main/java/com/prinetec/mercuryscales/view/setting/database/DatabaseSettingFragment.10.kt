package com.prinetec.mercuryscales.view.setting.database

import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.CustomTextInputEditText
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel

/**
 * This screen switches between the category/goods tabs and modal create/update/show windows. Each
 * change* function stores its state field and then updates the matching views.
 */
class DatabaseSettingFragment: BaseFragment(), GoodsGalleryAdapter.ClickListener,
    TabCategoriesFragment.Callbacks, TabGoodsFragment.Callbacks {
    interface Callbacks {
        fun onHideProgress()
        fun onShowProgress()
        fun ensureDialogsWillBeDismissed()
    }

    // 0 - categories tab, 1 - goods tab
    private var currentTabPosition = 0
    private lateinit var viewModelCategories: CategoriesViewModel
    private lateinit var viewModelGoods: GoodsViewModel
    //--------------------------------------- states -----------------------------------------------
    private var stateWindow: WindowState =
        WindowState.DEFAULT
    private var stateCheckboxesCategory =
        CheckboxesCategoryState.UNCHECKABLE
    private var stateCheckboxesGood =
        CheckboxesGoodState.UNCHECKABLE
    private var stateButtonDelete: ButtonDeleteState =
        ButtonDeleteState.VISIBLE_INACTIVE
    private var stateButtonEdit: ButtonEditState =
        ButtonEditState.GONE
    /**
     * This is read by changeWindowState when returning to DEFAULT, so it must be set through
     * doEditMode before the windows are switched.
     */
    private var modeEdit: EditMode = EditMode.OFF

    private fun doEditMode(mode: EditMode) {
        // The mode is stored before any view is touched, so the DEFAULT window branch reads the
        // new mode. Every branch dereferences view with !!, so calling this after the view is
        // destroyed throws a NullPointerException.
        modeEdit = mode
        println(">:<<:> mode $mode")
        when(mode) {
            EditMode.OFF -> {
                Log.e("DatabaseSettingFragment", "== MODE => EditMode.OFF")
                val title = view!!.findViewById<TextView>(R.id.textViewTitleDB)
                title.text = getString(R.string.title_show_db)
                changeButtonEditState(
                    ButtonEditState.VISIBLE_INACTIVE
                )
                // The FAB follows the mode: GONE for OFF, REMOVE for DELETE and ADD for EDIT.
                changeFabState(FabState.GONE)

                // currentTabPosition must be 0 or 1. Any other value throws IllegalStateException,
                // and by then the title and buttons above have already been updated.
                when(currentTabPosition) {
                    0 -> {
                        // This is skipped when the checkboxes are already uncheckable, so no
                        // redundant state change happens.
                        if (stateCheckboxesCategory != CheckboxesCategoryState.UNCHECKABLE) {
                            changeCheckboxesCategoryState(CheckboxesCategoryState.UNCHECKABLE)
                        }
                    }
                    1 -> {
                        if (stateCheckboxesGood != CheckboxesGoodState.UNCHECKABLE) {
                            changeCheckboxesGoodState(CheckboxesGoodState.UNCHECKABLE)
                        }
                    }
                    else -> throw IllegalStateException(
                        "Illegal currentTabPosition = $currentTabPosition in fun doEditMode() when EditMode.$mode"
                    )
                }
                // With edit mode OFF the delete button is always hidden, whatever the list
                // contents.
                changeButtonDeleteState(ButtonDeleteState.GONE)
            }
            EditMode.DELETE -> {
                Log.e("DatabaseSettingFragment", "== MODE => EditMode.DELETE")
                val title = view!!.findViewById<TextView>(R.id.textViewTitleDB)
                title.text = getString(R.string.title_delete_db)
                changeFabState(FabState.REMOVE)

                when(currentTabPosition) {
                    0 -> {
                        changeCheckboxesCategoryState(CheckboxesCategoryState.CHECKABLE)
                    }
                    1 -> {
                        changeCheckboxesGoodState(CheckboxesGoodState.CHECKABLE)
                    }
                    else -> throw IllegalStateException(
                        "Illegal currentTabPosition = $currentTabPosition in fun doEditMode() when EditMode.$mode"
                    )
                }
                // In DELETE mode the edit button keeps its previous state. Only the checkboxes,
                // the FAB and the delete button change.
                changeButtonDeleteState(ButtonDeleteState.VISIBLE_ACTIVE)
            }
            EditMode.EDIT -> {
                Log.e("DatabaseSettingFragment", "== MODE => EditMode.EDIT")
                val title = view!!.findViewById<TextView>(R.id.textViewTitleDB)
                title.text = getString(R.string.title_edit_db)
                changeButtonEditState(
                    ButtonEditState.VISIBLE_ACTIVE
                )
                changeFabState(FabState.ADD)

                when(currentTabPosition) {
                    0 -> {
                        if (stateCheckboxesCategory != CheckboxesCategoryState.UNCHECKABLE) {
                            changeCheckboxesCategoryState(CheckboxesCategoryState.UNCHECKABLE)
                        }
                        // The delete button appears, inactive, only when the current tab has
                        // items. An empty list hides it, so there is nothing to press.
                        val isNotEmptyCategories = viewModelCategories.isNotEmptyCategories()
                        if (isNotEmptyCategories) {
                            changeButtonDeleteState(ButtonDeleteState.VISIBLE_INACTIVE)
                        } else {
                            changeButtonDeleteState(ButtonDeleteState.GONE)
                        }
                    }
                    1 -> {
                        if (stateCheckboxesGood != CheckboxesGoodState.UNCHECKABLE) {
                            changeCheckboxesGoodState(CheckboxesGoodState.UNCHECKABLE)
                        }
                        val isNotEmptyGoods = viewModelGoods.isNotEmptyGoods()
                        if (isNotEmptyGoods) {
                            changeButtonDeleteState(ButtonDeleteState.VISIBLE_INACTIVE)
                        } else {
                            changeButtonDeleteState(ButtonDeleteState.GONE)
                        }
                    }
                    else -> throw IllegalStateException(
                        "Illegal currentTabPosition = $currentTabPosition in fun doEditMode() when EditMode.$mode"
                    )
                }
            }
        }
        Log.e("DatabaseSettingFragment", " йцукен фыва ")
    }

    /**
     * The state is recorded first, so later comparisons see the requested value. Visible variants
     * set the background and icon together. GONE only hides the button and keeps the last
     * background and icon.
     */
    private fun changeButtonEditState(state: ButtonEditState) {
        stateButtonEdit = state
        val buttonEdit = view!!.findViewById<ImageButton>(R.id.buttonEditInDB)
        when(state) {
            ButtonEditState.VISIBLE_ACTIVE -> {
                Log.e("DatabaseSettingFragment", "state ---> ButtonEditState.VISIBLE_ACTIVE")
                buttonEdit.background = buttonEdit.context.getDrawable(R.drawable.button_editing)
                buttonEdit.setImageResource(R.drawable.ic_baseline_edit_white_40)
                buttonEdit.visibility = View.VISIBLE
            }
            ButtonEditState.VISIBLE_INACTIVE -> {
                Log.e("DatabaseSettingFragment", "state ---> ButtonEditState.VISIBLE_INACTIVE")
                buttonEdit.background = buttonEdit.context.getDrawable(R.drawable.button_viewing)
                buttonEdit.setImageResource(R.drawable.ic_baseline_edit_black_40)
                buttonEdit.visibility = View.VISIBLE
            }
            ButtonEditState.VISIBLE_ACTIVE_CLOSE -> {
                Log.e("DatabaseSettingFragment", "state ---> ButtonEditState.VISIBLE_CLOSE")
                buttonEdit.background = buttonEdit.context.getDrawable(R.drawable.button_editing)
                buttonEdit.setImageResource(R.drawable.ic_baseline_close_72)
                buttonEdit.visibility = View.VISIBLE
            }
            ButtonEditState.VISIBLE_INACTIVE_CLOSE -> {
                Log.e("DatabaseSettingFragment", "state ---> ButtonEditState.VISIBLE_INACTIVE_CLOSE")
                buttonEdit.background = buttonEdit.context.getDrawable(R.drawable.button_viewing)
                buttonEdit.setImageResource(R.drawable.ic_baseline_close_72_black)
                buttonEdit.visibility = View.VISIBLE
            }
            ButtonEditState.GONE -> {
                Log.e("DatabaseSettingFragment", "state ---> ButtonEditState.GONE")
                buttonEdit.visibility = View.GONE
            }
        }
    }

    /**
     * Each modal state shows exactly one editing container and its scroll view and hides the tabs
     * and pager. DEFAULT reverses this. The delete button is hidden while any modal window is
     * open, and the stored state is updated even if a view lookup then throws.
     */
    private fun changeWindowState(state: WindowState) {
        stateWindow = state
        when(state) {
            // A read-only view of a good: every field is cleared, the auto-code checkbox is hidden
            // and unchecked, and the photo prompt is hidden. Only this branch passes true to
            // makeAlphaBackgroundOnlyForAllGoodFields.
            WindowState.GOOD_SHOW -> {
                Log.e("DatabaseSettingFragment", "state ---> WindowState.GOOD_SHOW")
                view!!
                    .findViewById<TextView>(R.id.textViewTitleGoodCreating)
                    .text = getString(R.string.show_good)
                view!!
                    .findViewById<ConstraintLayout>(R.id.containerGoodEditing)
                    .visibility = View.VISIBLE
                view!!
                    .findViewById<ConstraintLayout>(R.id.containerCategoryEditing)
                    .visibility = View.GONE
                view!!
                    .findViewById<TabLayout>(R.id.tabsLayout)
                    .visibility = View.GONE
                view!!
                    .findViewById<ViewPager2>(R.id.viewPager2)
                    .visibility = View.GONE
                view!!
                    .findViewById<ScrollView>(R.id.scrollViewEditCategory)
                    .visibility = View.GONE
                view!!
                    .findViewById<ScrollView>(R.id.scrollViewEditGood)
                    .visibility = View.VISIBLE
                // UI modal window Edit Good
                clearEditGoodFields()
                if (stateButtonDelete != ButtonDeleteState.GONE) {
                    changeButtonDeleteState(ButtonDeleteState.GONE)
                }
                // The code checkbox is unchecked as well as hidden, so a value left from an
                // earlier create window cannot apply.
                val checkboxCode = view!!.findViewById<CheckBox>(R.id.checkBoxEditGoodCodeAuto)
                checkboxCode.visibility = View.GONE
                checkboxCode.isChecked = false
                view!!
                    .findViewById<TextView>(R.id.textViewEditGoodCodeAuto)
                    .visibility = View.GONE
                view!!
                    .findViewById<LinearLayout>(R.id.frameCh)
                    .visibility = View.GONE
                view!!
                    .findViewById<TextView>(R.id.textViewEditGoodAddPhoto)
                    .visibility = View.GONE
                // This inactive close icon is the marker that the DEFAULT branch uses to recognise
                // a return from GOOD_SHOW.
                changeButtonEditState(ButtonEditState.VISIBLE_INACTIVE_CLOSE)
                makeAlphaBackgroundOnlyForAllGoodFields(true)
            }
            WindowState.CATEGORY_UPDATE -> {
                Log.e("DatabaseSettingFragment", "state ---> WindowState.CATEGORY_UPDATE")
                view!!
                    .findViewById<TextView>(R.id.textViewTitleCategoryCreating)
                    .text = getString(R.string.update_category)
                view!!
                    .findViewById<ConstraintLayout>(R.id.containerCategoryEditing)
                    .visibility = View.VISIBLE
                view!!
                    .findViewById<ConstraintLayout>(R.id.containerGoodEditing)
                    .visibility = View.GONE
                view!!
                    .findViewById<TabLayout>(R.id.tabsLayout)
                    .visibility = View.GONE
                view!!
                    .findViewById<ViewPager2>(R.id.viewPager2)
                    .visibility = View.GONE
                view!!
                    .findViewById<ScrollView>(R.id.scrollViewEditCategory)
                    .visibility = View.VISIBLE
                view!!
                    .findViewById<ScrollView>(R.id.scrollViewEditGood)
                    .visibility = View.GONE
                // UI modal window Edit Category
                clearEditCategoryFields()
                val editTextCategoryName = view!!
                    .findViewById<CustomTextInputEditText>(R.id.editTextEditCategoryName)
                // The keyboard is opened on the category name for both create and update, after
                // the fields were cleared.
                showKeyboardOnEditText(editTextCategoryName)

                if (stateButtonDelete != ButtonDeleteState.GONE) {
                    changeButtonDeleteState(ButtonDeleteState.GONE)
                }
                // The close icon in its active form marks an open create or update window.
                changeButtonEditState(ButtonEditState.VISIBLE_ACTIVE_CLOSE)
            }
            WindowState.CATEGORY_CREATE -> {
                Log.e("DatabaseSettingFragment", "state ---> WindowState.CATEGORY_CREATE")
                view!!
                    .findViewById<TextView>(R.id.textViewTitleCategoryCreating)
                    .text = getString(R.string.create_category)
                view!!
                    .findViewById<ConstraintLayout>(R.id.containerCategoryEditing)
                    .visibility = View.VISIBLE
                view!!
                    .findViewById<ConstraintLayout>(R.id.containerGoodEditing)
                    .visibility = View.GONE
                view!!
                    .findViewById<TabLayout>(R.id.tabsLayout)
                    .visibility = View.GONE
                view!!
                    .findViewById<ViewPager2>(R.id.viewPager2)
                    .visibility = View.GONE
                view!!
                    .findViewById<ScrollView>(R.id.scrollViewEditCategory)
                    .visibility = View.VISIBLE
                view!!
                    .findViewById<ScrollView>(R.id.scrollViewEditGood)
                    .visibility = View.GONE
                // UI modal window Edit Category
                clearEditCategoryFields()
                val editTextCategoryName = view!!
                    .findViewById<CustomTextInputEditText>(R.id.editTextEditCategoryName)
                showKeyboardOnEditText(editTextCategoryName)

                if (stateButtonDelete != ButtonDeleteState.GONE) {
                    changeButtonDeleteState(ButtonDeleteState.GONE)
                }
                changeButtonEditState(ButtonEditState.VISIBLE_ACTIVE_CLOSE)
            }
            WindowState.GOOD_UPDATE -> {
                Log.e("DatabaseSettingFragment", "state ---> WindowState.GOOD_UPDATE")
                view!!
                    .findViewById<TextView>(R.id.textViewTitleGoodCreating)
                    .text = getString(R.string.update_good)
                view!!
                    .findViewById<ConstraintLayout>(R.id.containerGoodEditing)
                    .visibility = View.VISIBLE
                view!!
                    .findViewById<ConstraintLayout>(R.id.containerCategoryEditing)
                    .visibility = View.GONE
                view!!
                    .findViewById<TabLayout>(R.id.tabsLayout)
                    .visibility = View.GONE
                view!!
                    .findViewById<ViewPager2>(R.id.viewPager2)
                    .visibility = View.GONE
                view!!
                    .findViewById<ScrollView>(R.id.scrollViewEditCategory)
                    .visibility = View.GONE
                view!!
                    .findViewById<ScrollView>(R.id.scrollViewEditGood)
                    .visibility = View.VISIBLE
                // UI modal window Edit Good
                clearEditGoodFields()
                if (stateButtonDelete != ButtonDeleteState.GONE) {
                    changeButtonDeleteState(ButtonDeleteState.GONE)
                }
                view!!.findViewById<TextView>(R.id.textViewEditGoodCodeAuto).visibility = View.GONE
                val checkboxCode = view!!.findViewById<CheckBox>(R.id.checkBoxEditGoodCodeAuto)
                checkboxCode.visibility = View.GONE
                checkboxCode.isChecked = false
                // Updating a good shows frameCh but keeps the auto-code checkbox hidden and
                // unchecked. The valid-date auto checkbox is reset so it does not carry over from
                // a previous window.
                view!!.findViewById<LinearLayout>(R.id.frameCh).visibility = View.VISIBLE
                view!!.findViewById<CheckBox>(R.id.checkBoxEditGoodValidDateAuto).isChecked = false
                changeButtonEditState(ButtonEditState.VISIBLE_ACTIVE_CLOSE)
                makeAlphaBackgroundOnlyForAllGoodFields(false)
            }
            WindowState.GOOD_CREATE -> {
                Log.e("DatabaseSettingFragment", "state ---> WindowState.GOOD_CREATE")
                view!!
                    .findViewById<TextView>(R.id.textViewTitleGoodCreating)
                    .text = getString(R.string.create_good)
                view!!
                    .findViewById<ConstraintLayout>(R.id.containerGoodEditing)
                    .visibility = View.VISIBLE
                view!!
                    .findViewById<ConstraintLayout>(R.id.containerCategoryEditing)
                    .visibility = View.GONE
                view!!
                    .findViewById<TabLayout>(R.id.tabsLayout)
                    .visibility = View.GONE
                view!!
                    .findViewById<ViewPager2>(R.id.viewPager2)
                    .visibility = View.GONE
                view!!
                    .findViewById<ScrollView>(R.id.scrollViewEditCategory)
                    .visibility = View.GONE
                view!!
                    .findViewById<ScrollView>(R.id.scrollViewEditGood)
                    .visibility = View.VISIBLE
                // UI modal window Edit Good
                clearEditGoodFields()
                val editTextGoodName = view!!.findViewById<CustomTextInputEditText>(R.id.editTextEditGoodName)
                showKeyboardOnEditText(editTextGoodName)
                if (stateButtonDelete != ButtonDeleteState.GONE) {
                    changeButtonDeleteState(ButtonDeleteState.GONE)
                }
                // Only creating a good offers automatic code assignment and the add-photo prompt.
                view!!
                    .findViewById<CheckBox>(R.id.checkBoxEditGoodCodeAuto)
                    .visibility = View.VISIBLE
                view!!
                    .findViewById<TextView>(R.id.textViewEditGoodCodeAuto)
                    .visibility = View.VISIBLE
                view!!
                    .findViewById<LinearLayout>(R.id.frameCh)
                    .visibility = View.VISIBLE
                view!!
                    .findViewById<CheckBox>(R.id.checkBoxEditGoodValidDateAuto)
                    .isChecked = false
                view!!
                    .findViewById<TextView>(R.id.textViewEditGoodAddPhoto)
                    .visibility = View.VISIBLE
                // Only the create branch calls goodFocusable(true). GOOD_SHOW and GOOD_UPDATE
                // leave focusability as it was.
                goodFocusable(true)
                changeButtonEditState(ButtonEditState.VISIBLE_ACTIVE_CLOSE)
                makeAlphaBackgroundOnlyForAllGoodFields(false)
            }
            WindowState.DEFAULT -> {
                Log.e("DatabaseSettingFragment", "state ---> WindowState.DEFAULT")
                // Close modal window Good
                view!!
                    .findViewById<ConstraintLayout>(R.id.containerGoodEditing)
                    .visibility = View.GONE
                // Close modal window Category
                view!!
                    .findViewById<ConstraintLayout>(R.id.containerCategoryEditing)
                    .visibility = View.GONE
                // Open tabs
                view!!
                    .findViewById<TabLayout>(R.id.tabsLayout)
                    .visibility = View.VISIBLE
                view!!
                    .findViewById<ViewPager2>(R.id.viewPager2)
                    .visibility = View.VISIBLE
                // Close category window
                view!!
                    .findViewById<ScrollView>(R.id.scrollViewEditCategory)
                    .visibility = View.GONE
                // Close good window
                view!!
                    .findViewById<ScrollView>(R.id.scrollViewEditGood)
                    .visibility = View.GONE
                // The create and update branches may have opened the keyboard, so it is closed
                // when returning to the tabs.
                hideKeyboard()

                // change button delete
                when(currentTabPosition) {
                    0 -> {
                        val isNotEmptyCategories = viewModelCategories.isNotEmptyCategories()
                        if (isNotEmptyCategories
                            && stateButtonDelete != ButtonDeleteState.VISIBLE_INACTIVE
                            && modeEdit != EditMode.OFF
                        ) {
                            changeButtonDeleteState(ButtonDeleteState.VISIBLE_INACTIVE)
                        }
                    }
                    1 -> {
                        val isNotEmptyGoods = viewModelGoods.isNotEmptyGoods()
                        if (isNotEmptyGoods
                            && stateButtonDelete != ButtonDeleteState.VISIBLE_INACTIVE
                            && stateButtonEdit != ButtonEditState.VISIBLE_INACTIVE_CLOSE
                            && modeEdit != EditMode.OFF
                        ) {
                            changeButtonDeleteState(ButtonDeleteState.VISIBLE_INACTIVE)
                        }
                    }
                    else -> {
                        // As in doEditMode, only tab positions 0 and 1 are valid here.
                        throw IllegalStateException(
                            "Illegal currentTabPosition = $currentTabPosition " +
                                    "in change on WindowState.$state"
                        )
                    }
                }
                // change button state
                when(stateButtonEdit) {
                    ButtonEditState.VISIBLE_INACTIVE_CLOSE -> {
                        changeButtonEditState(ButtonEditState.VISIBLE_INACTIVE)
                    }
                    else -> {
                        if (modeEdit != EditMode.OFF) {
                            changeButtonEditState(ButtonEditState.VISIBLE_ACTIVE)
                        }
                    }
                }
            }
        }
    }
}
