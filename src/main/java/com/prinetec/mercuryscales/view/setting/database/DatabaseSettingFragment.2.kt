package com.prinetec.mercuryscales.view.setting.database

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.category.Category
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.utils.applyStyle
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.CustomTextInputEditText
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel
import com.prinetec.mercuryscales.view.setting.SettingsViewModel
import com.prinetec.mercuryscales.view.setting.tables.CatViewModel
import com.prinetec.mercuryscales.view.setting.tables.ProductViewModel
import java.util.regex.Pattern

class DatabaseSettingFragment : BaseFragment(),
    GoodsGalleryAdapter.ClickListener, TabCategoriesFragment.Callbacks,
    TabGoodsFragment.Callbacks {

    companion object {
        const val TAG = "DatabaseSettingFragment"

        @JvmStatic
        fun newInstance() = DatabaseSettingFragment()
    }

    private lateinit var viewModelCategories: CategoriesViewModel
    private lateinit var viewModelGoods: GoodsViewModel
    private lateinit var catViewModel: CatViewModel
    private lateinit var productViewModel: ProductViewModel
    private lateinit var viewModelSettings: SettingsViewModel

    var dialog: AlertDialog? = null
    private var imm: InputMethodManager? = null
    private var categoriesAdminPagingAdapter: CategoriesAdminPagingAdapter? = null
    private var goodsAdminPagingAdapter: GoodsAdminPagingAdapter? = null
    private var categoryForUpdate: Category? = null

    private var goodForUpdate: Goods? = null

    private var isFirstStart = false
    private var isJustOnStopCalled = false

    private var modeEdit: EditMode = EditMode.OFF

    private var stateWindow: WindowState = WindowState.DEFAULT
    private var stateTabCategories: TabCategoriesState = TabCategoriesState.ACTIVE
    private var stateTabGoods: TabGoodsState = TabGoodsState.ACTIVE
    private var stateFab: FabState = FabState.ADD
    private var stateCheckboxesCategory: CheckboxesCategoryState =
        CheckboxesCategoryState.UNCHECKABLE
    private var stateCheckboxesGood: CheckboxesGoodState = CheckboxesGoodState.UNCHECKABLE
    private var stateButtonDelete = ButtonDeleteState.VISIBLE_INACTIVE
    private var stateButtonEdit = ButtonEditState.GONE

    private var selectedPhotoName = "<photo_name>"
    private var userTextValidDate = ""
    private var goodList: List<com.prinetec.mercuryscales.data.goods.Goods> = listOf()
    private var idCategoryInSpinner = -1L
    internal var textGoodName = ""
    private var textGoodPrice = ""
    private var textBeforeGoodPrice = ""
    private var idsCategoriesToDelete: MutableList<Long> = mutableListOf()
    private var mapIdCategories: MutableMap<Int, Long> = mutableMapOf()

    private var callbacks: Callbacks? = null
    private var fragmentTabCategories: TabCategoriesFragment? = null
    private var fragmentTabGoods: TabGoodsFragment? = null
    private var isCategoryInProgress = false
    private var isGoodInProgress = false

    private var currentTabPosition = 0

    private var firstAvailableCodeForUser: String? = null
    private var spinnerAdapter: ArrayAdapter<String>? = null
    private var tabStrip: LinearLayout? = null
    private var viewPager2Adapter: ViewPager2Adapter? = null

    private val enterValue = "Введите значение"
    private val enterValueDate = "ДД.ММ.ГГГГ"

    // Starts with a letter, followed by up to 49 letters, digits, spaces, brackets, dashes, '+', '.' or ','
    private val patternValid: Pattern = Pattern.compile(
        "^\\p{L}+[\\p{L}\\p{Nd}\\p{Zs}\\p{Ps}\\p{Pe}\\p{Pd}+.,]{0,49}$",
        Pattern.CASE_INSENSITIVE
    )
    private val messageValidSymbols =
        "Убедитесь, что первый символ - буква.\nПоле может также содержать: цифры, пробелы, скобки, дефисы, плюсы, точки и запятые"

    /**
     * Implemented by the host to show or hide shared progress and to close dialogs this screen
     * opened.
     */
    interface Callbacks {
        fun onShowProgress()
        fun onHideProgress()
        fun ensureDialogsWillBeDismissed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The context is non-null here because onCreate runs after the fragment is attached.
        imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // These assignments complete only when the host is an AppCompatActivity. Otherwise the
        // first `?: return` leaves this and every later view model uninitialised, and
        // onViewCreated reads them.
        viewModelCategories = getAppCompatActivity()?.obtainViewModel(CategoriesViewModel::class.java) ?: return
        viewModelGoods = getAppCompatActivity()?.obtainViewModel(GoodsViewModel::class.java) ?: return
        catViewModel = getAppCompatActivity()?.obtainViewModel(CatViewModel::class.java) ?: return
        productViewModel = getAppCompatActivity()?.obtainViewModel(ProductViewModel::class.java) ?: return
        viewModelSettings = getAppCompatActivity()?.obtainViewModel(SettingsViewModel::class.java) ?: return
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_database_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        initViews()
        // A null state means a fresh start rather than a recreation, so the progress indicator is
        // shown only then.
        if (savedInstanceState == null) {
            isFirstStart = true
            showProgress()
        }
        initData()
        observeLiveDataCategories()
        observeLiveDataCategory()
        observeLiveDataGoods()
        observeLiveDataGood()
        observeLiveDataPicOfGood()
        observeCallbacks()
        observeLiveDataSettings()

        // The view model reports results through this listener, and each handler runs against the
        // current view.
        viewModelCategories.setInternalEvents(object : CategoriesViewModel.InternalEvents {

            override fun onEnsureDbDialogsDismissed() {
                // The dialog can be absent or already closed, so dismiss is called only on one
                // that is showing.
                if (dialog != null && dialog!!.isShowing) {
                    dialog!!.dismiss()
                }
            }

            // A count of zero gives the plain confirmation; a positive count adds a warning with
            // that number of goods that will also be removed.
            override fun onLoadCount(count: Int) {
                val ss: String = if (count > 0) {
                    "Отмеченные Категории будут удалены." + "\n\n" + "ВНИМАНИЕ! Также будут удалены их Товары в количестве: " + count + "\n(для более подробной информации перейтите во вкладку \"ТОВАРЫ\")." + "\n\n" + "Продолжить?"
                } else {
                    "Отмеченные Категории будут удалены." + "\n\n" + "Продолжить?"
                }
                // The progress indicator is hidden before the dialog opens, so it never stays over
                // the confirmation.
                hideProgressCategory()
                val builder: androidx.appcompat.app.AlertDialog.Builder =
                    androidx.appcompat.app.AlertDialog.Builder(
                        ContextThemeWrapper(
                            requireContext(), R.style.AlertDialogCustom
                        )
                    )
                builder.setTitle("Подтверждение")
                builder.setMessage(ss)
                builder.setPositiveButton(
                    "Да, удалить"
                ) { di, which ->
                    sentToRemoveChosenCategories()
                    // After sending the removal, the screen returns to EDIT mode, which resets the
                    // checkbox selection state.
                    doEditMode(EditMode.EDIT)
                    di.dismiss()
                }
                builder.setNegativeButton(
                    "Вернуться"
                ) { di, _ ->
                    di.dismiss()
                }
                // Kept in the field so onEnsureDbDialogsDismissed can close it; each call replaces
                // the reference to the previous dialog.
                dialog = builder.create()
                dialog?.show()
                // AlertDialog creates its buttons only during show(), so styling them before
                // show() would find null and do nothing.
                dialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.applyStyle(requireContext())
                dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.applyStyle(requireContext())
            }

            // A non-empty list means another category already uses the typed name, so the change
            // is refused; an empty list lets it proceed.
            override fun onLoadMatchesIds(ids: List<Long>) {
                // The name is read from the field when the callback arrives, not when the check
                // was requested.
                val categoryName =
                    requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditCategoryName).text.toString()
                if (ids.isNotEmpty()) {
                    Utils.showOkMessage(
                        requireContext(),
                        "Не уникальное имя",
                        "Категория с именем \"" + categoryName + "\" уже существует.\nВведите другое"
                    )
                } else {
                    afterSendCategoryToChange(categoryName)
                }
            }

            override fun onHideProgress() {
                callbacks?.onHideProgress()
            }

        })
    }
}
