package com.prinetec.mercuryscales.view.setting.database

import android.annotation.SuppressLint
import android.util.Log
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.utils.applyStyle
import com.prinetec.mercuryscales.view.CustomTextInputEditText
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel

/**
 * Suppresses the lint hint for maps keyed by Int, such as mapIdCategories.
 */
@SuppressLint("UseSparseArrays")
class DatabaseSettingFragment : BaseFragment(),
    GoodsGalleryAdapter.ClickListener, TabCategoriesFragment.Callbacks, TabGoodsFragment.Callbacks {

    interface Callbacks {
        fun onHideProgress()
        fun onShowProgress()
        fun ensureDialogsWillBeDismissed()
    }

    private lateinit var viewModelCategories: CategoriesViewModel
    private lateinit var viewPager2Adapter: ViewPager2Adapter

    var dialog: AlertDialog? = null
    private var currentTabPosition = 0
    private var stateWindow: WindowState = WindowState.DEFAULT

    private var categoryForUpdate: Category? = null
    private var mapIdCategories: MutableMap<Int, Long> = mutableMapOf()
    private var goodList: List<Goods> = emptyList()
    private var idsCategoriesToDelete: MutableList<Long> = mutableListOf()

    /**
     *  - проверка даты в формате дд.мм.гггг, недопустимые части заменяются ближайшими допустимыми
     *  - true - если дата была исправлена
     */
    private fun isNotValidFormattedEditDate(et: EditText, fieldNameToExplain: String): Boolean {
        var noError = false

        // Expects the text already in the dd.mm.yyyy layout with at least 10 characters. Digits
        // are read from fixed positions, so toInt throws if any part is not a number.
        val day = et.text!!.subSequence(0, 2).toString()
        val month = et.text!!.subSequence(3, 5).toString()
        val year = et.text!!.subSequence(6, 10).toString()

        // Years are clamped to 2000..2035, so 1999 becomes 2000 and 2040 becomes 2035.
        var yearCorrect = if (year.toInt() < 2000) "2000" else year
        if (yearCorrect.toInt() > 2035) yearCorrect = "2035"

        var monthCorrect = if (month.toInt() < 1) "01" else month
        if (monthCorrect.toInt() > 12) monthCorrect = "12"

        // The day limit uses the corrected year and month, so 31.02.2023 becomes 28.02.2023 and
        // 31.13.2023 becomes 31.12.2023.
        val maxDaysThisMonth = Utils().getActualMaximumDayOfMonth(yearCorrect, monthCorrect)
        var dayCorrect = if (day.toInt() < 1) "01" else day
        if (dayCorrect.toInt() > maxDaysThisMonth) dayCorrect = Utils().getTwoDigitMonthNumberAsString(maxDaysThisMonth)

        var errorMessage = ""

        // The parts are compared as strings, so a part differs only when it was clamped.
        if (yearCorrect != year) {
            errorMessage += "Указан недопустимый год $year.\n"
        }
        if (monthCorrect != month) {
            errorMessage += "Указан недопустимый месяц $month.\n"
        }
        if (dayCorrect != day) {
            errorMessage += "Указан недопустимый день $day.\n"
        }

        if (errorMessage != "") {
            errorMessage += "\nДата будет изменена на $dayCorrect.$monthCorrect.$yearCorrect.\nПроверьте дату и повторите попытку сохранения"

            Utils.showOkMessage(
                context!!,
                "\"$fieldNameToExplain\" не по формату", errorMessage
            )
            // The corrected date is written back and true is returned, so the user can review it
            // before saving again.
            et.setText("$dayCorrect.$monthCorrect.$yearCorrect")
            noError = true
        }
        return noError
    }

    /**
     *  - проверка на наличие такого же штрих-кода в БД
     *  - true - если штрих-код найден в БД
     */
    private fun isSameCodeExistsInDB(code: String): Boolean {
        for (goods in goodList) {
            // Exact string match against each code's string form, with no trimming.
            if (goods.code.toString() == code) return true
        }
        return false
    }

    private fun isValidCategoryFields(): Boolean {
        // Leading and trailing spaces are trimmed. The field is rewritten only when trimming
        // changed it, and the caret is moved to the end.
        val oldText = view!!.findViewById<CustomTextInputEditText>(R.id.editTextEditCategoryName).text.toString()
        val newText = view!!.findViewById<CustomTextInputEditText>(R.id.editTextEditCategoryName).text.toString().trim()
        if (newText != oldText) {
            view!!.findViewById<CustomTextInputEditText>(R.id.editTextEditCategoryName).setText(newText)
            view!!.findViewById<CustomTextInputEditText>(R.id.editTextEditCategoryName).setSelection(newText.length)
        }
        return if (newText == "") {
            return false
        } else {
            true
        }
    }

    private fun showMessageConfirmNoPhoto() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("Подтверждение")
        builder.setMessage("Фотография не выбрана, продолжить?")
        // The save or update path is chosen from stateWindow at the moment the button is tapped,
        // not when the dialog was built.
        builder.setPositiveButton("Да, сохранить без фото") { dialogInterface, _ ->
            if (stateWindow == WindowState.GOOD_CREATE) sentGoodToSaveWithoutPic()
            if (stateWindow == WindowState.GOOD_UPDATE) sentGoodToUpdateWithoutPic()
            changeWindowState(WindowState.DEFAULT)
            changeFabState(FabState.ADD)
            dialogInterface.dismiss()
        }
        builder.setNeutralButton("Вернуться") { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        dialog = builder.create()
        dialog?.show()
        // Dialog buttons exist only after show(), so styling must come after it.
        dialog?.let {
            it.getButton(AlertDialog.BUTTON_NEUTRAL)?.applyStyle(requireContext())
        }
        dialog?.let {
            it.getButton(AlertDialog.BUTTON_POSITIVE)?.applyStyle(requireContext())
        }
    }

    private fun afterSendCategoryToChange(name: String) {
        showProgressCategory()
        // Progress stays visible for create and update. In any other state nothing was sent, so it
        // is hidden at once. The window and FAB are reset in every case.
        when(stateWindow) {
                WindowState.CATEGORY_CREATE -> {
                    Log.e("DatabaseSettingFragment", "category success sent to save --->>>")
                }
                WindowState.CATEGORY_UPDATE -> {
                    if (categoryForUpdate != null) {
                        Log.e("DatabaseSettingFragment", "category success sent to update --->>>")
                    }
                }
                else -> {
                    Log.e("DatabaseSettingFragment", "unclear...")
                    hideProgressCategory()
                }
        }

        changeWindowState(WindowState.DEFAULT)
        changeFabState(FabState.ADD)
    }

    private fun showMessageConfirmRemoveAll() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("Подтверждение")
        // Tab 0 clears categories together with goods, and tab 1 clears goods only. Any other
        // position throws.
        when(currentTabPosition) {
            0 -> builder.setMessage("Все Категории и Товары будут удалены. Продолжить?")
            1 -> builder.setMessage("Все Товары будут удалены. Продолжить?")
            else -> throw IllegalStateException("Illegal currentTabPosition = $currentTabPosition in fun showMessageConfirmRemoveAll() on try set message")
        }
        builder.setPositiveButton("Да, удалить") { dialogInterface, _ ->
            when(currentTabPosition) {
                0 -> sentToRemoveAllCategories()
                1 -> {
                    sentToRemoveAllGoods()
                    // Once goods are cleared, the categories tab is made active again.
                    changeTabCategoriesState(TabCategoriesState.ACTIVE)
                }
                else -> throw IllegalStateException("Illegal currentTabPosition = $currentTabPosition in fun showMessageConfirmRemoveAll() on setPositiveButton()")
            }
            dialogInterface.dismiss()
        }
        builder.setNegativeButton("Вернуться") { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        dialog = builder.create()
        dialog?.show()
        dialog?.let {
            it.getButton(AlertDialog.BUTTON_NEGATIVE)?.applyStyle(requireContext())
        }
        dialog?.let {
            it.getButton(AlertDialog.BUTTON_POSITIVE)?.applyStyle(requireContext())
        }
    }

    private fun showMessageConfirmRemoveChosenCategories() {
        calculateIdsCategoriesToDelete()
        // Only requests goods counts for the ticked categories and shows progress. No confirmation
        // dialog is built here.
        viewModelCategories.goodsCountOfCategories(idsCategoriesToDelete)
        showProgressCategory()
    }

    private fun showMessageConfirmRemoveChosenGoods() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("Подтверждение")
        builder.setMessage("Отмеченные Товары будут удалены. Продолжить?")
        builder.setPositiveButton("Да, удалить") { dialogInterface, _ ->
            sentToRemoveChosenGoods()
            changeTabCategoriesState(TabCategoriesState.ACTIVE)
            doEditMode(EditMode.EDIT)
            dialogInterface.dismiss()
        }
        builder.setNegativeButton("Вернуться") { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        dialog = builder.create()
        dialog?.show()
        dialog?.let {
            it.getButton(AlertDialog.BUTTON_NEGATIVE)?.applyStyle(requireContext())
        }
        dialog?.let {
            it.getButton(AlertDialog.BUTTON_POSITIVE)?.applyStyle(requireContext())
        }
    }

    private fun calculateIdsCategoriesToDelete() {
        val tabCatFrag = viewPager2Adapter.fragmentInTab(0) as TabCategoriesFragment
        val listChecked = tabCatFrag.checkedCategories()
        // Rebuilt on every call so ticks from an earlier removal are not carried over.
        idsCategoriesToDelete = mutableListOf()
        // Relies on mapIdCategories iterating in insertion order, matching the row order of
        // checkedCategories(). listChecked must have at least as many entries as the map.
        for ((i, idCat) in mapIdCategories.values.withIndex()) {
            if (listChecked[i]) idsCategoriesToDelete.add(idCat)
        }
    }
}
