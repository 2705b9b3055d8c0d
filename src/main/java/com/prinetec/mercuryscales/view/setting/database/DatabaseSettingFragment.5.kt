package com.prinetec.mercuryscales.view.setting.database

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel

class DatabaseSettingFragment: BaseFragment(), GoodsGalleryAdapter.ClickListener, TabCategoriesFragment.Callbacks, TabGoodsFragment.Callbacks {

    companion object {
        @JvmStatic
        fun newInstance() = DatabaseSettingFragment()
    }

    interface Callbacks {
        fun onShowProgress()
        fun onHideProgress()
        fun ensureDialogsWillBeDismissed()
    }

    private lateinit var viewModelCategories: CategoriesViewModel
    private lateinit var viewModelGoods: GoodsViewModel
    private lateinit var viewPager2Adapter: ViewPager2Adapter
    private lateinit var fragmentTabCategories: TabCategoriesFragment
    private lateinit var fragmentTabGoods: TabGoodsFragment
    private lateinit var tabStrip: LinearLayout
    private var currentTabPosition = 0
    private var modeEdit = EditMode.OFF

    private var stateWindow = WindowState.DEFAULT
    private var stateTabCategories = TabCategoriesState.ACTIVE
    private var stateTabGoods = TabGoodsState.ACTIVE
    private var stateFab = FabState.ADD
    private var goodList: List<Goods> = emptyList()
    private var idsCategoriesToDelete: MutableList<Long> = mutableListOf()

    // When set, the next focus change is ignored once and the flag is cleared
    private var isJustOnStopCalled = false




    private fun initEditTexts() {
        fragmentTabGoods.getMyViewHolder().getCustomEditTextValidDate().apply {
            onFocusChangeListener = View.OnFocusChangeListener { _, p1 ->
                if (isJustOnStopCalled) {
                    isJustOnStopCalled = false
                } else if (p1) {
                    // The clear button appears only when focus is gained with non-empty text;
                    // losing focus always hides it.
                    if (text.toString() != "") {
                        showClearButton(requireView().findViewById(R.id.imageViewEditGoodClearValidDate))
                    }
                } else {
                    hideClearButton(requireView().findViewById(R.id.imageViewEditGoodClearValidDate))
                }
            }
        }
    }

    fun showClearButton(imageView: ImageView) {
        imageView.visibility = View.VISIBLE
    }

    fun hideClearButton(imageView: ImageView) {
        // INVISIBLE rather than GONE keeps the button's layout space, so neighbouring views do not
        // shift when it toggles.
        imageView.visibility = View.INVISIBLE
    }




    private fun initTabLayout() {
        currentTabPosition = 0
        viewPager2Adapter = ViewPager2Adapter(this)

        // The casts rely on the adapter keeping categories at index 0 and goods at index 1. A
        // different order throws ClassCastException.
        fragmentTabCategories = viewPager2Adapter.fragmentInTab(0) as TabCategoriesFragment
        fragmentTabCategories.setCallbacks(this)
        fragmentTabGoods = viewPager2Adapter.fragmentInTab(1) as TabGoodsFragment
        fragmentTabGoods.setCallbacks(this)

        requireView().findViewById<ViewPager2>(R.id.viewPager2).also { vp ->
        vp.adapter = viewPager2Adapter
        // The pager does not save or restore its own state, so after recreation it starts on page
        // 0, matching the reset of currentTabPosition above.
        vp.isSaveEnabled = false
        }


        // Only positions 0 and 1 get a label; any other page would get a tab with no text.
        TabLayoutMediator(requireView().findViewById(R.id.tabsLayout),
            requireView().findViewById(R.id.viewPager2)) { tab, position ->
            when(position) {
                0 -> {
                    tab.setText(R.string.categories)
                }
                1 -> {
                    tab.setText(R.string.goods)
                }
            }
        }.attach()



        requireView().findViewById<TabLayout>(R.id.tabsLayout).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Assumes TabLayout never passes a null tab here; a null throws.
                currentTabPosition = tab!!.position

                when (currentTabPosition) {
                    0 -> {
                        // The delete button is shown, starting inactive, only in edit mode with at
                        // least one category; otherwise it is removed from layout.
                        if (viewModelCategories.isNotEmptyCategories() && modeEdit == EditMode.EDIT) {
                            changeButtonDeleteState(ButtonDeleteState.VISIBLE_INACTIVE)
                        } else {
                            changeButtonDeleteState(ButtonDeleteState.GONE)
                        }
                    }
                    1 -> {
                        if (viewModelGoods.isNotEmptyGoods() && modeEdit == EditMode.EDIT) {
                            changeButtonDeleteState(ButtonDeleteState.VISIBLE_INACTIVE)
                        } else {
                            changeButtonDeleteState(ButtonDeleteState.GONE)
                        }
                    }
                    else -> {
                        throw IllegalStateException("Illegal currentTabPosition = $currentTabPosition on tab selected")
                    }
                }
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })


        /**
         * The tab views live in the TabLayout's first child, a LinearLayout strip;
         * their touches are blocked while a tab is inactive.
         */
        val tabStrip = requireView().findViewById<TabLayout>(R.id.tabsLayout).getChildAt(0) as LinearLayout

        // Returning true consumes the touch so an inactive tab cannot be selected by tapping.
        // Returning false passes the event on to the tab's normal handling.
        tabStrip.getChildAt(0).setOnTouchListener { view, _ ->
            when (stateTabCategories) {
                TabCategoriesState.ACTIVE -> {
                    view.performClick()
                    return@setOnTouchListener false
                }
                TabCategoriesState.INACTIVE -> {
                    return@setOnTouchListener true
                }
            }
        }

        tabStrip.getChildAt(1).setOnTouchListener { view, _ ->
            when (stateTabGoods) {
                TabGoodsState.ACTIVE-> {
                    view.performClick()
                    return@setOnTouchListener false
                }
                TabGoodsState.INACTIVE -> {
                    return@setOnTouchListener true
                }
            }
        }

        // Stores the local strip, which shadows this field, for later use outside this method.
        this.tabStrip = tabStrip
    }

    private fun initFab() {
        requireView().findViewById<FloatingActionButton>(R.id.fabAddSaveRemove).apply fabActive@ {
            this.setColorFilter(Color.argb(255, 255, 255, 255));        // White Tint
            this.setOnClickListener {
                // One button serves four states. ADD opens a create window and switches to SAVE,
                // REMOVE asks to confirm deletion, SAVE asks to confirm, and GONE throws.
                when(stateFab) {
                    FabState.ADD -> {

                        when (currentTabPosition) {
                            0 -> {
                                // On reaching the limit (9999, per the message), returning leaves
                                // both the window and FAB states unchanged.
                                if (viewModelCategories.isFullCategories()) {
                                    Utils.showOkMessage(
                                        requireContext(),
                                        "База данных",
                                        "Достигнуто максимальное количество - 9999 Категорий"
                                    )
                                    return@setOnClickListener
                                } else {
                                    changeWindowState(WindowState.CATEGORY_CREATE)
                                    changeFabState(FabState.SAVE)
                                }

                            }
                            1 -> {
                                if (viewModelGoods.isFullGoods()) {
                                    Utils.showOkMessage(
                                        requireContext(),
                                        "База данных",
                                        "Достигнуто максимальное количество - 9999 Товаров"
                                    )
                                    return@setOnClickListener
                                } else {
                                    changeWindowState(WindowState.GOOD_CREATE)
                                    changeFabState(FabState.SAVE)
                                }
                            }
                            else -> throw IllegalStateException("Illegal currentTabPosition = $currentTabPosition on fabAddSaveRemove clicked when FabState.$stateFab")
                        }
                    }
                    FabState.REMOVE -> {
                        when (currentTabPosition) {
                            0 -> {
                                // An empty selection only shows a message. A full selection goes
                                // through the remove-all confirmation instead of the per-item one.
                                if (fragmentTabCategories.isAllCategoriesUnchecked()) {
                                    Utils.showOkMessage(
                                        fragmentTabCategories.context!!,
                                        "Нечего удалять",
                                        "Для удаления Категорий выберите хотя бы одну."
                                    )
                                    return@setOnClickListener
                                } else if (fragmentTabCategories.isAllCategoriesChecked()) {
                                    showMessageConfirmRemoveAll()
                                } else {
                                    showMessageConfirmRemoveChosenCategories()
                                }
                            }
                            1 -> {
                                if (fragmentTabGoods.isAllGoodsUnchecked()) {
                                    Utils.showOkMessage(
                                        fragmentTabGoods.context!!,
                                        "Нечего удалять",
                                        "Для удаления Товаров выберите хотя бы один."
                                    )
                                    return@setOnClickListener
                                } else if (fragmentTabGoods.isAllGoodsChecked()) {
                                    showMessageConfirmRemoveAll()
                                } else {
                                    showMessageConfirmRemoveChosenGoods()
                                }
                            }
                            else -> throw IllegalStateException("Illegal currentTabPosition = $currentTabPosition on fabAddSaveRemove clicked when FabState.$stateFab")
                        }
                    }
                    FabState.SAVE -> {

                        Log.e("DatabaseSettingFragment","fab SAVE clicked")

                        // Every create or update window leads to the same confirmation. Any other
                        // window state while the FAB is in SAVE throws.
                        when (stateWindow) {
                            WindowState.CATEGORY_CREATE -> {
                                showMessageConfirmDoNotSave()
                            }
                            WindowState.CATEGORY_UPDATE -> {
                                showMessageConfirmDoNotSave()
                            }
                            WindowState.GOOD_CREATE -> {
                                showMessageConfirmDoNotSave()
                        }
                            WindowState.GOOD_UPDATE -> {
                                showMessageConfirmDoNotSave()
                            }
                            else -> throw IllegalStateException("Illegal state EntityEditingState.$stateWindow when trying to save entity in database // fab")
                        }                    }
                    FabState.GONE -> {
                        throw IllegalStateException("Illegal state FabState.$stateFab // fab")
                    }
                }
            }
        }
        // The button's context is cast straight to Activity; a context of another type makes the
        // cast throw.
        requireView().findViewById<FloatingActionButton>(R.id.fabBack).setOnClickListener {
            (it.context as Activity).onBackPressed()
        }
    }


    private fun sentToRemoveAllCategories() {
        showProgressCategory()
        viewModelCategories.removeAllCategories()
    }

    private fun sentToRemoveChosenCategories() {
        showProgressCategory()
        // Ids already collected are reused; they are computed from the checkboxes only when the
        // list is empty.
        if (idsCategoriesToDelete.isEmpty()) calculateIdsCategoriesToDelete()
        viewModelCategories.removeSeveralCategories(idsCategoriesToDelete)
    }

    private fun sentToRemoveAllGoods() {
        showProgressGood()
        viewModelGoods.removeAllGoods()
    }

    private fun sentToRemoveChosenGoods() {
        showProgressGood()
        val listCheckedGoods: Array<Boolean> = (viewPager2Adapter.fragmentInTab(1) as TabGoodsFragment).checkedGoods()
        val chosenGoods = mutableListOf<Long>()
        // goodList and the checked array are matched by index, so the array must be at least as
        // long as goodList. Ids [7, 12, 30] with checks [false, true, true] send [12, 30].
        goodList.forEachIndexed{ idx, good -> if (listCheckedGoods[idx]) chosenGoods.add(good.id) }
        viewModelGoods.removeSeveralGoods(chosenGoods)
    }

    /**
     * Places the cursor after the last character; a null text leaves the selection untouched.
     */
    fun EditText.cursorToEndOfField(){
        val text: CharSequence? = this.text
        if (text != null) {
            setSelection(text.length)
        }
    }

}
