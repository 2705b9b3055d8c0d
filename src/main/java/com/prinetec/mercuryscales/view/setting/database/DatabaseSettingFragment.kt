/*
 * Runs the database settings screen: two paged tabs for categories and goods, plus panels that
 * replace the tabs to create, update or show one record. onViewCreated builds adapters and
 * listeners, starts the loads and subscribes to view-model LiveData; each list emission refreshes
 * the category spinner, the next free goods code, and the button, tab and FAB states. User actions
 * go through doEditMode (OFF, EDIT, DELETE) and changeWindowState, and saves and deletions pass a
 * confirmation dialog before they reach a view model. Progress shown for a request is hidden when
 * the matching list emits again.
 */
package com.prinetec.mercuryscales.view.setting.database

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.textfield.TextInputLayout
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
import com.prinetec.mercuryscales.view.imagePicker.PumpedImagePicker
import com.prinetec.mercuryscales.view.setting.SettingsViewModel
import com.prinetec.mercuryscales.view.setting.tables.CatViewModel
import com.prinetec.mercuryscales.view.setting.tables.ProductViewModel
import com.redmadrobot.inputmask.MaskedTextChangedListener
import com.redmadrobot.inputmask.helper.AffinityCalculationStrategy
import java.util.regex.Pattern

private const val CODE_PICK_PHOTO = 711

/**
 * Hosts the category and goods tabs and keeps the edit-screen state (mode, tabs, FAB, checkboxes,
 * delete button, progress) in the fields below. Each change goes through a changeXxxState method
 * that stores the value and updates the views.
 *
 * This screen switches between the category/goods tabs and modal create/update/show windows. Each
 * change* function stores its state field and then updates the matching views.
 *
 * Suppresses the lint hint for maps keyed by Int, such as mapIdCategories.
 */
@SuppressLint("UseSparseArrays")
class DatabaseSettingFragment : BaseFragment(),
    GoodsGalleryAdapter.ClickListener, TabCategoriesFragment.Callbacks,
    TabGoodsFragment.Callbacks {

    companion object {
        const val TAG = "DatabaseSettingFragment"

        @JvmStatic
        fun newInstance() = DatabaseSettingFragment()

        /**
         * Position of the categories tab. Every when on currentTabPosition treats 1 as goods and
         * any other value as an illegal state that throws.
         */
        private const val TAB_CATEGORIES_NUMBER = 0

        /**
         * Value that selectedPhotoName holds until onPhotoClick stores a name.
         */
        private const val PHOTO_EMPTY_NAME = "<photo_name>"
    }

    /**
     * Receives the category calls this screen makes (paging load, loadCategory, insert, update,
     * remove, name check, goods count) and reports back through its LiveData and the
     * internalEvents object set in onViewCreated.
     */
    private lateinit var viewModelCategories: CategoriesViewModel
    /**
     * Receives goods loads, saves, updates and removals. It holds pickerPicUri and
     * selectedBitmapPath for a picked photo and publishes allGoodsLiveData, goodLiveData and
     * picOfGoodLiveData.
     */
    private lateinit var viewModelGoods: GoodsViewModel
    /**
     * Supplies categoriesAdminLiveData, the full category list behind the spinner, mapIdCategories
     * and the empty/full flags, and receives routed save events.
     */
    private lateinit var catViewModel: CatViewModel
    /**
     * Supplies the paged goods list, and enteredGood uses it to turn date text into stored values.
     */
    private lateinit var productViewModel: ProductViewModel
    /**
     * Receives row clicks as the current category or product and fragment switches from the add
     * icons, and emits the save events observed in observeLiveDataSettings.
     */
    private lateinit var viewModelSettings: SettingsViewModel

    /**
     * The last dialog built by a showMessage* method or by onLoadCount. Each new dialog replaces
     * the reference, and onEnsureDbDialogsDismissed dismisses it only while it is showing.
     */
    var dialog: AlertDialog? = null
    /**
     * Set in onCreate; onStop, hideKeyboard and showKeyboardOnEditText read it, so none of them
     * may run before onCreate.
     */
    private lateinit var imm: InputMethodManager
    /**
     * Created in initView and null before that, so the LiveData observers use ?. and skip
     * submitting data while it is null.
     */
    private var categoriesAdminPagingAdapter: CategoriesAdminPagingAdapter? = null
    private var goodsAdminPagingAdapter: GoodsAdminPagingAdapter? = null
    /**
     * The category loaded after a row click. afterSendCategoryToChange takes its id for an update;
     * while it is null, the update branch sends nothing.
     */
    private var categoryForUpdate: Category? = null

    // Edit Category/Good params
    // Переменная, в которую запихиваю товар для обновления
    private var goodForUpdate: Goods? = null

    /**
     * Set only when the view is created without saved state. The first categories-list emission
     * clears it and hides the progress shown in onViewCreated, so that hide happens once.
     */
    private var isFirstStart = false
    // When set, the next focus change is ignored once and the flag is cleared
    private var isJustOnStopCalled = false

    //--------------------------------------- states -----------------------------------------------
    // состояния
    private var modeEdit: EditMode = EditMode.OFF

    /**
     * Which panel replaces the tabs; DEFAULT means the tabs are shown. Only changeWindowState
     * writes it, and the FAB, edit button, photo area and dialogs branch on it.
     */
    private var stateWindow: WindowState = WindowState.DEFAULT
    // состояние вкладок
    private var stateTabCategories: TabCategoriesState = TabCategoriesState.ACTIVE
    /**
     * The tab states gate the touch listeners in initTabLayout: an INACTIVE tab swallows touches
     * and is drawn faded.
     */
    private var stateTabGoods: TabGoodsState = TabGoodsState.ACTIVE
    // состояния FAB
    private var stateFab: FabState = FabState.ADD
    // состояния чекбоксов
    private var stateCheckboxesCategory: CheckboxesCategoryState =
        CheckboxesCategoryState.UNCHECKABLE
    /**
     * The checkbox states mirror what was last pushed to the tab fragments, so doEditMode can skip
     * hide calls when the checkboxes are already hidden.
     */
    private var stateCheckboxesGood: CheckboxesGoodState = CheckboxesGoodState.UNCHECKABLE
    // состояния кнопки "удалить" -> R.id.buttonDeleteInDB
    private var stateButtonDelete = ButtonDeleteState.VISIBLE_INACTIVE
    /**
     * changeWindowState(DEFAULT) reads this to tell leaving GOOD_SHOW (VISIBLE_INACTIVE_CLOSE)
     * apart from leaving an edit panel.
     */
    private var stateButtonEdit = ButtonEditState.GONE

    /**
     * Name reported by onPhotoClick; it stays PHOTO_EMPTY_NAME until that callback runs.
     */
    private var selectedPhotoName = PHOTO_EMPTY_NAME
    /**
     * Valid-date text saved when the auto checkbox disables the field and written back when the
     * box is unchecked, so typed text survives checking and then unchecking the box.
     */
    private var userTextValidDate = ""
    // Список текущих товаров. Хранится для работы с данными в таблице товаров
    private var goodList: List<Goods> = listOf()
    /**
     * Category id taken from the spinner. It stays -1 until onItemSelected finds the position in
     * mapIdCategories, and validation refuses to save a good with -1.
     */
    private var idCategoryInSpinner = -1L
    /**
     * The last accepted good name. GoodNameTextWatcher writes it and puts it back into the field
     * when input passes 32 characters, which is why it is internal rather than private.
     */
    internal var textGoodName = ""
    /**
     * Price text that the price watcher last accepted or rewrote.
     */
    private var textGoodPrice = ""
    /**
     * Field text captured in beforeTextChanged; the leading-dot branch of the price watcher
     * rebuilds the price from it.
     */
    private var textBeforeGoodPrice = ""
    /**
     * Category ids picked for deletion. calculateIdsCategoriesToDelete fills it when the confirm
     * flow starts, and sentToRemoveChosenCategories reuses it.
     */
    private var idsCategoriesToDelete: MutableList<Long> = mutableListOf()
    // service variables
    /**
     * Maps a spinner position to a category id.
     * Maps a category row position to its database id. Clicks on positions with no entry are
     * ignored.
     * fillEditGoodFields takes the spinner position from the iteration order of the values, which
     * for mutableMapOf is insertion order, so entries must be added in the same order as the
     * adapter's items.
     */
    private var mapIdCategories: MutableMap<Int, Long> = mutableMapOf() // <spinner position, category db id>

    /**
     * Host activity cast in onAttach; every progress request and the dialog-dismiss request go
     * through it.
     */
    private var callbacks: Callbacks? = null
    /**
     * Taken from viewPager2Adapter in initTabLayout. The checkbox state methods and the FAB remove
     * flow call into these, so initTabLayout must run before any of them.
     */
    private lateinit var fragmentTabCategories: TabCategoriesFragment
    private lateinit var fragmentTabGoods: TabGoodsFragment
    // переменные прогресса
    private var isCategoryInProgress = false
    /**
     * Per-entity progress flags. showProgressX sets one, and hideProgressX hides only while it is
     * set, so repeated LiveData emissions call onHideProgress at most once per request.
     */
    private var isGoodInProgress = false

    // Текущий показываемый Таб 0-категории, 1-товары
    // 0 - categories tab, 1 - goods tab
    private var currentTabPosition = TAB_CATEGORIES_NUMBER

    // Сам первый свободный код (в виде 4 символов 0002)
    private var firstAvailableCodeForUser: String? = null
    /**
     * Holds the category names in the order of mapIdCategories; updateSpinner replaces its
     * contents wholesale.
     */
    private lateinit var spinnerAdapter: ArrayAdapter<String>
    // информация о вкладках
    private lateinit var tabStrip: LinearLayout
    /**
     * Built in initTabLayout. The delete flows use it again to reach the tab fragments by
     * position.
     */
    private lateinit var viewPager2Adapter: ViewPager2Adapter

    /**
     * Hint placed into an empty required field (good name, price, code) when a save is refused.
     */
    private val enterValue = "Введите значение"
    private val enterValueDate = "ДД.ММ.ГГГГ"

    // Starts with a letter, followed by up to 49 letters, digits, spaces, brackets, dashes, '+', '.' or ','
    private val patternValid: Pattern = Pattern.compile(
        "^\\p{L}+[\\p{L}\\p{Nd}\\p{Zs}\\p{Ps}\\p{Pe}\\p{Pd}+.,]{0,49}$",
        Pattern.CASE_INSENSITIVE
    )
    /**
     * Shown to the user when a category name fails patternValid.
     */
    private val messageValidSymbols =
        "Убедитесь, что первый символ - буква.\nПоле может также содержать: цифры, пробелы, скобки, дефисы, плюсы, точки и запятые"

    /**
     * Implemented by the host to show or hide shared progress and to close dialogs this screen
     * opened. While callbacks is null, every show and hide call does nothing.
     */
    interface Callbacks {
        fun onShowProgress()
        fun onHideProgress()
        fun ensureDialogsWillBeDismissed()
    }

    /**
     * imm is obtained with context!!, so the fragment must already be attached when onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Each view model is fetched from the host activity. If appCompatActivity is null, the
        // method returns here and later reads of the lateinit fields throw
        // UninitializedPropertyAccessException.
        viewModelCategories = appCompatActivity?.obtainViewModel(CategoriesViewModel::class.java) ?: return
        viewModelGoods = appCompatActivity?.obtainViewModel(GoodsViewModel::class.java) ?: return
        catViewModel = appCompatActivity?.obtainViewModel(CatViewModel::class.java) ?: return
        productViewModel = appCompatActivity?.obtainViewModel(ProductViewModel::class.java) ?: return
        viewModelSettings = appCompatActivity?.obtainViewModel(SettingsViewModel::class.java) ?: return
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_database_setting, container, false)
    }

    /**
     * initView runs first to create the adapters and start the paged loads. initViews then builds
     * tabs and listeners and ends with doEditMode(OFF), which needs tabStrip and the tab fragments
     * set up by initTabLayout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        initViews()
        // Only a fresh start shows progress; the first categories-list emission hides it through
        // isFirstStart.
        if (savedInstanceState == null) {
            isFirstStart = true
            showProgress()
        }
        // The loads start before the observers are registered. LiveData hands its latest value to
        // an observer when the observer becomes active, so values that arrive first are still
        // seen.
        initData()
        observeLiveDataCategories()
        observeLiveDataCategory()
        observeLiveDataGoods()
        observeLiveDataGood()
        observeLiveDataPicOfGood()
        observeCallbacks()
        observeLiveDataSettings()

        // These callbacks answer requests made elsewhere in this class: onLoadCount follows
        // goodsCountOfCategories, and onLoadMatchesIds follows checkExistingName.
        viewModelCategories.internalEvents = object : CategoriesViewModel.InternalEvents {

            override fun onEnsureDbDialogsDismissed() {
                if (dialog != null && dialog!!.isShowing) {
                    dialog!!.dismiss()
                }
            }

            // count is the number of goods in the checked categories. A positive count adds a
            // warning with that number to the text. Yes deletes and returns to EDIT mode; the
            // negative button only closes the dialog.
            override fun onLoadCount(count: Int) {
                val message: String = if (count > 0) {
                    "Отмеченные Категории будут удалены." + "\n\n" + "ВНИМАНИЕ! Также будут удалены их Товары в количестве: " + count + "\n(для более подробной информации перейтите во вкладку \"ТОВАРЫ\")." + "\n\n" + "Продолжить?"
                } else {
                    "Отмеченные Категории будут удалены." + "\n\n" + "Продолжить?"
                }
                // showMessageConfirmRemoveChosenCategories showed this progress while the count
                // loaded; it is hidden before the dialog appears.
                hideProgressCategory()
                val builder: androidx.appcompat.app.AlertDialog.Builder =
                    androidx.appcompat.app.AlertDialog.Builder(
                        ContextThemeWrapper(
                            requireContext(), R.style.AlertDialogCustom
                        )
                    )
                builder.setTitle("Подтверждение")
                builder.setMessage(message)
                builder.setPositiveButton(
                    "Да, удалить"
                ) { di, which ->
                    sentToRemoveChosenCategories()
                    // Returns from DELETE to EDIT, which hides the checkboxes, sets the FAB back
                    // to ADD and shows the delete button inactive.
                    doEditMode(EditMode.EDIT)
                    di.dismiss()
                }
                builder.setNegativeButton(
                    "Вернуться"
                ) { di, _ ->
                    di.dismiss()
                }
                // Kept in dialog so that onEnsureDbDialogsDismissed can close it later.
                dialog = builder.create()
                dialog?.show()
                // getButton returns null until show() has built the dialog's views, so the buttons
                // are styled after show.
                dialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.applyStyle(requireContext())
                dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.applyStyle(requireContext())
            }

            // ids holds the categories whose name matches the entered one. Any match blocks saving
            // and shows a message; an empty list continues to afterSendCategoryToChange, which
            // sends the insert or update.
            override fun onLoadMatchesIds(ids: List<Long>) {
                // The name is read from the field again at callback time, after the asynchronous
                // name check.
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

            // Hides the host progress directly, without touching the per-entity flags.
            override fun onHideProgress() {
                callbacks?.onHideProgress()
            }

        }
    }

    private fun initView() {
// CATEGORIES
        categoriesAdminPagingAdapter = CategoriesAdminPagingAdapter().apply {
            addLoadStateListener { }
            setCallbacksCategories(object : CategoriesAdminPagingAdapter.CallbacksCategories {
                // Keeps the header select-all checkbox in step with the adapter: it is checked
                // only when every flag is true.
                override fun onClickedOneCheckbox() {
                    requireView().findViewById<CheckBox>(R.id.checkboxForCategories).isChecked =
                        isAllCategoriesChecked()
                }

                override fun onClickRow(position: Int) {
                    // A position whose item is not loaded returns null and the click is ignored.
                    categoriesAdminPagingAdapter?.getItemByPos(position)?.let { viewModelSettings.changeCurCat(it) }
                }
            })
        }
        requireView().findViewById<RecyclerView>(R.id.listCategoriesDB)?.apply {
            adapter = categoriesAdminPagingAdapter
        }
        // The paged categories arrive later through pagingCategoriesAdminLiveData, observed in
        // observeLiveDataCategories.
        viewModelCategories.loadCategoriesPaging()
// GOODS
        val requestManager = Glide.with(this)
        // The Glide request manager is bound to this fragment and handed to the goods adapter.
        goodsAdminPagingAdapter = GoodsAdminPagingAdapter(requestManager).apply {
            addLoadStateListener { }
            setCallbacksGoods(object : GoodsAdminPagingAdapter.CallbacksGoods {
                override fun onClickOneCheckbox() {
                    requireView().findViewById<CheckBox>(R.id.checkboxForGoods).isChecked =
                        isAllGoodsChecked()
                }

                override fun onClickRow(position: Int) {
                    goodsAdminPagingAdapter?.getItemByPos(position)?.let { viewModelSettings.changeCurProduct(it) }
                    viewModelGoods.lastClickedAdminPosition = position
                }
            })
        }
        requireView().findViewById<RecyclerView>(R.id.listProductsDB)?.apply {
            adapter = goodsAdminPagingAdapter
        }
        // The paged goods arrive later through pagingGoodsAdminLiveData.
        productViewModel.loadGoodsPaging()

// EDIT AND ADD BUTTONS
        requireView().findViewById<ImageView>(R.id.categoryEdit).setOnClickListener {
            // The view's tag works as a toggle. While it is "edit", a click clears it, hides the
            // add and delete icons and sets the plain circle background; otherwise the click sets
            // the tag, shows both icons and uses the gray circle. Which branch the first click
            // takes depends on the tag the layout gives.
            if (it.tag == "edit") {
                (it as ImageView).tag = ""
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
        // Same tag toggle for the goods table's add and delete icons.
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

        // The add icons ask the settings view model to switch to a create fragment instead of
        // opening this screen's own panels.
        requireView().findViewById<ImageView>(R.id.categoryAdd).setOnClickListener {
            viewModelSettings.changeFragment(viewModelSettings.CAT_FRAG_CREATE)
        }
        requireView().findViewById<ImageView>(R.id.productAdd).setOnClickListener {
            viewModelSettings.changeFragment(viewModelSettings.GOOD_FRAG_CREATE)
        }
    }

    /**
     * Full, unpaged lists: categories feed the spinner and the empty/full flags, and goods feed
     * the code suggestion and the duplicate-code check.
     */
    private fun initData() {
        catViewModel.loadAllCategoriesItemUI()
        viewModelGoods.loadAllGoods()
    }

    /**
     * isJustOnStopCalled makes the next focus change after coming back to the screen be ignored
     * once, by whichever field receives it first.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "-:-:--onStop")
        isJustOnStopCalled = true
        // The keyboard is hidden only while the input method is active; hideKeyboard posts the
        // request to the view's queue.
        if (imm.isActive) hideKeyboard()
        // Hides any progress on the host, leaving the per-entity flags as they are.
        hideProgress()
    }

    //// -- INIT ALL --
    private fun initViews() {
        // Order matters: initTabLayout sets tabStrip and the tab fragments that the state methods
        // use, and doEditMode(OFF) at the end applies the initial look.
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
        doEditMode(EditMode.OFF)
    }

    /**
     * The delete button starts hidden; doEditMode, changeWindowState and the list observers show
     * it later.
     */
    private fun initButtonDelete() {
        requireView().findViewById<ImageButton>(R.id.buttonDeleteInDB).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.buttonDeleteInDB).setOnClickListener {
            Log.e(TAG, "===>>> buttonDeleteInDB clicked!")
            // In EDIT a click enters DELETE and dims the other tab, so it can't be opened while
            // checkboxes are up. In DELETE a click returns to EDIT and reactivates that tab. The
            // button is hidden in OFF, so a click there throws.
            when (modeEdit) {
                EditMode.EDIT -> {
                    doEditMode(EditMode.DELETE)
                    // Tab 0 is categories and tab 1 is goods; the other tab is made inactive. Any
                    // other position is treated as a broken state and throws.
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
        // With a panel open in EDIT mode, the click asks whether to save instead of changing mode.
        // Otherwise EDIT and DELETE both go to OFF (DELETE also reactivates the dimmed tab), and
        // OFF either closes a GOOD_SHOW panel or enters EDIT.
        requireView().findViewById<ImageButton>(R.id.buttonEditInDB).setOnClickListener {
            if (stateWindow != WindowState.DEFAULT && modeEdit == EditMode.EDIT) {
                showMessageConfirmDoNotSave()
            } else {
                when (modeEdit) {
                    EditMode.EDIT -> {
                        doEditMode(EditMode.OFF)
                    }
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
        // The picker opens from the photo or from its label in every window state except
        // GOOD_SHOW, which is read-only.
        requireView().findViewById<ImageView>(R.id.imageViewEditGoodAddPhoto).setOnClickListener {
            if (stateWindow != WindowState.GOOD_SHOW) {
                chooseImage()
            }
        }
        requireView().findViewById<TextView>(R.id.textViewEditGoodAddPhoto).setOnClickListener {
            if (stateWindow != WindowState.GOOD_SHOW) {
                chooseImage()
            }
        }
    }

    private fun chooseImage() {
        // Picks a single image from the gallery, with no camera and no video; the result arrives
        // in onActivityResult.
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

        // Two layouts are used: one for the closed spinner and one for the dropdown rows.
        spinnerAdapter = ArrayAdapter<String>(
            spinner.context,
            R.layout.spinner_appearance
        ).apply {
            setDropDownViewResource(R.layout.spinner_appearance_item_in_list)
        }
        spinner.adapter = spinnerAdapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // A position missing from mapIdCategories leaves idCategoryInSpinner unchanged,
                // for example at -1 before any categories have loaded.
                mapIdCategories[position]?.let {
                    idCategoryInSpinner = it
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    // Wires the text fields of the database settings screen (category name, good name, price,
    // code and the two dates) to their focus and text change handling, and shows or hides
    // their clear buttons.
    // Members of this class that initEditTexts uses:
    //   private fun onValidDateFocusChange(owner: DatabaseSettingFragment, text: CustomTextInputEditText, view: View, hasFocus: Boolean)
    //   fun showClearButton(imageView: ImageView)
    //   fun hideClearButton(imageView: ImageView)
    //   fun cursorToEndOfField(editText: EditText)
    //   private fun maskedTextChangedListener(text: CustomTextInputEditText): MaskedTextChangedListener
    //   private fun hideHintShouldBeTextCategory()
    private fun initEditTexts() {

        // Accepted price while typing: one to four digits, a dot, and at most two decimals. 12.5
        // and 12. match; 12 does not, because a dot is required, and the other branches below
        // handle it.
        val PATTERN_VALID_PRICE = "^\\d{1,4}\\.\\d{0,2}$"

        val patternValidPrice = Pattern.compile(PATTERN_VALID_PRICE, Pattern.CASE_INSENSITIVE)


        /*------------ | имя категории | ------------*/
        val editCategoryName: CustomTextInputEditText = requireView().findViewById(R.id.editTextEditCategoryName)
        // Each field's focus listener first consumes isJustOnStopCalled, so after onStop only the
        // first focus change, in one field, is skipped.
        editCategoryName.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (isJustOnStopCalled) {

                isJustOnStopCalled = false
                return@OnFocusChangeListener
            }

            // The clear button appears on focus only if there is text, and disappears whenever
            // focus leaves.
            if (hasFocus) {
                if(editCategoryName.text.toString() != "") {
                    val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditCategoryClearName)
                    showClearButton(imageViewClearName)
                }
            } else {
                val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditCategoryClearName)
                hideClearButton(imageViewClearName)
            }
        }

        editCategoryName.addTextChangedListener(object: TextWatcher{

            override fun afterTextChanged(s: Editable?) {

                // Typing removes the hint that showHintShouldBeTextCategory sets when a save is
                // refused.
                hideHintShouldBeTextCategory()

                if(editCategoryName.text.toString() != "") {
                    val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditCategoryClearName)
                    showClearButton(imageViewClearName)
                } else {
                    val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditCategoryClearName)
                    hideClearButton(imageViewClearName)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })


        /*------------ | имя товара | ------------*/
        val editGoodName: CustomTextInputEditText = requireView().findViewById(R.id.editTextEditGoodName)
        editGoodName.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (isJustOnStopCalled) {

                isJustOnStopCalled = false
                return@OnFocusChangeListener
            }
            if (hasFocus) {
                if(editGoodName.text.toString() != "") {
                    val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearName)
                    showClearButton(imageViewClearName)
                }
            } else {
                val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearName)
                hideClearButton(imageViewClearName)
            }
        }
        // This watcher only toggles the clear button; the next one limits the length.
        editGoodName.addTextChangedListener(object: TextWatcher{

            override fun afterTextChanged(s: Editable?) {

                if(editGoodName.text.toString() != "") {
                    val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearName)
                    showClearButton(imageViewClearName)
                } else {
                    val imageViewClearName = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearName)
                    hideClearButton(imageViewClearName)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // A second watcher on the same field keeps textGoodName current and limits the name to 32
        // characters.
        editGoodName.addTextChangedListener(GoodNameTextWatcher(editGoodName, this))

        /*------------ | цена товара | ------------*/
        val editGoodPrice: CustomTextInputEditText = requireView().findViewById(R.id.editTextEditGoodPrice)
        editGoodPrice.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (isJustOnStopCalled) {

                isJustOnStopCalled = false
                return@OnFocusChangeListener
            }

            // The price is read once and serves both the focus-gained and the focus-lost branch.
            val price = editGoodPrice.text.toString()

            if (hasFocus) {
                if(price != "") {
                    val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearPrice)
                    showClearButton(imageViewClearPrice)
                }
            } else {
                val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearPrice)
                hideClearButton(imageViewClearPrice)

                // On focus loss the price is padded to two decimals: 7 becomes 7.00, 7. becomes
                // 7.00 and 7.5 becomes 7.50; 7.25 is left as it is.
                if(price != ""){
                    if(!price.contains(".")) {
                        editGoodPrice.setText("$price.00")
                    } else if(price.contains("\\.$".toRegex())) {
                        editGoodPrice.setText("${price}00")
                    } else if(price.contains("\\.\\d$".toRegex())) {
                        editGoodPrice.setText("${price}0")
                    }
                }



            }

        }
        editGoodPrice.addTextChangedListener(object: TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                Log.e("TextChangedListener", "::beforeTextChanged::::: s >${s}< :: start >${start}< :: count >${count}< :: after >${after}<")
                // Saved for the leading-dot branch below, which rebuilds the price from the text
                // as it was before the edit.
                textBeforeGoodPrice = s.toString()
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Log.e("TextChangedListener", "::onTextChanged::::::::: s >${s}< :: start >${start}< :: before >${before}< :: count >${count}<")
                // Every change clears the hint that isValidPrice sets on an empty field.
                editGoodPrice.setHint("")
                val priceText = s.toString()

                // Non-empty text is checked against patternValidPrice. Text that fails is
                // rewritten with setText, which re-enters this watcher with the new text, so each
                // rewrite yields text that either matches or reaches a branch that keeps it.
                if(priceText.length > 0) {
                    val originalPriceText = priceText
                    val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearPrice)
                    showClearButton(imageViewClearPrice)


                val priceTextLength = priceText.length

                val matcher = patternValidPrice.matcher(originalPriceText)
                // Matching text is accepted as typed.
                if(matcher.find()){
                    textGoodPrice = originalPriceText

                } else {
                    // в поле только точка
                    if(originalPriceText.contains("^\\.$".toRegex())){
                        // A lone dot becomes 0. with the cursor after the dot.
                        editGoodPrice.setText("0.")
                        textGoodPrice = "0."
                        editGoodPrice.text?.let { editGoodPrice.setSelection(2) }// требуется, чтобы курсор переходил на нужную позицию

                    // текст начинается с точки: ставим "0." перед прежним текстом
                    } else if(originalPriceText.contains("^\\.".toRegex())){
                        // Example: inserting a dot before 5 gives .5 with textBeforeGoodPrice 5,
                        // so the field becomes 0.5. Before 123 it becomes 0.12, because only two
                        // characters of the earlier text are kept.
                        val priceResult = if (textBeforeGoodPrice.length > 2) "0.${textBeforeGoodPrice.substring(0,2)}" else "0.${textBeforeGoodPrice}"
                        editGoodPrice.setText(priceResult)
                        textGoodPrice = priceResult
                        cursorToEndOfField(editGoodPrice)
                    // больше четырёх цифр без точки: вставляем точку после четвёртой
                    } else if(priceTextLength >=5 && !originalPriceText.contains(".")){
                        // Example: 12345 becomes 1234.5. 123456789 becomes 1234.56789 and is cut
                        // to seven characters, 1234.56. On re-entry the result matches the
                        // pattern.
                        var priceResult = "${priceText.substring(0,4)}.${priceText.substring(4,priceText.length)}"
                        // не больше двух знаков после точки
                        if(priceResult.length > 7){
                            priceResult = priceResult.substring(0,7)
                        }

                        editGoodPrice.setText(priceResult)
                        textGoodPrice = priceResult
                        cursorToEndOfField(editGoodPrice)
                    } else if(originalPriceText.contains(".")){
                        // Text with a dot that failed the pattern keeps at most four digits before
                        // and two after: 12.345 becomes 12.34, and 12345.6 becomes 1234.6. With a
                        // second dot only the first two parts survive, so 1.2.3 becomes 1.2.
                        val splittedPrice = priceText.split(".")
                        val splittedPriceSize = splittedPrice.size
                        // обрезаем до четырёх цифр до точки и двух после
                        if(splittedPriceSize > 1) {
                            var priceAfterPoint = splittedPrice[1]
                            if (priceAfterPoint.length > 2) {
                                priceAfterPoint = priceAfterPoint.substring(0, 2)
                            }
                            var priceBeforePoint = splittedPrice[0]
                            if (priceBeforePoint.length > 4) {
                                priceBeforePoint = priceBeforePoint.substring(0, 4)
                            }
                            var priceResult = "$priceBeforePoint."
                            priceResult += priceAfterPoint

                            editGoodPrice.setText(priceResult)
                            textGoodPrice = priceResult
                            cursorToEndOfField(editGoodPrice)
                        } else {
                            textGoodPrice = originalPriceText
                        }
                    // меньше пяти символов без точки
                    } else {
                        // Up to four digits with no dot are kept; the dot and decimals are added
                        // on focus loss or by isValidPrice.
                        textGoodPrice = originalPriceText

                    }
                }
                } else { // поле пустое
                    // An empty field hides the clear button and stores the empty text.
                    val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearPrice)
                    hideClearButton(imageViewClearPrice)
                    textGoodPrice = priceText
                }
            }

            override fun afterTextChanged(s: Editable?) {
                Log.e("TextChangedListener", "::afterTextChanged:::::: s >${s}<")
            }
        })

        /*------------ | код товара | ------------*/
        val editGoodCode: CustomTextInputEditText = requireView().findViewById(R.id.editTextEditGoodCode)
        editGoodCode.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (isJustOnStopCalled) {

                isJustOnStopCalled = false
                return@OnFocusChangeListener
            }

            if (hasFocus) {
                if(editGoodCode.text.toString() != "") {
                    val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearCode)
                    showClearButton(imageViewClearPrice)
                }
            } else {
                val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearCode)
                hideClearButton(imageViewClearPrice)
            }
        }
        editGoodCode.addTextChangedListener(object: TextWatcher{

            override fun afterTextChanged(s: Editable?) {

                // The code field follows the same clear-button rule. Checking the auto box empties
                // the field, which hides the icon here.
                if(s.toString() != "") {
                    val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearCode)
                    showClearButton(imageViewClearPrice)
                } else {
                    val imageViewClearPrice = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearCode)
                    hideClearButton(imageViewClearPrice)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        /*------------ | дата изготовления | ------------*/
        val editGoodMadeDate: CustomTextInputEditText = requireView().findViewById(R.id.editTextEditGoodMadeDate)

        // installOn attaches the mask to the field, and the placeholder of the returned listener
        // becomes the hint.
        val madeDateMLC = maskedTextChangedListener(editGoodMadeDate)
        editGoodMadeDate.setHint(madeDateMLC.placeholder())

        editGoodMadeDate.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (isJustOnStopCalled) {

                isJustOnStopCalled = false
                return@OnFocusChangeListener
            }

            if (hasFocus) {
                if(editGoodMadeDate.text.toString() != "") {
                    val imageViewClearMadeDate = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearMadeDate)
                    showClearButton(imageViewClearMadeDate)
                }
            } else {
                val imageViewClearMadeDate = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearMadeDate)
                hideClearButton(imageViewClearMadeDate)

            }
        }



        editGoodMadeDate.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {

                if(s.toString() != "") {
                    val imageViewClearMadeDate = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearMadeDate)
                    showClearButton(imageViewClearMadeDate)
                } else {
                    val imageViewClearMadeDate = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearMadeDate)
                    hideClearButton(imageViewClearMadeDate)
                    // Emptying the field turns the hint grey again.
                    editGoodMadeDate.setHintTextColor(editGoodMadeDate.resources.getColor(R.color.color_GREY))
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })


        /*------------ | дата реализации | ------------*/
        val editGoodValidDate: CustomTextInputEditText = requireView().findViewById(R.id.editTextEditGoodValidDate)
        val validDateMLC = maskedTextChangedListener(editGoodValidDate)
        editGoodValidDate.setHint(validDateMLC.placeholder())
        // Same rule as the other focus listeners, routed through onValidDateFocusChange.
        editGoodValidDate.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            onValidDateFocusChange(this, editGoodValidDate, view, hasFocus)
        }

        editGoodValidDate.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {

                    if (s.toString() != "") {
                        val imageViewClearValidDate = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearValidDate)
                        showClearButton(imageViewClearValidDate)
                    } else {
                        val imageViewClearValidDate = requireView().findViewById<ImageView>(R.id.imageViewEditGoodClearValidDate)
                        hideClearButton(imageViewClearValidDate)
                        editGoodValidDate.setHintTextColor(editGoodValidDate.resources.getColor(R.color.color_GREY))
                    }

            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

    }

    /**
     * The one call site passes this fragment as owner, so the flag it consumes is the same field
     * the inline listeners use.
     */
    private fun onValidDateFocusChange(owner: DatabaseSettingFragment, text: CustomTextInputEditText, view: View, hasFocus: Boolean) {
        if (owner.isJustOnStopCalled) {
            owner.isJustOnStopCalled = false
        } else if (hasFocus) {
            if (text.text.toString() != "") {
                showClearButton(requireView().findViewById(R.id.imageViewEditGoodClearValidDate))
            }
        } else {
            hideClearButton(requireView().findViewById(R.id.imageViewEditGoodClearValidDate))
        }
    }

    /**
     * INVISIBLE keeps the icon's space in the layout, unlike GONE, which goodFocusable uses.
     */
    fun showClearButton(imageView: ImageView) {
        imageView.visibility = View.VISIBLE
    }

    fun hideClearButton(imageView: ImageView) {
        imageView.visibility = View.INVISIBLE
    }

    private fun initTabLayout() {
        // Matches the pager's first page; see isSaveEnabled below.
        currentTabPosition = 0
        viewPager2Adapter = ViewPager2Adapter(this)

        // The tab fragments are taken from the adapter by position and wired to this class's
        // callbacks before the pager is attached.
        fragmentTabCategories = viewPager2Adapter.fragmentInTab(0) as TabCategoriesFragment
        fragmentTabCategories.setCallbacks(this)
        fragmentTabGoods = viewPager2Adapter.fragmentInTab(1) as TabGoodsFragment
        fragmentTabGoods.setCallbacks(this)

        requireView().findViewById<ViewPager2>(R.id.viewPager2).also { vp ->
        vp.adapter = viewPager2Adapter
        // With state saving off, the pager does not restore its own page after recreation, so it
        // stays in step with currentTabPosition, which is reset to 0 above.
        vp.isSaveEnabled = false
        }


        // The mediator gives tab 0 the categories title and tab 1 the goods title.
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
                // currentTabPosition is written first because the branches below and every later
                // state method read it. The delete button appears inactive only in EDIT mode while
                // the selected tab's list is non-empty; otherwise it is hidden.
                currentTabPosition = tab!!.position

                when (currentTabPosition) {
                    0 -> {
                        if (viewModelCategories.isNotEmptyCategories && modeEdit == EditMode.EDIT) {
                            changeButtonDeleteState(ButtonDeleteState.VISIBLE_INACTIVE)
                        } else {
                            changeButtonDeleteState(ButtonDeleteState.GONE)
                        }
                    }
                    1 -> {
                        if (viewModelGoods.isNotEmptyGoods && modeEdit == EditMode.EDIT) {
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

        // Returning true consumes the touch, so a tap can't select an INACTIVE tab. ACTIVE calls
        // performClick and returns false, so the tab handles the touch as usual.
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

        // Kept in the field for changeTabCategoriesState and changeTabGoodsState, which fade the
        // tabs by child index.
        this.tabStrip = tabStrip
    }

    private fun initFab() {
        requireView().findViewById<FloatingActionButton>(R.id.fabAddSaveRemove).apply fabActive@ {
            this.setColorFilter(Color.argb(255, 255, 255, 255));        // White Tint
            this.setOnClickListener {
                // stateFab decides what a click does: ADD opens a create panel, REMOVE deletes the
                // checked rows, and SAVE asks to confirm saving. The FAB is hidden in GONE, so a
                // click there throws.
                when(stateFab) {
                    FabState.ADD -> {

                        when (currentTabPosition) {
                            0 -> {
                                // isFullCategories is set when the full category list reaches 9999
                                // entries; from then on no create panel opens.
                                if (viewModelCategories.isFullCategories) {
                                    Utils.showOkMessage(
                                        requireContext(),
                                        "База данных",
                                        "Достигнуто максимальное количество - 9999 Категорий"
                                    )
                                    return@setOnClickListener
                                } else {
                                    // Opens the create panel and switches the FAB to SAVE; the
                                    // next FAB click then asks to confirm the save.
                                    changeWindowState(WindowState.CATEGORY_CREATE)
                                    changeFabState(FabState.SAVE)
                                }

                            }
                            1 -> {
                                if (viewModelGoods.isFullGoods) {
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
                                // With none checked a message explains what to do, with all
                                // checked the delete-all dialog is used, and anything else deletes
                                // only the chosen rows.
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
                                    // Deleting every good uses the shared delete-all dialog, which
                                    // picks its wording by tab.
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

                        // All four panels go through the same save confirmation; the FAB is in
                        // SAVE only while one of them is open.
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
        // fabBack forwards to the host activity's back handling.
        requireView().findViewById<FloatingActionButton>(R.id.fabBack).setOnClickListener {
            (it.context as Activity).onBackPressed()
        }
    }


    private fun sentToRemoveAllCategories() {
        // The progress ends when the categories list emits again after the removal.
        showProgressCategory()
        viewModelCategories.removeAllCategories()
    }

    private fun sentToRemoveChosenCategories() {
        showProgressCategory()
        // Reuses the ids computed when the confirmation was prepared and recomputes them only if
        // none were stored.
        if (idsCategoriesToDelete.isEmpty()) calculateIdsCategoriesToDelete()
        viewModelCategories.removeSeveralCategories(idsCategoriesToDelete)
    }

    private fun sentToRemoveAllGoods() {
        showProgressGood()
        // The progress ends when allGoodsLiveData emits the changed list.
        viewModelGoods.removeAllGoods()
    }

    private fun sentToRemoveChosenGoods() {
        showProgressGood()
        // The flags come from the goods tab and are matched to goodList by index, so they pick the
        // right ids only when the tab's rows follow goodList's order by code.
        val listCheckedGoods: Array<Boolean> = (viewPager2Adapter.fragmentInTab(1) as TabGoodsFragment).checkedGoods()
        val chosenGoods = mutableListOf<Long>()
        goodList.forEachIndexed{ idx, good -> if (listCheckedGoods[idx]) chosenGoods.add(good.id) }
        viewModelGoods.removeSeveralGoods(chosenGoods)
    }

    /**
     * Public so that GoodNameTextWatcher can call it; for null text nothing happens.
     */
    fun cursorToEndOfField(editText: EditText) = with(editText) {
        val text: CharSequence? = this.text
        if (text != null) {
            setSelection(text.length)
        }
    }

    private fun initAutoCheckBoxes() {
        requireView().findViewById<CheckBox>(R.id.checkBoxEditGoodCodeAuto).apply {
            // Checking auto disables and clears the code field, then suggestCodeToUser fills it
            // with the first free code and the clear icon is hidden. Unchecking enables the field,
            // where setDisabledCode has already suggested the code, and moves the cursor to the
            // end.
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

            // The label toggles the box, which runs the listener above.
            requireView().findViewById<TextView>(R.id.textViewEditGoodCodeAuto).setOnClickListener {
                isChecked = !isChecked
            }
        }

        requireView().findViewById<CheckBox>(R.id.checkBoxEditGoodValidDateAuto).apply {
            // The valid-date auto box only enables or disables the date field.
            setOnCheckedChangeListener { buttonView, isChecked ->
                setDisabledValidDate(isChecked)
            }

            requireView().findViewById<TextView>(R.id.textViewEditGoodValidDateAuto).setOnClickListener {
                isChecked = !isChecked
            }
        }
    }

    /**
     * Each clear icon empties its own field; that field's watcher then hides the icon because the
     * text is empty.
     */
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
                    // Fading the whole layout marks the field as controlled by its auto box.
                    makeAlpha(isDisabled)
                }

            if (isDisabled) {
                it.setText("")
            } else {
                System.out.println(">>> suggest 2")
                // Enabling the field fills in the first free code right away.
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
                // The text is saved before the field is cleared, so unchecking the box restores
                // it.
                userTextValidDate = it.text.toString()
                it.setText("")
            } else {
                it.setText(userTextValidDate)
            }
        }
    }

    private fun TextInputLayout.makeAlpha(isDisabled: Boolean) {
        // 0.35 alpha shows a field that its auto checkbox controls.
        alpha = if (isDisabled) 0.35f else 1f
    }

    private fun makeAlphaBackgroundOnly(layout: TextInputLayout, isDisabled: Boolean) {
        // Without a background the field loses its border; GOOD_SHOW uses this to make the good
        // fields look read-only.
        layout.background = if (isDisabled) null else ContextCompat.getDrawable(requireContext(), R.drawable.border_edit_text)
    }


    private fun listenerForClear(editText: EditText): View.OnClickListener {
        // setText runs the field's watchers just as deleting the text by hand would.
        return View.OnClickListener {
            editText.setText("")
        }
    }

    // listener for date mask input
    private fun maskedTextChangedListener(text: CustomTextInputEditText): MaskedTextChangedListener {
        // The primary and affine formats are the same mask, so the affinity strategy has only one
        // format to choose.
        val mask = "[00]{.}[00]{.}[9900]"

        return MaskedTextChangedListener.installOn(
            editText = text,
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
            // The host activity must implement Callbacks; otherwise attaching fails with a
            // ClassCastException that names the interface.
            callbacks = context as Callbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implements ${Callbacks::class.java.name}")
        }
    }

    // callback from adapter
    override fun onPhotoClick(photoName: String) {
        selectedPhotoName = photoName
    }

    private fun observeLiveDataCategory() {
        // A loaded category fills the name field for CATEGORY_UPDATE and ends the progress started
        // in onClickRowCategory.
        viewModelCategories.categoryAdminLiveData.observe(viewLifecycleOwner) { category ->
            Log.e("DatabaseSettingFragment", "=========== категория >${category.categoryName}< загрузилась ===========")
            categoryForUpdate = category
            fillEditCategoryFields(category)
            hideProgressCategory()
        }
    }


    private fun observeLiveDataCategories() {
        viewModelCategories.pagingCategoriesAdminLiveData.observe(viewLifecycleOwner) { data ->
            System.out.println("OBSERVE CAT -==----=-=-> " + data + " " + (if (categoriesAdminPagingAdapter == null) "adapter NULL" else ""))
            // The lifecycle overload of submitData collects the paging stream in the lifecycle's
            // scope.
            categoriesAdminPagingAdapter?.submitData(lifecycle, data)

        }

        productViewModel.pagingGoodsAdminLiveData.observe(viewLifecycleOwner) { data ->
            System.out.println("OBSERVE GOO -==----=-=-> " + data + " " + (if (goodsAdminPagingAdapter == null) "adapter NULL" else ""))
            goodsAdminPagingAdapter?.submitData(lifecycle, data)
            goodsAdminPagingAdapter?.snapshot()?.forEach { p -> System.out.print(p?.name) }

            requireView().findViewById<RecyclerView>(R.id.listProductsDB)?.adapter?.notifyDataSetChanged()

            goodsAdminPagingAdapter?.notifyDataSetChanged()

        }

        // Every change to the full category list updates the empty and full flags, closes an open
        // panel, ends category progress and rebuilds the spinner.
        catViewModel.categoriesAdminLiveData.observe(viewLifecycleOwner) { listCategories ->
            viewModelCategories.isNotEmptyCategories = listCategories.isNotEmpty()
            // 9999 is the limit that the FAB's full-table message states.
            viewModelCategories.isFullCategories = listCategories.size >= 9999
            ensureRightStateUIAfterUpdate()
            hideProgressCategory()
            // Ends the progress shown on a fresh start, once.
            if (isFirstStart) {
                isFirstStart = false
                hideProgress()
            }

            val isNotEmptyCategories = viewModelCategories.isNotEmptyCategories
            // With categories present the goods tab is enabled, and in EDIT mode on the categories
            // tab the delete button is shown inactive.
            if (isNotEmptyCategories) {
                if (stateTabGoods != TabGoodsState.ACTIVE) {
                    changeTabGoodsState(TabGoodsState.ACTIVE)
                }

                if (currentTabPosition == TAB_CATEGORIES_NUMBER && modeEdit == EditMode.EDIT) {
                    if (stateButtonDelete != ButtonDeleteState.VISIBLE_INACTIVE) {
                        changeButtonDeleteState(ButtonDeleteState.VISIBLE_INACTIVE)
                    }
                }
            } else {
                Log.e("TABTABTAB", "stateTabGoods >$stateTabGoods<")
                // With no categories the screen is forced into EDIT mode and the goods tab is
                // faded and locked, which also moves the pager to the categories page.
                if (modeEdit != EditMode.EDIT) {
                    doEditMode(EditMode.EDIT)
                }

                changeTabGoodsState(TabGoodsState.INACTIVE)
            }


            // The spinner and mapIdCategories follow the order of this list.
            updateSpinner(listCategories)
        }
    }

    private fun updateSpinner(newList: List<CategoryAdminCard>) {
        // Both maps use the list index as key. Example: [(7, A), (3, B)] gives mapIdCategories
        // {0=7, 1=3} and spinner items A, B.
        val mapId: MutableMap<Int, Long> = mutableMapOf()
        val mapName: MutableMap<Int, String> = mutableMapOf()
        newList.forEachIndexed { index, categoryAdminCard ->
            mapId[index] = categoryAdminCard.cat_id
            mapName[index] = categoryAdminCard.category_name
        }

        mapIdCategories = mapId
        with (spinnerAdapter) {
            clear()
            // The values of a mutableMapOf come out in insertion order, so the names line up with
            // the ids by position.
            addAll(mapName.values)
            notifyDataSetChanged()
        }
    }


    private fun observeLiveDataGood() {
        viewModelGoods.goodLiveData.observe(viewLifecycleOwner) { goodForUpdate ->
            onGoodForUpdateLoaded(goodForUpdate)
        }
    }

    /**
     * Товар для обновления получен: запоминаем его, заполняем поля
     * и настраиваем возможность их редактирования
     */
    private fun onGoodForUpdateLoaded(good: Goods) {
        // Runs on every goodLiveData emission, for GOOD_UPDATE and GOOD_SHOW alike. The fields are
        // filled before focusability is set, so in GOOD_SHOW they are locked with the good's text
        // already in place.
        System.out.println("** pic |> G--name:${good.name}--pic:${good.pic}")
        goodForUpdate = good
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
            // The next free code is recomputed from each emitted list, so suggestCodeToUser offers
            // a code that was free as of the last emission.
            firstAvailableCodeForUser = findFirstAvailableCodeForUser(it)
            Log.e("DatabaseSettingFragment", "=========== ${it.size} товара(ов) обозреваем =========== firstAvailableCodeForUser $firstAvailableCodeForUser")
            // После обновления списка товаров нужно вернуть окно, Fab и Таб
            // в исходное состояние
            ensureRightStateUIAfterUpdate()
            // Ends the progress from a goods save, update or removal.
            hideProgressGood()
            // Проверяем на empty списка товаров и если так, то:
            viewModelGoods.isNotEmptyGoods.let {
                // This it is the isNotEmptyGoods result, not the emitted list.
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
                    // An emptied goods table forces EDIT mode.
                    if (modeEdit != EditMode.EDIT) {
                        doEditMode(EditMode.EDIT)
                    }
                }
            }
            // Kept sorted by code. Row clicks and the removal of checked goods index into it, and
            // isSameCodeExistsInDB scans it.
            goodList = it.sortedBy { good -> good.code }
        }
    }

    /**
     * Вызывается, когда у товаров произошло обновление из базы данных.
     * Здесь производится коррекция отображаемого компонента:
     * Окно/Таб/кнопка Fab
     */
    private fun ensureRightStateUIAfterUpdate() {
        // Asks the host to close its dialogs before the panel and tabs are reset.
        callbacks?.ensureDialogsWillBeDismissed()
        // Если сейчас в каком-либо окне (редактирование, просмотр), то вернуться в дефолт
        System.out.println(">:<<:> ~2")
        // An open panel is closed on each list update; the FAB goes to GONE in OFF mode and to ADD
        // otherwise.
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
            // Reactivates a categories tab that DELETE mode on the goods tab had faded.
            changeTabCategoriesState(TabCategoriesState.ACTIVE)
        }
    }

    private fun observeCallbacks() {
        viewModelCategories.internalEvents
    }
    // Выбрать этот код (предложить пользователю) в окне текущего ввода
    private fun suggestCodeToUser() {
        // With no free code (null) the field keeps its current text.
        System.out.println(">>> firstAvailableCodeForUser $firstAvailableCodeForUser")
        firstAvailableCodeForUser?.let {
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode)
                .setText(it)
        }
    }

    /**
     * Найти первый свободный код товара для пользователя.
     */
    private fun findFirstAvailableCodeForUser(goods: List<Goods>): String? {
        // Walks the sorted codes with a candidate that starts at 1. A code above the candidate
        // means the candidate is free; otherwise the candidate moves up, and once it passes the
        // number of codes it is returned. Examples: [1, 2, 4] gives 0003, [1, 2, 3] gives 0004,
        // [5] gives 0001, and an empty list gives 0001. A candidate above 9999 gives null.
        if (goods.isEmpty()) return "0001"
        val listNumCodes: MutableList<Int> = mutableListOf<Int>()
        goods.forEach { listNumCodes.add(it.code) }
        listNumCodes.sort()
        var firstAvailableCode: Int
        try {
            val codesCount = listNumCodes.size
            firstAvailableCode = 1
            for (intCode in listNumCodes) {
                if (firstAvailableCode < intCode) return if (firstAvailableCode > 9999) null else toCodeString(firstAvailableCode)
                else firstAvailableCode++
                if (firstAvailableCode > codesCount) {
                    // Пропусков нет — берём код, следующий за последним
                    if (firstAvailableCode <= 9999) // < 10000
                        return toCodeString(firstAvailableCode)
                    else return null
                }
            }
        } catch (e: IllegalArgumentException) {
            Log.e("TAG", "IllegalArgumentException|IllegalArgumentException")
            e.printStackTrace()
        }
        return null
    }

    /**
     * Преобразовать число в четырёхзначный код с ведущими нулями
     */
    @Throws(IllegalArgumentException::class)
    private fun toCodeString(intCode: Int): String? {
        var strCode: String? = intCode.toString()
        // The branches run from five digits down because a longer run of digits also contains
        // every shorter one: 42 first matches \d{2} and becomes 0042, 7 becomes 0007, 1234 stays
        // as it is, and 12345 throws.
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
            // Acts only when a photo was picked, that is when onActivityResult set
            // selectedBitmapPath. The image at pickerPicUri is decoded and, if that works, saved
            // together with the emitted value. Any exception while opening or decoding leaves the
            // bitmap null, and nothing is saved.
            System.out.println("** pic :>-:> selectedBitmapPath: ${viewModelGoods.selectedBitmapPath}")
            // Если пользователь выбрал image, то во ViewModel сохраняется путь = имя файла
            viewModelGoods.selectedBitmapPath?.let { selectedBitmapPath ->
                var bitmapToSave: Bitmap? = null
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
                // A failed decode skips the save.
                if (bitmapToSave != null) {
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

    private fun validateAndSentToSaveCurrentEnteredCategory(): Boolean {
        // Every path returns false. A valid name continues asynchronously through
        // checkExistingName and onLoadMatchesIds, which calls afterSendCategoryToChange. A blank
        // name only gets the hint, and a name failing patternValid gets messageValidSymbols.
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
        return false
    }

    private fun sentGoodToSaveWithAutoPic() {
        // The progress shown here is hidden when allGoodsLiveData emits.
        showProgressGood()
        val g = enteredGood()
        // Every field comes from enteredGood; for a new good the id is 0 and the barcode -1.
        viewModelGoods.saveGoodWithAutoPic(g.id, g.name, g.idCategory, g.barCode, g.code, g.price, g.madeDate, g.validDate)
    }

    // Without a newly chosen photo the good keeps the picture it has.
    private fun sentToUpdateWithAutoPic() {
        showProgressGood()
        val g = enteredGood()
        if (viewModelGoods.selectedBitmapPath != null) viewModelGoods.saveGoodWithAutoPic(g.id, g.name, g.idCategory, g.barCode, g.code, g.price, g.madeDate, g.validDate)
        else viewModelGoods.updateGoods(g.id, g.name, g.idCategory, g.pic, g.barCode, g.code, g.price, g.madeDate, g.validDate)
    }

    private fun sentGoodToSaveWithoutPic() {
        showProgressGood()
        val g = enteredGood()
        // The insert call gets no id and an empty picture name.
        viewModelGoods.insertGoodWithoutPic(g.name, g.idCategory, "", g.barCode, g.code, g.price, g.madeDate, g.validDate)
        Log.e("DatabaseSettingFragment", "good success sent to save WITHOUT pic --->>>")
    }

    private fun sentGoodToUpdateWithoutPic() {
        showProgressGood()
        val g = enteredGood()
        // The good keeps its id but is stored with an empty picture name.
        viewModelGoods.updateGoodWithoutPic(g.id, g.name, g.idCategory, "", g.barCode, g.code, g.price, g.madeDate, g.validDate)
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
        // An empty field only gets the hint. Otherwise the text is padded to two decimals and
        // written back (5 becomes 5.00, 5. becomes 5.00, 5.5 becomes 5.50), and must then be one
        // to four digits, a dot and exactly two decimals, so 0.00 through 9999.99 pass.
        var price = priceEditText.text.toString()
        if (price == "") {
            priceEditText.hint = enterValue // показать подсказку
            return false
        }
        // EditText не пустой
        else {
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
        // The range shown matches the four-digit, two-decimal form that isValidPrice checks.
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

    /**
     *  - проверка даты в формате дд.мм.гггг, недопустимые части заменяются ближайшими допустимыми
     *  - true - если дата была исправлена
     */
    private fun isNotValidFormattedEditDate(et: EditText, fieldNameToExplain: String): Boolean {
        var noError = false

        // The fixed offsets assume the full two-digit day, two-digit month, four-digit year form
        // that isFullDate checked; toInt would throw on anything else.
        val day = et.text!!.subSequence(0, 2).toString()
        val month = et.text!!.subSequence(3, 5).toString()
        val year = et.text!!.subSequence(6, 10).toString()

        // Year is clamped to 2000..2035 and month to 01..12 before the day, because the day limit
        // comes from getActualMaximumDayOfMonth for the corrected year and month. Example: month
        // 00 becomes 01, month 13 becomes 12, year 1999 becomes 2000 and year 2040 becomes 2035.
        var yearCorrect = if (year.toInt() < 2000) "2000" else year
        if (yearCorrect.toInt() > 2035) yearCorrect = "2035"

        var monthCorrect = if (month.toInt() < 1) "01" else month
        if (monthCorrect.toInt() > 12) monthCorrect = "12"

        val maxDaysThisMonth = Utils().getActualMaximumDayOfMonth(yearCorrect, monthCorrect)
        var dayCorrect = if (day.toInt() < 1) "01" else day
        if (dayCorrect.toInt() > maxDaysThisMonth) dayCorrect = Utils().getTwoDigitMonthNumberAsString(maxDaysThisMonth)

        var errorMessage = ""

        if (yearCorrect != year) {
            errorMessage += "Указан недопустимый год $year.\n"
        }
        if (monthCorrect != month) {
            errorMessage += "Указан недопустимый месяц $month.\n"
        }
        if (dayCorrect != day) {
            errorMessage += "Указан недопустимый день $day.\n"
        }

        // Any change shows one message that lists each replaced part, writes the corrected date
        // into the field and returns true, so the save stops and the user can check the new value.
        if (errorMessage != "") {
            errorMessage += "\nДата будет изменена на $dayCorrect.$monthCorrect.$yearCorrect.\nПроверьте дату и повторите попытку сохранения"

            Utils.showOkMessage(
                context!!,
                "\"$fieldNameToExplain\" не по формату", errorMessage
            )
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
            // Compares the string forms of the numbers; the caller passes code.toString() of an
            // Int, so a typed 0042 matches a stored 42.
            if (goods.code.toString() == code) return true
        }
        return false
    }

    private fun isValidCategoryFields(): Boolean {
        // The name is trimmed and written back only if trimming changed it, with the cursor at the
        // end; for example, "  Milk " becomes "Milk". A blank name returns false.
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
        // Which send runs depends on the open panel; either way the panel closes and the FAB
        // returns to ADD.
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
        dialog?.let {
            it.getButton(AlertDialog.BUTTON_NEUTRAL)?.applyStyle(requireContext())
        }
        dialog?.let {
            it.getButton(AlertDialog.BUTTON_POSITIVE)?.applyStyle(requireContext())
        }
    }

    private fun afterSendCategoryToChange(name: String) {
        showProgressCategory()
        // Progress is shown before the insert or update and hidden by the categories list
        // observer; the panel closes here whatever the outcome.
        when(stateWindow) {
                WindowState.CATEGORY_CREATE -> {
                    // A new category is sent with id 0.
                    viewModelCategories.insertCategory(Category(0, name))
                    Log.e("DatabaseSettingFragment", "category success sent to save --->>>")
                }
                WindowState.CATEGORY_UPDATE -> {
                    if (categoryForUpdate != null) {
                        viewModelCategories.updateCategory(Category(categoryForUpdate!!.id, name))
                        Log.e("DatabaseSettingFragment", "category success sent to update --->>>")
                    }
                }
                else -> {
                    Log.e("DatabaseSettingFragment", "unclear...")
                    // Any other window sends nothing and ends the progress at once.
                    hideProgressCategory()
                }
        }

        changeWindowState(WindowState.DEFAULT)
        changeFabState(FabState.ADD)
    }

    private fun showMessageConfirmRemoveAll() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("Подтверждение")
        // On the categories tab the text warns that goods go too. On the goods tab, confirming
        // also reactivates the categories tab that DELETE mode faded.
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
        // Counting the goods of the chosen categories is asynchronous; onLoadCount shows the
        // dialog once the count is known.
        calculateIdsCategoriesToDelete()
        viewModelCategories.goodsCountOfCategories(idsCategoriesToDelete)
        showProgressCategory()
    }

    private fun showMessageConfirmRemoveChosenGoods() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("Подтверждение")
        builder.setMessage("Отмеченные Товары будут удалены. Продолжить?")
        builder.setPositiveButton("Да, удалить") { dialogInterface, _ ->
            sentToRemoveChosenGoods()
            // Confirming also reactivates the categories tab and returns to EDIT mode, which hides
            // the checkboxes.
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
        // The flags are paired by index with the values of mapIdCategories, which follow the full
        // category list order, so the categories tab must list its rows in that order. Example:
        // flags [true, false, true] with ids 7, 3, 9 pick 7 and 9.
        val tabCatFrag = viewPager2Adapter.fragmentInTab(0) as TabCategoriesFragment
        val listChecked = tabCatFrag.checkedCategories()
        idsCategoriesToDelete = mutableListOf()
        for ((i, idCat) in mapIdCategories.values.withIndex()) {
            if (listChecked[i]) idsCategoriesToDelete.add(idCat)
        }
    }

    private fun showMessageConfirmDoNotSave() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("Подтверждение")
        builder.setMessage("Cохранить изменения?")

        //полижительный ответ
        builder.setPositiveButton("Да") { dialog, which ->
            Log.e("DatabaseSettingFragment", "SAVE selected")
            // Categories don't close the panel here; afterSendCategoryToChange does once the name
            // check passes. Goods close it only when validation has sent the save.
            when(stateWindow) {
                WindowState.CATEGORY_CREATE, WindowState.CATEGORY_UPDATE ->  {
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
            // The neutral button discards the input, closes the panel and sets the FAB back to
            // ADD; the negative button only dismisses the dialog.
            changeFabState(FabState.ADD)
            dialog.dismiss();
        }

        dialog = builder.create()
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
        // Results other than RESULT_OK are ignored. A picked image sets pickerPicUri and shows a
        // preview, and selectedBitmapPath marks that a new photo exists, for validation and for
        // observeLiveDataPicOfGood.
        if (resultCode != Activity.RESULT_OK) return

        System.out.println("** pic ========================================== 2 ====")
        if (data != null) {
            System.out.println("** pic ========================================== 3 ====")
            val image = ImagePicker.getFirstImageOrNull(data);

            System.out.println("** pic ========================================== 4 ====")
            if (image != null) {
                System.out.println("** pic ========================================== 5 ====")
                // The library's URI is carried over through its string form.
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
        return BitmapFactory.decodeFile(bitmapPath, options)
    }



    private fun showHintShouldBeTextCategory() {
        // Shown when a save is refused for a blank category name; typing clears it.
        val editTextEditCategoryName = requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditCategoryName)
        editTextEditCategoryName.setHint("Введите текст")
    }

    private fun hideHintShouldBeTextCategory() {
        val editTextEditCategoryName = requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditCategoryName)
        editTextEditCategoryName.setHint("")
    }

    private fun showKeyboardOnEditText(editText: EditText) {
        // The keyboard is requested only if the field took focus; the cursor moves to the end
        // either way.
        if (editText.requestFocus()) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
        editText.setSelection(editText.getText().length)
    }

    private fun hideKeyboard() {
        val v = view
        if (v != null) {
            // Posted, so the hide runs after the work already queued on the view.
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

    /**
     * Order matters: the code field is emptied and then given the free code, and the photo and
     * selectedBitmapPath are reset so an earlier pick doesn't carry over. The auto code box is
     * checked at the end; if that changes its state, its listener disables the field, clears it
     * and writes the free code again.
     */
    private fun clearEditGoodFields() {
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodName).apply {
            setText("")
            setHint("")
        }
        requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory).setSelection(0)
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodPrice).setText("")
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode).setText("")
        System.out.println("::> ::>> suggest 3")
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
        viewModelGoods.selectedBitmapPath = null
        requireView().findViewById<CheckBox>(R.id.checkBoxEditGoodCodeAuto).setChecked(true)
        // If the valid-date box was checked, unchecking it runs setDisabledValidDate(false), which
        // writes userTextValidDate into the field that was just emptied.
        requireView().findViewById<CheckBox>(R.id.checkBoxEditGoodValidDateAuto).setChecked(false)
    }

    private fun fillEditGoodFields(g: Goods) {
        println("** pic >>>${g.pic}<<<")
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodName).apply {
            setText(g.name)
        }
        // Searches the values of mapIdCategories for the good's category; the index found is the
        // spinner position, and no match leaves position 0.
        var pos = 0
        mapIdCategories.values.forEachIndexed { index, element ->
            if (element == g.idCategory) {
                pos = index
            }
        }
        requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory).apply {
            setSelection(pos)
        }
        // The text view shown instead of the spinner in GOOD_SHOW gets the same category name.
        val psevdoSpinner = requireView().findViewById<TextView>(R.id.psevdoSpinnerChooseCategory)
        psevdoSpinner.text = spinnerAdapter.getItem(pos) as String
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodPrice).apply {
            // Double.toString drops a trailing zero, so a single decimal is padded: 2.5 becomes
            // 2.50 and 12.0 becomes 12.00, while 2.25 stays.
            val strPrice = g.price.toString()
            val regex = Regex("\\.\\d\$") // число с единственной цифрой после точки
            val lastNumAfterDot = regex.containsMatchIn(strPrice)
            if (lastNumAfterDot) {
                // без конечного 0 flo преобразует 2.50 ---> 2.5
                setText(strPrice + "0")
            } else {
                setText(strPrice)
            }
        }
        // If the box was checked, unchecking it runs its listener, which enables the field and
        // suggests a free code; the good's own code written next replaces it.
        requireView().findViewById<CheckBox>(R.id.checkBoxEditGoodCodeAuto).apply {
            setChecked(false)
        }
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode).apply {
            setText(g.code.toString())
        }
        requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodMadeDate).apply {
            setText(Utils().formatDate(g.madeDate))
        }
        val valid = g.validDate
        val checkBoxValidAutoMonth = requireView().findViewById<CheckBox>(R.id.checkBoxEditGoodValidDateAuto)
        // A validDate of -1 checks the auto box, the same flag that enteredGood passes as
        // isNoLimit; otherwise the box is unchecked and the formatted date goes into the field.
        if (valid == -1L) {
            checkBoxValidAutoMonth.setChecked(true)
        } else {
            checkBoxValidAutoMonth.setChecked(false)
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodValidDate).apply {
                setText(Utils().formatDate(valid))
            }
        }
        val img = requireView().findViewById<ImageView>(R.id.imageViewEditGoodAddPhoto)
        // An empty picture name shows the placeholder; otherwise the stored image is loaded by
        // name.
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
        // The placeholder is drawn faded at 0.3, and the add-photo label stays hidden in
        // GOOD_SHOW, where the photo can't be changed.
        imageView.setImageDrawable(ContextCompat.getDrawable(imageView.context!!, R.drawable.no_photo))
        // если мы не показываем последнюю открытую карточку на Show
        if (stateWindow != WindowState.GOOD_SHOW) {
            requireView().findViewById<TextView>(R.id.textViewEditGoodAddPhoto).visibility = View.VISIBLE }
        imageView.alpha = 0.3f
    }
    private fun fillGoodPhoto(imageView: ImageView, photo: String) {
        println("drawa: ${photo}")
        // If no drawable is found, the view keeps what it showed before.
        val drawa = Utils().getDrawableFromAppImages(requireContext(), photo)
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

    private fun doEditMode(mode: EditMode) {
        // The mode is stored first so the state methods below see it. OFF hides the FAB and the
        // delete button and makes the edit button inactive. DELETE shows checkboxes on the current
        // tab, the REMOVE FAB and an active delete button. EDIT shows the ADD FAB and a delete
        // button only when the current list is non-empty. Checkboxes change only on the current
        // tab.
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
                // GONE also hides fabBack, so OFF leaves no FAB on screen.
                changeFabState(FabState.GONE)

                when(currentTabPosition) {
                    0 -> {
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
                // An active delete button marks DELETE mode; clicking it again returns to EDIT.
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
                        val isNotEmptyCategories = viewModelCategories.isNotEmptyCategories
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
                        val isNotEmptyGoods = viewModelGoods.isNotEmptyGoods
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

    private fun changeButtonEditState(state: ButtonEditState) {
        stateButtonEdit = state
        // The ACTIVE looks use the editing background with white icons and the INACTIVE looks the
        // viewing background with black icons; the CLOSE variants swap the pen for a close icon.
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

    private fun changeWindowState(state: WindowState) {
        // Each panel state hides the tabs and pager and shows one container with its scroll view,
        // and DEFAULT reverses this. Each panel first clears its fields, because the record to
        // show or update is loaded after this call returns.
        stateWindow = state
        when(state) {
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
                // The auto code box is hidden and unchecked. After clearEditGoodFields checked it,
                // unchecking runs its listener, so the code field is enabled again here, and
                // goodFocusable(false) locks it once the good has loaded.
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
                // VISIBLE_INACTIVE_CLOSE also tells changeWindowState(DEFAULT) that a GOOD_SHOW
                // panel is being left.
                changeButtonEditState(ButtonEditState.VISIBLE_INACTIVE_CLOSE)
                // Removes the field borders and shows the text view instead of the spinner.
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
                // Opens the keyboard on the empty name field; the category loaded afterwards fills
                // it.
                showKeyboardOnEditText(editTextCategoryName)

                if (stateButtonDelete != ButtonDeleteState.GONE) {
                    changeButtonDeleteState(ButtonDeleteState.GONE)
                }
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
                // The auto code box is hidden and unchecked, so the code field stays enabled.
                // After clearEditGoodFields it holds the suggested free code until
                // fillEditGoodFields writes the good's own code.
                view!!.findViewById<TextView>(R.id.textViewEditGoodCodeAuto).visibility = View.GONE
                val checkboxCode = view!!.findViewById<CheckBox>(R.id.checkBoxEditGoodCodeAuto)
                checkboxCode.visibility = View.GONE
                checkboxCode.isChecked = false
                view!!.findViewById<LinearLayout>(R.id.frameCh).visibility = View.VISIBLE
                // Unchecked here; fillEditGoodFields checks it again for goods stored with -1.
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
                // Restores the focusability that goodFocusable(false) removes in GOOD_SHOW.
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
                hideKeyboard()

                // change button delete
                when(currentTabPosition) {
                    0 -> {
                        val isNotEmptyCategories = viewModelCategories.isNotEmptyCategories
                        // The delete button comes back inactive only outside OFF mode and with
                        // rows present. For goods it also stays hidden while the edit button shows
                        // the inactive close icon, which is the case when leaving GOOD_SHOW.
                        if (isNotEmptyCategories
                            && stateButtonDelete != ButtonDeleteState.VISIBLE_INACTIVE
                            && modeEdit != EditMode.OFF
                        ) {
                            changeButtonDeleteState(ButtonDeleteState.VISIBLE_INACTIVE)
                        }
                    }
                    1 -> {
                        val isNotEmptyGoods = viewModelGoods.isNotEmptyGoods
                        if (isNotEmptyGoods
                            && stateButtonDelete != ButtonDeleteState.VISIBLE_INACTIVE
                            && stateButtonEdit != ButtonEditState.VISIBLE_INACTIVE_CLOSE
                            && modeEdit != EditMode.OFF
                        ) {
                            changeButtonDeleteState(ButtonDeleteState.VISIBLE_INACTIVE)
                        }
                    }
                    else -> {
                        throw IllegalStateException(
                            "Illegal currentTabPosition = $currentTabPosition " +
                                    "in change on WindowState.$state"
                        )
                    }
                }
                // change button state
                when(stateButtonEdit) {
                    // Leaving GOOD_SHOW turns the close icon back into the inactive pen; otherwise
                    // the pen becomes active unless the mode is OFF.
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

    private fun makeAlphaBackgroundOnlyForAllGoodFields(isDisabled: Boolean) {
        makeAlphaBackgroundOnly(
            requireView().findViewById(R.id.layout_editTextEditGoodName),
            isDisabled
        )
        makeAlphaBackgroundOnly(
            requireView().findViewById(R.id.layout_editTextEditGoodPrice),
            isDisabled
        )
        makeAlphaBackgroundOnly(
            requireView().findViewById(R.id.layout_editTextEditGoodMadeDate),
            isDisabled
        )
        // A code or valid-date field that its auto box has disabled always gets its border back
        // here; only enabled fields follow isDisabled.
        if (requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode).isEnabled) {
            makeAlphaBackgroundOnly(
                requireView().findViewById(R.id.layout_editTextEditGoodCode),
                isDisabled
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
                isDisabled
            )
        } else {
            makeAlphaBackgroundOnly(
                requireView().findViewById(R.id.layout_editTextEditGoodValidDate),
                false
            )
        }
        // spinner "Choose the category"
        requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory).visibility =
            if (isDisabled) View.INVISIBLE else View.VISIBLE
        // The spinner and its text view swap: disabled shows the text, enabled shows the spinner.
        requireView().findViewById<TextView>(R.id.psevdoSpinnerChooseCategory).visibility =
            if (!isDisabled) View.INVISIBLE else View.VISIBLE
    }

    private fun goodFocusable(focusable: Boolean) {
        // The two branches set different properties. Setting focusableInTouchMode to true also
        // makes a view focusable, and setting focusable to false also clears focusableInTouchMode,
        // so each branch fully switches the fields. Turning focus off also hides every clear
        // button.
        if (focusable) {
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodName)
                .isFocusableInTouchMode = focusable
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodPrice)
                .isFocusableInTouchMode = focusable
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode)
                .isFocusableInTouchMode = focusable
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodMadeDate)
                .isFocusableInTouchMode = focusable
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodValidDate)
                .isFocusableInTouchMode = focusable
            requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory).isEnabled =
                focusable
            requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory).isClickable =
                focusable
        } else {
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodName)
                .isFocusable =
                focusable
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodPrice)
                .isFocusable =
                focusable
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode)
                .isFocusable =
                focusable
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodMadeDate)
                .isFocusable =
                focusable
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodValidDate)
                .isFocusable =
                focusable
            requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory).isEnabled =
                focusable
            requireView().findViewById<Spinner>(R.id.spinnerEditGoodChooseCategory).isClickable =
                focusable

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
     * ADD, REMOVE and SAVE show the FAB with their icon. GONE hides both the FAB and fabBack.
     */
    private fun changeFabState(fabState: FabState) {
        stateFab = fabState
        val button = requireView().findViewById<FloatingActionButton>(R.id.fabAddSaveRemove)
        // Made visible first; only GONE hides it again.
        button.visibility = View.VISIBLE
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

    private fun changeTabCategoriesState(state: TabCategoriesState) {
        // INACTIVE fades the tab to 0.3 and turns off swiping for the pager, and the touch
        // listener from initTabLayout refuses taps on it; ACTIVE undoes both.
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
                requireView().findViewById<ViewPager2>(R.id.viewPager2).isUserInputEnabled = true
            }
            TabGoodsState.INACTIVE -> {
                Log.e("DatabaseSettingFragment", "state ---> TabGoodsState.INACTIVE")
                tabStrip.getChildAt(1).alpha = 0.3f
                requireView().findViewById<ViewPager2>(R.id.viewPager2).isUserInputEnabled = false
                if (currentTabPosition == 0) {
                    tabStrip.getChildAt(1).isSelected = true
                }
                // Fading the goods tab also moves the pager to the categories page.
                requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem = 0
            }
            else -> {}
        }
    }

    private fun changeCheckboxesCategoryState(state: CheckboxesCategoryState) {
        stateCheckboxesCategory = state
        when (state) {
            CheckboxesCategoryState.UNCHECKABLE -> {
                Log.e("DatabaseSettingFragment", "state ---> CheckboxesCategoryState.UNCHECKABLE")
                // The tab fragments own the checkbox visibility; this method records the state and
                // forwards it.
                fragmentTabCategories.hideCheckboxesCategories()
            }
            CheckboxesCategoryState.CHECKABLE -> {
                Log.e("DatabaseSettingFragment", "state ---> CheckboxesCategoryState.CHECKABLE")
                fragmentTabCategories.showCheckboxesCategories()
            }
            else -> {}
        }
    }

    private fun changeButtonDeleteState(state: ButtonDeleteState) {
        stateButtonDelete = state
        when (state) {
            ButtonDeleteState.VISIBLE_INACTIVE -> {
                Log.e("DatabaseSettingFragment", "state ---> ButtonDeleteState.VISIBLE_INACTIVE")
                val button = requireView().findViewById<ImageButton>(R.id.buttonDeleteInDB)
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

    private fun changeCheckboxesGoodState(state: CheckboxesGoodState) {
        stateCheckboxesGood = state
        when (state) {
            CheckboxesGoodState.UNCHECKABLE -> {
                Log.e("DatabaseSettingFragment", "state ---> CheckboxesGoodState.UNCHECKABLE")
                // The goods tab fragment owns its checkbox visibility; the state is recorded and
                // forwarded.
                fragmentTabGoods.hideCheckboxesGoods()
            }
            CheckboxesGoodState.CHECKABLE -> {
                Log.e("DatabaseSettingFragment", "state ---> CheckboxesGoodState.CHECKABLE")
                fragmentTabGoods.showCheckboxesGoods()
            }
            else -> {}
        }
    }

    private fun showProgressCategory() {
        isCategoryInProgress = true
        // Marks a category request as pending so that hideProgressCategory will hide it.
        showProgress()
    }

    private fun hideProgressCategory() {
        if (isCategoryInProgress) {
            isCategoryInProgress = false
            hideProgress()
        }
    }

    private fun showProgressGood() {
        isGoodInProgress = true
        // Marks a goods request as pending so that hideProgressGood will hide it.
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

    override fun onShouldHideProgress() {
        // The tab fragments request the shared progress through these; the per-entity flags are
        // not touched.
        println("should HIDE progress and overlay")
        hideProgress()
    }

    override fun onShouldShowProgress() {
        println("should SHOW progress and overlay")
        showProgress()
    }

    override fun onClickRowCategory(position: Int) {
        // A row click opens the update panel only in EDIT mode and only for a position found in
        // mapIdCategories. The position is read as a spinner index, so the tab's rows must follow
        // the full category list order. The panel opens before loadCategory, so its cleared field
        // is filled when categoryAdminLiveData emits.
        if (modeEdit == EditMode.EDIT) {
            val id = mapIdCategories[position]
            if (id != null) {
                Log.e(
                    "DatabaseSettingFragment",
                    "onClickRowCategory (position = $position, id = $id) when EditMode.$modeEdit"
                )
                // изменить состояние окна
                changeWindowState(WindowState.CATEGORY_UPDATE)
                changeFabState(FabState.SAVE)
                // загрузить категорию
                viewModelCategories.loadCategory(id)
                // показать прогресс
                showProgressCategory()
            }
        }
    }

    override fun onClickRowGood(position: Int) {
        Log.e(
            "DatabaseSettingFragment",
            ":>-:> onClickRowGood (position = $position, id = ${goodList[position].id}) when EditMode.$modeEdit"
        )
        // EDIT opens the update panel with the SAVE FAB, OFF opens the read-only show panel, and
        // DELETE does nothing. In both cases the good is loaded after the panel opens and fills it
        // through goodLiveData.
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

    /**
     * Checks the name, price, code (free, 1..9999), category and dates with the helpers above, then
     * sends the good to save. Without a photo the choice is left to showMessageConfirmNoPhoto.
     * @return true — the good was sent to save
     */
    private fun validateAndSentToSaveCurrentEnteredGood(): Boolean {
        // The checks stop at the first failure, each with its own hint or message, in this order:
        // name, price, code, uniqueness, category, made date, valid date (skipped while auto is
        // checked), and photo.
        val nameEditText = requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodName)
        if (nameEditText.text.toString().trim() == "") {
            nameEditText.hint = enterValue // показать подсказку
            return false
        }
        if (!isValidPrice()) return false
        val codeEditText = requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode)
        val codeText = codeEditText.text.toString()
        if (codeText == "") {
            // An empty code field with no free code left gets the overflow message; otherwise the
            // user is asked to enter a value.
            if (firstAvailableCodeForUser == null) showMessageNoMoreCodes() else codeEditText.hint = enterValue
            return false
        }
        val code = codeText.toIntOrNull()
        // Non-numeric text and numbers outside 1..9999 are refused; for example, 0 and 10000 fail.
        if (code == null || code !in 1..9999) {
            Utils.showOkMessage(requireContext(), "\"Код\" указан не по формату", "Код товара - число от 1 до 9999")
            return false
        }
        // A code already in goodList is refused unless this is an update that keeps the good's own
        // code.
        if (isSameCodeExistsInDB(code.toString()) && !(stateWindow == WindowState.GOOD_UPDATE && goodForUpdate?.code == code)) {
            Utils.showOkMessage(requireContext(), "Не уникальный код", "Товар с кодом $codeText уже существует.\nВведите другой")
            return false
        }
        if (idCategoryInSpinner == -1L) {
            Utils.showOkMessage(requireContext(), "Категория не выбрана", "Выберите категорию товара")
            return false
        }
        val madeDateEditText = requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodMadeDate)
        // isFullDate runs first so that isNotValidFormattedEditDate can read fixed positions; a
        // corrected date also stops the save.
        if (!isFullDate(madeDateEditText, "Дата изготовления") || isNotValidFormattedEditDate(madeDateEditText, "Дата изготовления")) return false
        val validDateEditText = requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodValidDate)
        if (!requireView().findViewById<CheckBox>(R.id.checkBoxEditGoodValidDateAuto).isChecked
            && (!isFullDate(validDateEditText, "Годен до") || isNotValidFormattedEditDate(validDateEditText, "Годен до"))) return false
        when {
            // A newly picked photo, or an update of a good that already has one, is saved right
            // away. Otherwise showMessageConfirmNoPhoto decides and this returns false, so the
            // caller keeps the panel open until that dialog closes it.
            viewModelGoods.selectedBitmapPath != null || (stateWindow == WindowState.GOOD_UPDATE && goodForUpdate?.pic != "") ->
                if (stateWindow == WindowState.GOOD_CREATE) sentGoodToSaveWithAutoPic() else sentToUpdateWithAutoPic()
            else -> {
                showMessageConfirmNoPhoto()
                return false
            }
        }
        return true
    }

    /**
     * A date must be typed in full, ДД.ММ.ГГГГ, before isNotValidFormattedEditDate reads its parts.
     */
    private fun isFullDate(et: EditText, fieldNameToExplain: String): Boolean {
        // All digits are required: two for the day, two for the month, four for the year,
        // separated by dots. A half-filled mask fails with a message.
        if (et.text.toString().contains(Regex("^\\d{2}\\.\\d{2}\\.\\d{4}$"))) return true
        Utils.showOkMessage(requireContext(), "\"$fieldNameToExplain\" не по формату", "Введите дату в формате ДД.ММ.ГГГГ")
        return false
    }

    /**
     * The good as entered in the window. The id, barcode and picture are those of the good being
     * updated, or 0, -1 (no barcode, as ProductFragment saves) and "" for a new one.
     */
    private fun enteredGood(): Goods {
        val old = if (stateWindow == WindowState.GOOD_UPDATE) goodForUpdate else null
        val isNoLimit = requireView().findViewById<CheckBox>(R.id.checkBoxEditGoodValidDateAuto).isChecked
        return Goods(
            old?.id ?: 0L,
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodName).text.toString().trim(),
            idCategoryInSpinner,
            old?.pic ?: "",
            old?.barCode ?: -1L,
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodCode).text.toString().toInt(),
            requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodPrice).text.toString().toDouble(),
            productViewModel.currentMadeDate(requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodMadeDate).text.toString()),
            productViewModel.currentValidDate(isNoLimit, requireView().findViewById<CustomTextInputEditText>(R.id.editTextEditGoodValidDate).text.toString())
        )
    }
}
