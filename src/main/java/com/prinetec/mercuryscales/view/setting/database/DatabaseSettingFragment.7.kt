package com.prinetec.mercuryscales.view.setting.database

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.view.CustomTextInputEditText
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel
import com.prinetec.mercuryscales.view.setting.SettingsViewModel
import com.prinetec.mercuryscales.view.setting.tables.CatViewModel
import java.util.regex.Pattern

class DatabaseSettingFragment : BaseFragment(),
        GoodsGalleryAdapter.ClickListener,
        TabCategoriesFragment.Callbacks,
        TabGoodsFragment.Callbacks {
    interface Callbacks {
        fun onShowProgress()
        fun onHideProgress()
        fun ensureDialogsWillBeDismissed()
    }

    private var callbacks: Callbacks? = null

    private lateinit var catViewModel: CatViewModel
    private lateinit var viewModelCategories: CategoriesViewModel
    private lateinit var viewModelGoods: GoodsViewModel

    lateinit private var viewModelSettings: SettingsViewModel

    private var modeEdit: EditMode =
        EditMode.OFF
    private var stateWindow: WindowState =
        WindowState.DEFAULT
    private var stateTabCategories: TabCategoriesState =
        TabCategoriesState.ACTIVE
    private var stateFab: FabState =
        FabState.ADD
    private var stateButtonDelete: ButtonDeleteState =
        ButtonDeleteState.VISIBLE_INACTIVE

    // Список текущих товаров. Хранится для работы с данными в таблице товаров
    private var goodList: List<Goods> = emptyList()
    // Сам первый свободный код (в виде 4 символов 0002)
    private var firstAvailableCodeForUser: String? = null
    // Текущий показываемый Таб 0-категории, 1-товары
    private var currentTabPosition: Int = 0


    // Edit Category/Good params
    // Переменная, в которую запихиваю товар для обновления
    private var goodForUpdate: Goods? = null

    /**
     * Товар для обновления получен: запоминаем его, заполняем поля
     * и настраиваем возможность их редактирования
     */
    private fun onGoodForUpdateLoaded(good: Goods) {
        System.out.println("** pic |> G--name:${good.name}--pic:${good.pic}")
        goodForUpdate = good
        // Fields are filled before their focusability is set. In GOOD_SHOW they stay read-only.
        fillEditGoodFields(good) // Заполняем сразу поля товара
        Log.e("QWERQWER", "============================ stateWindow $stateWindow")
        when (stateWindow) {
        // В режиме просмотра поля товара не редактируются
            WindowState.GOOD_SHOW -> goodFocusable(false)
            else -> goodFocusable(true)
        }
        hideProgressGood()
    }

    private fun observeLiveDataGoods() {
        viewModelGoods.allGoodsLiveData.observe(viewLifecycleOwner) {
            // This is recomputed on every emission, so the suggestion follows inserts and deletes.
            firstAvailableCodeForUser = findFirstAvailableCodeForUser(it)
            Log.e("DatabaseSettingFragment", "=========== ${it.size} товара(ов) обозреваем =========== firstAvailableCodeForUser $firstAvailableCodeForUser")
            // После обновления списка товаров нужно вернуть окно, Fab и Таб
            // в исходное состояние
            ensureRightStateUIAfterUpdate()
            // Проверяем на empty списка товаров и если так, то:
            viewModelGoods.isNotEmptyGoods().let {
                // This it is the isNotEmptyGoods() result, not the emitted list.
                if (it) { // список не пустой
                    // Проверка на mode и активность кнопки delete
                    // существует, если мы на этой вкладке и в режиме edit
                    if (currentTabPosition == 1) {
                        if (modeEdit == EditMode.EDIT) {
                            if (stateButtonDelete != ButtonDeleteState.VISIBLE_INACTIVE) {
                                changeButtonDeleteState(ButtonDeleteState.VISIBLE_INACTIVE)
                            }
                        }
                    }
                } else { // произошла зачистка таблицы товаров
                    // When the table is emptied, edit mode is forced so that goods can be added
                    // again.
                    if (modeEdit != EditMode.EDIT) {
                        doEditMode(EditMode.EDIT)
                    }
                }
            }
            // This is assigned last, so the calls above still see the previous list in goodList.
            goodList = it
        }
    }

    /**
     * Вызывается, когда у товаров произошло обновление из базы данных.
     * Здесь производится коррекция отображаемого компонента:
     * Окно/Таб/кнопка Fab
     */
    private fun ensureRightStateUIAfterUpdate() {
        // Dialogs are dismissed first, because the window they were opened from is about to be
        // reset.
        callbacks?.ensureDialogsWillBeDismissed()
        // Если сейчас в каком-либо окне (редактирование, просмотр), то вернуться в дефолт
        System.out.println(">:<<:> ~2")
        if (stateWindow != WindowState.DEFAULT) {
            System.out.println(">:<<:> ~2.1")
            changeWindowState(WindowState.DEFAULT)
            // Если нет в mode edit-е изменения (добавить, редактировать) на фабе, то назад в GONE
            if (modeEdit == EditMode.OFF) changeFabState(FabState.GONE)
            else {
                if (stateFab != FabState.ADD) {
                    changeFabState(FabState.ADD) // надо сменить состояние fab
                }
            }
        }
        // Если ранее пришло обновление БД и при этом был выбран 2-ой Таб
        if (stateTabCategories != TabCategoriesState.ACTIVE) {
            changeTabCategoriesState(TabCategoriesState.ACTIVE)
        }
    }

    private fun observeCallbacks() {
        viewModelCategories.internalEvents
    }
    // Выбрать этот код (предложить пользователю) в окне текущего ввода
    private fun suggestCodeToUser() {
        System.out.println(">>> firstAvailableCodeForUser $firstAvailableCodeForUser")
        // A null code leaves the field as it is.
        firstAvailableCodeForUser?.let {
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode)
                .setText(it)
        }
    }

    /**
     * Найти первый свободный код товара для пользователя.
     */
    private fun findFirstAvailableCodeForUser(goods: List<Goods>): String? {
        // An empty table has no taken codes, so the first code is always "0001".
        if (goods.isEmpty()) return "0001"
        val listNumCodes: MutableList<Int> = mutableListOf<Int>()
        goods.forEach { listNumCodes.add(it.code) }
        // The codes are sorted so the walk below can stop at the first gap. For example, codes 1,
        // 2, 4 give "0003", and codes 1, 2, 3 give "0004".
        listNumCodes.sort()
        var firstAvailableCode: Int
        try {
            val codesCount = listNumCodes.size
            firstAvailableCode = 1
            // firstAvailableCode is the smallest code not yet seen. It moves up by one for each
            // code that is not above it.
            for (intCode in listNumCodes) {
                // A code above the counter means the counter value is unused. Anything past 9999
                // is reported as null, the same as a full table.
                if (firstAvailableCode < intCode) return if (firstAvailableCode > 9999) null else toCodeString(firstAvailableCode)
                else firstAvailableCode++
                if (firstAvailableCode > codesCount) {
                    // Пропусков нет — берём код, следующий за последним
                    if (firstAvailableCode <= 9999) // < 10000
                        // This is reached after the last code with no gap, when the counter is
                        // count + 1.
                        return toCodeString(firstAvailableCode)
                    else return null
                }
            }
        } catch (e: IllegalArgumentException) {
            Log.e("TAG", "IllegalArgumentException|IllegalArgumentException")
            e.printStackTrace()
        }
        // Null means no free code in 1..9999.
        return null
    }

    /**
     * Преобразовать число в четырёхзначный код с ведущими нулями
     */
    @Throws(IllegalArgumentException::class)
    private fun toCodeString(intCode: Int): String? {
        var strCode: String? = intCode.toString()
        // The longest pattern must be tested first. contains() would also find \d{2} inside a
        // four-digit string. For example, 7 becomes "0007", 42 becomes "0042", and 123 becomes
        // "0123".
        when {
            (strCode!!.contains(Regex( "\\d{5}" ))) ->
                throw IllegalArgumentException("" +
                        "Int argument intCode=$intCode has more than four (4) characters."
                )
            (strCode.contains(Regex( "\\d{4}" ))) -> { }
            // Иначе менее 4 символов - дополнить нулями до полного кода из четырёх цифр
            (strCode.contains(Regex( "\\d{3}" ))) -> strCode = "0${strCode}"
            (strCode.contains(Regex( "\\d{2}" ))) -> strCode = "00${strCode}"
            (strCode.contains(Regex( "\\d{1}" ))) -> strCode = "000${strCode}"
            else -> return null
        }
        return strCode
    }

    private fun observeLiveDataPicOfGood() {
        viewModelGoods.picOfGoodLiveData.observe(viewLifecycleOwner) {
            System.out.println("** pic :>-:> selectedBitmapPath: ${viewModelGoods.selectedBitmapPath}")
            // Если пользователь выбрал image, то во ViewModel сохраняется путь = имя файла
            viewModelGoods.selectedBitmapPath?.let { selectedBitmapPath ->
                var bitmapToSave: Bitmap? = null
                // A null pickerPicUri throws inside the try. That exception is caught, so nothing
                // is saved.
                try {
                    bitmapToSave = BitmapFactory.decodeStream(
                        requireContext().contentResolver.openInputStream(
                            viewModelGoods.pickerPicUri!!
                        )
                    )
                } catch (e: Exception) {
                    System.out.println("** pic :>-:> ERROR")
                    e.printStackTrace()
                }
                System.out.println("** pic :>-:> bitmapToSave: $bitmapToSave")
                if (bitmapToSave != null) {
                    // The file is saved under the emitted value it. selectedBitmapPath only
                    // decides whether a save is attempted.
                    Utils.saveBitmapFileToAppImages(
                        bitmapToSave, it,
                        requireContext()
                    )
                    Log.e("DatabaseSettingFragment", ":>-:> SUCCESS: Image file $selectedBitmapPath must be saved to private app images folder now")
                }
            }
        }
    }

    private fun observeLiveDataSettings() {
        viewModelSettings.saveCategoriesEvent.observe(viewLifecycleOwner) {
            catViewModel.routeSave(it) // it: true — create, false — update
        }
        viewModelSettings.saveProductsEvent.observe(viewLifecycleOwner) { }
    }

    /**
     * VALIDATIONS
     */
    private val messageValidSymbols: String
    private val patternValid: Pattern
    private val enterValue: String

    private fun validateAndSentToSaveCurrentEnteredCategory(): Boolean {
        if (!isValidCategoryFields()) {
            showHintShouldBeTextCategory()
        }
        else {
            val categoryName = requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditCategoryName)
                .text.toString()
            // Проверка имени на содержание запретных символов
            if (!patternValid.matcher(categoryName).find()) {
                Utils.showOkMessage(requireContext(), "\"Наименование\" не по формату", messageValidSymbols)
                return false
            }
            else
                viewModelCategories.checkExistingName(categoryName)
        }
        // Every path returns false. A valid name is only passed to checkExistingName, and that
        // outcome is not reflected here.
        return false
    }

    private fun sentGoodToSaveWithAutoPic() {
        showProgressGood()
    }

    private fun sentToUpdateWithAutoPic() {
        showProgressGood()
    }

    private fun sentGoodToSaveWithoutPic() {
        showProgressGood()
        Log.e("DatabaseSettingFragment", "good success sent to save WITHOUT pic --->>>")
    }

    private fun sentGoodToUpdateWithoutPic() {
        showProgressGood()
        Log.e("DatabaseSettingFragment", "good success sent to update WITHOUT pic --->>>")
    }

    private fun showMessageNoMoreCodes() {
        Utils.showOkMessage(
            requireContext(), "Ошибка переполнения базы",
            "Все коды товаров заняты (максимум товаров: 9999)"
        )
    }

    /**
     * Определить корректность параметра цены (+ сообщение, если не корректно)
     * @return true — Цена корректна
     */
    private fun isValidPrice(): Boolean {
        Log.e("testtt", "in fun isValidPrice()")
        val priceEditText = requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodPrice)
        var price = priceEditText.text.toString()
        // An empty field only shows the hint, with no message dialog.
        if (price == "") {
            priceEditText.hint = enterValue // показать подсказку
            return false
        }
        // EditText не пустой
        else {
            // The entry is normalised and written back to the field before the format check. For
            // example, "12" becomes "12.00", "12." becomes "12.00", and "12.5" becomes "12.50".
            when {
                (!price.contains(".")) -> { // Если пользователь не ввёл точку, то сам добавляю её и 00
                    price = "$price.00"
                    priceEditText.setText(price)
                }
                (price.contains(Regex("\\.$"))) -> { // Если пользователь не ввёл цифры после точки, то сам добавляю 00
                    price = "${price}00"
                    priceEditText.setText(price)
                }
                (price.contains(Regex("\\.\\d$"))) -> {
                    price = "${price}0"
                    priceEditText.setText(price)
                }
            }
            // Если не по формату, то сообщение об этом и выйти
            if (!price.contains(Regex("^\\d{1,4}\\.\\d{2}$"))) {
                messageWrongPriceFormat()
                return false
            }
        }
        return true
    }
    private fun messageWrongPriceFormat() {
        // context!! throws if the fragment is not attached.
        Utils.showOkMessage(
            context!!,
            "\"Цена\" указана не по формату",
            "Минимальное значение\n" +
                    "0\n" +
                    "\n" +
                    "Максимальное значение\n" +
                    "9999.99"
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(): DatabaseSettingFragment {
            return DatabaseSettingFragment()
        }
    }
}
