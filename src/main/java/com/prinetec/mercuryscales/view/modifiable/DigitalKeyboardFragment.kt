/*
 * Runs the numeric keyboard and the input fields of the weighing workspace. It builds the
 * MultiKeyboard keys and sends their presses and the typed text to the workspace, categories, BLE,
 * settings and modifiable view models, and it shows scale status back on the keys. The workspace's
 * currentMode LiveData drives the layout: modeSpace swaps the watcher and input filter on
 * editCodeProduct, setKeyboardMode picks a key set, and updateModeLayout arranges the fields.
 * Typed text reaches the modes through simpleInputOne, which simpleInputWatcher fills and the
 * Enter handler parses and checks for each mode before it writes to the mode objects. After Enter
 * accepts a value the keyboard is disabled until a cancel button, cancelProduct or a mode change
 * enables it again.
 */
package com.prinetec.mercuryscales.view.modifiable

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.prinetec.mercuryscales.App
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.utils.gone
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.utils.visible
import com.prinetec.mercuryscales.view.MainActivity
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.setting.SettingsViewModel
import com.prinetec.mercuryscales.view.setting.ble.BleSettingViewModel
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel
import com.prinetec.mercuryscales.view.toolbar.modes.frames.ModeFrameManager
import com.prinetec.mercuryscales.view.toolbar.modes.frames.accumulative.AccumulativeFrame
import com.prinetec.mercuryscales.view.toolbar.modes.frames.compare.CompareFrame
import com.prinetec.mercuryscales.view.toolbar.modes.frames.counting.windows.SaveLoadWindow
import com.prinetec.mercuryscales.widget.CompareIndicator
import com.prinetec.mercuryscales.widget.MultiKeyboard

import kotlin.math.max
import kotlin.math.min

class DigitalKeyboardFragment : BaseFragment() {

    /**
     * Created in onActivityCreated on the mobileTable container on mobile or on workspaceLayer
     * otherwise. It is null before that, which is why each use goes through ?.
     */
    var modeFrameManager: ModeFrameManager? = null

    /**
     * Chooses the key set that setKeyboardMode installs and the fields that updateModeLayout
     * shows. COMPO serves the COMPARE scales mode, and PRICING has no entry of its own, because
     * modeSpace gives it the PERCENT set.
     */
    enum class KeyboardMode{
        SIMPLE,
        COUNTING,
        ACCUMULATIVE,
        /** процент от введенной массы */
        PERCENT,
        COMPO
    }

    /**
     * All view models are obtained with the activity as receiver in onActivityCreated. They are
     * lateinit, so reading any of them before that call throws.
     */
    private lateinit var vmSettings: SettingsViewModel
    /**
     * Declared internal rather than private, so other code in the same module can reach the
     * workspace view model through this fragment.
     */
    internal lateinit var vmWorkspace: WorkspaceViewModel
    private lateinit var vmCategories: CategoriesViewModel
    private lateinit var vmModifiable: ModifiableViewModel
    private lateinit var vmBle: BleSettingViewModel

    /** Спинер (Перечень доступных режимов */
    private lateinit var spinnerAdapter: ArrayAdapter<String>

    /**
     * Set by readyPrint from the scale status. A print needs this flag and isPrinterWorked both
     * true, and printerIsUsed() as well.
     */
    private var isAllRightForPrint = false
    /**
     * Holds the last value from printerIndication. It is kept apart from isAllRightForPrint so
     * that a printer change can redraw the print key without waiting for a new product status.
     */
    private var isPrinterWorked = false

    //MULTI_KEYBOARD - START
    private lateinit var mKeyboardKey_ABC: MultiKeyboard.BType
    /**
     * Key descriptors are built once in initKeyboardEvents and reused each time setKeyboardMode
     * installs a key set. Their view property is nullable, so the styling code below reads it with
     * ?.
     */
    private lateinit var mKeyboardKey_Print: MultiKeyboard.BType
    private lateinit var mKeyboardKey_PrintMobile: MultiKeyboard.BType
    private lateinit var mKeyboardKey_Enter: MultiKeyboard.BType
    private lateinit var mKeyboardKey_Zero: MultiKeyboard.BType
    private lateinit var mKeyboardKey_Tara: MultiKeyboard.BType
    private lateinit var mKeyboardKey_FavoritesSave: MultiKeyboard.BType
    private lateinit var mKeyboardKey_FavoritesLoad: MultiKeyboard.BType
    private lateinit var mKeyboardKey_ReturnToStart: MultiKeyboard.BType
    private lateinit var mKeyboardKey_Next: MultiKeyboard.BType

    /**
     * Prints only when three conditions hold together: readyPrint last marked the status as ready,
     * the workspace reports the printer in use, and printerIndication last reported it working. If
     * any of them fails, the press does nothing.
     */
    private val mEventKeyboardPrint = object : MultiKeyboard.IKeyboard{
        override fun click(key: String) {
            if(isAllRightForPrint){
                if(vmWorkspace.printerIsUsed() && isPrinterWorked){
                    vmModifiable.callPrint()
                }
            }
        }
    }

    private val mEventKeyboardZero = object : MultiKeyboard.IKeyboard{
        override fun click(key: String) {
            vmWorkspace.enableZero()
        }
    }

    /**
     * Toggles tare. When tare is already on, the first branch calls setTaraZero. Otherwise tare is
     * taken from the current weight, but only for a stable, nonzero reading that canSetTara
     * allows. After either change the last weight is replayed and the status is emitted again, so
     * the productStatus observer restyles the keys.
     */
    private val mEventKeyboardTara = object : MultiKeyboard.IKeyboard {
        override fun click(key: String) {
            if (vmWorkspace.mProductStatus.isTaraEnabled()) {
                vmWorkspace.setTaraZero()
                vmWorkspace.emulateLastWeight()
                vmWorkspace.emitProductStatus()
            } else if (vmWorkspace.mProductStatus.mStable && vmWorkspace.mProductStatus.mWeight != 0.000) {
                if(vmWorkspace.canSetTara()) {
                    vmWorkspace.setTaraCurrentWeight()
                    vmWorkspace.emulateLastWeight()
                    vmWorkspace.emitProductStatus()
                }
            }
        }
    }

    private val mEventKeyboardABC = object : MultiKeyboard.IKeyboard{
        override fun click(key: String) {
            vmModifiable.callABC()
        }
    }

    /**
     * Enter is the one place where typed text is parsed and checked for each mode. When an entry
     * is accepted, most branches disable the keyboard so the value can't be changed until it is
     * cancelled. Every path that doesn't return early ends with emulateLastWeight.
     */
    private val mEventKeyboardEnter = object : MultiKeyboard.IKeyboard {
        override fun click(key: String) {
            println("mEventKeyboardEnter")

            // The branch is chosen by the workspace mode, not by mKeyboardMode, because PRICING
            // and PERCENT share a key set but parse their input differently.
            val modeValue = vmWorkspace.getCurrentModeValue()

            if (modeValue == WorkspaceViewModel.ScalesMode.SIMPLE) {
                // In SIMPLE mode on mobile the code watcher does not search while typing, so this
                // branch is where a typed code gets looked up. An empty field is ignored.
                if(requireView().findViewById<EditText>(R.id.editCodeProduct).text.length > 0) {
                    vmCategories.trySearchByCode(requireView().findViewById<EditText>(R.id.editCodeProduct).text.toString())
                    vmBle.printStartFALSE()
                }
            } else if (modeValue == WorkspaceViewModel.ScalesMode.PRICING) {
                if(simpleInputOne.isNotEmpty()) {
                    // A comma is accepted as the decimal separator: "12,5" becomes 12.5 and is
                    // sent as the price. Text that fails to parse becomes 0.0, and zero or
                    // negative values are dropped without a message.
                    val parseDouble: Double = simpleInputOne.replace(",", ".").toDoubleOrNull() ?: 0.0
                    if (parseDouble > 0.000) {
                        vmWorkspace.updatePrice(Goods(-1L, "", -1L, "", 0L, 0, parseDouble, 0L, 0L))
                    }
                }
            } else if (modeValue == WorkspaceViewModel.ScalesMode.COUNTING) {
                if(simpleInputOne.isNotEmpty()) {
                    val mCountingMode = vmWorkspace.mCountingMode
                    // Parsed as a whole count, so "10" gives 10, while "1,5" or an empty parse
                    // gives 0 and nothing happens. The current weight becomes itemWeight and
                    // makeSingle gets the count, but only when the scale reads a nonzero weight.
                    val parseInt: Int = simpleInputOne.toIntOrNull() ?: 0
                    if (mCountingMode.currentWeight != 0.0 && parseInt > 0) {
                        mCountingMode.itemWeight = mCountingMode.currentWeight
                        mCountingMode.makeSingle(parseInt)
                        requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).enabled(false)
                    }
                }
            } else if (modeValue == WorkspaceViewModel.ScalesMode.PERCENT) {
                if(simpleInputOne.isNotEmpty()) {
                    val mPercentMode = vmWorkspace.mPercentMode
                    val parseDouble: Double = simpleInputOne.replace(",", ".").toDoubleOrNull() ?: 0.0
                    // The limit is checked before anything is stored. For example, "16" shows the
                    // error and returns early, which also skips emulateLastWeight at the end.
                    if(parseDouble > 15.000){
                        modeFrameManager?.errorMessage("Максимальный вес 15.000 кг")
                        return
                    }
                    if (parseDouble > 0.000) {
                        mPercentMode.itemWeight100 = parseDouble
                        val editCodeProduct = requireView().findViewById<EditText>(R.id.editCodeProduct)
                        // The field is rewritten with three decimals and a comma, for example 2.5
                        // shows as "2,500", and the cursor is moved to the end.
                        editCodeProduct.setText(String.format("%.3f",parseDouble).replace(".",","))
                        editCodeProduct.setSelection(editCodeProduct.length())
                        requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).enabled(false)
                    }
                }
            } else if (modeValue == WorkspaceViewModel.ScalesMode.COMPARE) {
                // Reads both thresholds, checks them, writes them back to the fields with three
                // decimals, and only then stores them in the compare mode.
                val mCompareMode = vmWorkspace.mCompareMode
                val compareTop = requireView().findViewById<EditText>(R.id.compareTop)
                val compareBottom = requireView().findViewById<EditText>(R.id.compareBottom)
                // An empty top means 15.0 and an empty bottom means 0.0 (a lone separator counts
                // as empty), so both empty give the full range 0,000 to 15,000.
                val valueTop = if(compareTop.text.isEmpty()) 15.0 else requireView().findViewById<EditText>(R.id.compareTop).text.toString().replace(",",".").toDoubleOrNull() ?: 15.0
                val valueBottom = if(compareBottom.text.isEmpty()) 0.0 else requireView().findViewById<EditText>(R.id.compareBottom).text.toString().replace(",",".").toDoubleOrNull() ?: 0.0

                // This check runs before the clamp, so the min below never changes the value. The
                // max only matters for a negative bottom, which weightFilter already blocks by
                // allowing digits only.
                if(valueTop > 15.000){
                    modeFrameManager?.errorMessage("Максимальный вес 15.000 кг")
                    return
                }

                val topW = min(valueTop,15.000)
                val bottomW = max(valueBottom,0.000)
                // For example, a top of 2 with a bottom of 5 is rejected and neither value is
                // stored. Equal values, such as 3 and 3, are accepted.
                if(topW < bottomW){
                    modeFrameManager?.errorMessage("Верхний порог не может быть меньше нижнего")
                    return
                }

                // setText goes through weightFilter, which allows three decimals, so "12,000" and
                // "3,500" pass. The rewrite also fires simpleInputWatcher for each field.
                compareTop.setText(String.format("%.3f",topW).replace(".",","))
                compareBottom.setText(String.format("%.3f",bottomW).replace(".",","))

                compareTop.setSelection(compareTop.length())
                compareBottom.setSelection(compareBottom.length())

                mCompareMode.topWeight = topW
                mCompareMode.bottomWeight = bottomW

                requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).enabled(false)
            }

            // Also runs when no branch matched or the input was empty. Only the early returns on a
            // validation error skip it.
            vmWorkspace.emulateLastWeight()
        }
    }
    /**
     * Save opens the window in mode 1 and passes the current single value. It does so only after
     * itemWeight has been set, which in this file happens in the COUNTING branch of Enter. The
     * save callback does nothing.
     */
    private val mEventKeyboardFavoritesSave = object : MultiKeyboard.IKeyboard{
        override fun click(key: String) {
            if(vmWorkspace.mCountingMode.itemWeight != 0.0) {
                SaveLoadWindow(vmWorkspace, requireActivity(), /*Mode*/1, viewLifecycleOwner , vmWorkspace.mCountingMode.single,
                    object : SaveLoadWindow.IEvents {
                        override fun onSelected(weight: Double) { }
                    })
            }
        }
    }
    /**
     * Load opens the window in mode 0. The chosen weight replaces single and locks the keyboard,
     * the same way an accepted Enter does, and the last weight is replayed so the count is worked
     * out again.
     */
    private val mEventKeyboardFavoritesLoad = object : MultiKeyboard.IKeyboard {
        override fun click(key: String) {
            SaveLoadWindow(vmWorkspace, requireActivity(), /*Mode*/0, viewLifecycleOwner, vmWorkspace.mCountingMode.single,
                object : SaveLoadWindow.IEvents {
                    override fun onSelected(weight: Double) {
                        vmWorkspace.mCountingMode.single = weight
                        requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).enabled(false)
                        vmWorkspace.emulateLastWeight()
                    }
                })
        }
    }
    /**
     * Clears the accumulated list, the chosen product and the code field. The status is emitted
     * again, so the productStatus observer dims Return to Start once the list is empty.
     */
    private val mEventKeyboardReturnToStart = object : MultiKeyboard.IKeyboard{
        override fun click(key: String) {
            vmWorkspace.mAccumulativeMode.reset()
            vmCategories.clearChosenProduct()
            vmWorkspace.mProductStatus.setProduct(null)
            vmWorkspace.emitProductStatus()
            clearFields()
        }
    }
    /**
     * Adds the current product to the accumulation, but only on a stable reading with a selected
     * product. The fields are cleared only when commit returns true, so a rejected commit leaves
     * the product selected.
     */
    private val mEventKeyboardNext = object : MultiKeyboard.IKeyboard{
        override fun click(key: String) {
            if(vmWorkspace.mProductStatus.mStable){
                val chosen = vmCategories.selectedProduct
                if (chosen != null && vmWorkspace.mAccumulativeMode.commit(chosen.name, vmWorkspace.productReceipt.weightd, vmWorkspace.productReceipt.sum)) {
                    vmCategories.clearChosenProduct()
                    vmWorkspace.mProductStatus.setProduct(null)
                    vmWorkspace.emitProductStatus()
                    clearFields()
                }
            }
        }
    }
    //MULTI_KEYBOARD - FINISH


    /** MulkiKeyboard mode select*/
    var mKeyboardMode: KeyboardMode = KeyboardMode.SIMPLE

    /**
     * The watcher currently attached to editCodeProduct. It is kept so that setTextWatcher and
     * updateEditCodeWithOutTrigger can detach it, since TextView has no way to list or clear its
     * watchers.
     */
    private var lastTextWatcher : TextWatcher? = null

    /**
     * Set by setInputHere from the focused field's tag as text. A field without a tag gives the
     * string "null".
     */
    var currentInputTextTag : String = ""
    /**
     * Holds the latest text of whichever field simpleInputWatcher is attached to: editCodeProduct
     * in the counting, percent, pricing and compare modes, as well as compareTop and
     * compareBottom. It is raw text, and Enter parses it.
     */
    var simpleInputOne : String = ""
    var simpleInputTwo : String = ""

    /**
     * One watcher shared by several fields. Each change overwrites simpleInputOne with the text of
     * the field that changed and refreshes all three cancel buttons, not only the one belonging to
     * that field.
     */
    private val simpleInputWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if(s != null){
                updateSimpleInput(s.toString(), 1)
                if(requireView().findViewById<EditText>(R.id.compareTop).text.isNotEmpty()) requireView().findViewById<FrameLayout>(R.id.compareTopCancel).visible() else requireView().findViewById<FrameLayout>(R.id.compareTopCancel).gone()
                if(requireView().findViewById<EditText>(R.id.compareBottom).text.isNotEmpty()) requireView().findViewById<FrameLayout>(R.id.compareBottomCancel).visible() else requireView().findViewById<FrameLayout>(R.id.compareBottomCancel).gone()
                if(requireView().findViewById<EditText>(R.id.editCodeProduct).text.isNotEmpty()) requireView().findViewById<FrameLayout>(R.id.editCodeProductCancel).visible() else requireView().findViewById<FrameLayout>(R.id.editCodeProductCancel).gone()
            }
        }
        override fun afterTextChanged(s: android.text.Editable?) { }
    }

    // Фильтры для полей ввода
    private val productCodeFilter = object : InputFilter {
        // Rejects the whole insertion if any inserted character is not a digit. For example,
        // typing or pasting "12a" inserts nothing, while "123" passes. Returning null keeps the
        // input unchanged.
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
            if (source == null) return null
            for (index in start until end) {
                if (!Character.isDigit(source[index])) return ""
            }
            return null
        }
    }
    /**
     * Checks the text as it would look after the edit, not just the inserted part. Digits are
     * allowed, with at most one "." or "," followed by up to three digits.
     */
    private val weightFilter = object : InputFilter {
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
            val result = (dest ?: "").toString().replaceRange(dstart, dend, source?.subSequence(start, end) ?: "")
            // For example, with "1,25" typing "6" gives "1,256", which is kept, and a further "7"
            // gives "1,2567", which the "" return drops. "1.2.3" is also dropped. An empty result
            // still matches, so deleting is always allowed.
            return if (result.matches(Regex("^\\d*([.,]\\d{0,3})?$"))) null else ""
        }
    }
    /**
     * The same whole-text check as weightFilter, but with at most two decimals. For example,
     * "99,90" is kept and "99,901" is dropped.
     */
    private val priceFilter = object : InputFilter {
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
            val result = (dest ?: "").toString().replaceRange(dstart, dend, source?.subSequence(start, end) ?: "")
            return if (result.matches(Regex("^\\d*([.,]\\d{0,2})?$"))) null else ""
        }
    }

    /** ClickHandlerEvent */
    fun emulateButtonClick(){
        // Runs the same checks as a tap on the Print key, so it prints only when the status,
        // printer use and printer health all allow it.
        mEventKeyboardPrint.click("")
    }

    /**
     * Attached to editCodeProduct in the SIMPLE and ACCUMULATIVE modes. Every change runs a code
     * search and calls printStartFALSE, except in SIMPLE mode on mobile, where the search waits
     * for Enter.
     */
    private val productCodeWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {  }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val value = s.toString()
            if (App.IS_MOBILE && vmWorkspace.currentMode.value == WorkspaceViewModel.ScalesMode.SIMPLE) {
                // на мобильном в простом режиме поиск по коду при вводе не выполняется
            }else{
                vmCategories.trySearchByCode(value)
                vmBle.printStartFALSE()
            }

            // The cancel button follows the field's text, so clearing the field hides it.
            if(value.isNotEmpty()) requireView().findViewById<FrameLayout>(R.id.editCodeProductCancel).visible() else requireView().findViewById<FrameLayout>(R.id.editCodeProductCancel).gone()
        }
        override fun afterTextChanged(s: android.text.Editable?) { }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing attachToRoot as false leaves adding the view to the fragment framework.
        return inflater.inflate(R.layout.fragment_digital_keyboard,container,false)
    }

    /**
     * Order matters here. The view models and modeFrameManager come first because everything after
     * reads them. The LiveData observers registered in listenEvents get values only once the view
     * lifecycle is started, and by then initKeyboardEvents has set the lateinit keys that those
     * observers use.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If the activity is not an AppCompatActivity, setup stops here and the remaining lateinit
        // view models stay unset.
        vmBle = appCompatActivity?.obtainViewModel(BleSettingViewModel::class.java) ?: return
        vmWorkspace = appCompatActivity?.obtainViewModel(WorkspaceViewModel::class.java) ?: return
        vmCategories = appCompatActivity?.obtainViewModel(CategoriesViewModel::class.java) ?: return
        vmModifiable  = appCompatActivity?.obtainViewModel(ModifiableViewModel::class.java) ?: return
        vmSettings  = appCompatActivity?.obtainViewModel(SettingsViewModel::class.java) ?: return

        if(App.IS_MOBILE) {
            // The !! throws if the container is missing from the activity layout.
            modeFrameManager = ModeFrameManager(requireContext(),activity?.findViewById<ViewGroup>(R.id.mobileTable)!!)
        }else{
            modeFrameManager = ModeFrameManager(requireContext(),activity?.findViewById<ViewGroup>(R.id.workspaceLayer)!!)
        }

        if(App.IS_MOBILE){
            // On mobile the frames start hidden, and the mobileShowHideInfo button toggles them
            // later.
            modeFrameManager?.initHideVisibility()
        }

        // Must run before the first currentMode value arrives, because modeSpace calls
        // setTextWatcher, which expects productCodeWatcher to be tracked in lastTextWatcher
        // already.
        initStateOfModeSpace()


        listenEvents()
        initKeyboardEvents()
    }

    /**
     * Combines the stable-layout, fullscreen and hide-navigation flags with IMMERSIVE_STICKY on
     * the activity's decor view.
     */
    private fun hideSystemUI(activity: Activity) {
        activity.window.decorView.systemUiVisibility = (
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide or show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Each key pairs a label or icon and a layout with one of the handlers above. The first set is
     * installed right away as SIMPLE, and modeSpace replaces it when currentMode is observed.
     */
    private fun initKeyboardEvents() {
        val ic_enter = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_keyboard_enter)
        val ic_save = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_save)
        val ic_load = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_load)

        mKeyboardKey_ABC = MultiKeyboard.BType(getString(R.string.b_a_z), R.layout.multi_keyboard_item_text, 2, mEventKeyboardABC)
        mKeyboardKey_Print = MultiKeyboard.BType(getString(R.string.b_print), R.layout.multi_keyboard_item_text, 2, mEventKeyboardPrint)
        mKeyboardKey_PrintMobile = MultiKeyboard.BType(getString(R.string.b_print), R.layout.multi_keyboard_item_text, 2, mEventKeyboardPrint)
        mKeyboardKey_Enter = MultiKeyboard.BType("Enter", R.layout.multi_keyboard_item_image, 2, mEventKeyboardEnter,ic_enter)
        mKeyboardKey_Zero = MultiKeyboard.BType(">0<", R.layout.multi_keyboard_item_text, 2, mEventKeyboardZero)
        mKeyboardKey_Tara = MultiKeyboard.BType(getString(R.string.b_tara), R.layout.multi_keyboard_item_text, 2, mEventKeyboardTara)
        mKeyboardKey_FavoritesSave = MultiKeyboard.BType(getString(R.string.b_save), R.layout.multi_keyboard_item_image, 2, mEventKeyboardFavoritesSave,ic_save,true)
        mKeyboardKey_FavoritesLoad = MultiKeyboard.BType(getString(R.string.b_load), R.layout.multi_keyboard_item_image, 2, mEventKeyboardFavoritesLoad,ic_load,true)
        mKeyboardKey_ReturnToStart = MultiKeyboard.BType(getString(R.string.b_restart), R.layout.multi_keyboard_item_text, 2, mEventKeyboardReturnToStart)
        mKeyboardKey_Next = MultiKeyboard.BType(getString(R.string.b_next), R.layout.multi_keyboard_item_text, 2, mEventKeyboardNext)

        // This also runs updateModeLayout, so the code field is cleared and focused before any
        // mode has been observed.
        setKeyboardMode(KeyboardMode.SIMPLE)
    }

    /**
     * Stores the mode, installs the matching key set on the MultiKeyboard, then rearranges the
     * fields for it.
     */
    private fun setKeyboardMode(mode: KeyboardMode){
        mKeyboardMode = mode

        when (mode) {
            KeyboardMode.SIMPLE -> {
                // The key sets differ by device: mobile gets Enter, so a typed code can be looked
                // up, while other devices get Print in that slot.
                if(App.IS_MOBILE) requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).setButtonTypeSimple(mKeyboardKey_Zero, mKeyboardKey_ABC, mKeyboardKey_Tara, mKeyboardKey_Enter)
                else requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).setButtonTypeSimple(mKeyboardKey_Zero, mKeyboardKey_ABC, mKeyboardKey_Tara, mKeyboardKey_Print)
            }
            // COMPO uses the same three keys as PERCENT: Zero, Tara and Enter.
            KeyboardMode.COMPO -> requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).setButtonTypePercent(mKeyboardKey_Zero, mKeyboardKey_Tara, mKeyboardKey_Enter)
            KeyboardMode.ACCUMULATIVE -> requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).setButtonTypeAccumulative(mKeyboardKey_Zero, mKeyboardKey_ABC, mKeyboardKey_Tara, mKeyboardKey_Next, mKeyboardKey_ReturnToStart)
            KeyboardMode.COUNTING -> requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).setButtonTypeCounting(mKeyboardKey_Zero, mKeyboardKey_FavoritesSave, mKeyboardKey_FavoritesLoad, mKeyboardKey_Enter, mKeyboardKey_Tara)
            KeyboardMode.PERCENT -> requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).setButtonTypePercent(mKeyboardKey_Zero, mKeyboardKey_Tara, mKeyboardKey_Enter)
        }

        updateModeLayout()
    }

    fun visible(view: View){
        view.visibility = View.VISIBLE
    }
    fun gone(view: View){
        view.visibility = View.GONE
    }

    /**
     * Every branch clears editCodeProduct. That fires whatever watcher is attached at that moment,
     * so modeSpace attaches the new watcher first in the modes where the clear should reset
     * simpleInputOne.
     */
    private fun updateModeLayout() {
        when (mKeyboardMode) {
            KeyboardMode.SIMPLE -> {
                visible(requireView().findViewById<FrameLayout>(R.id.editCodeLayer))
                gone(requireView().findViewById<FrameLayout>(R.id.compareLayer))
                requireView().findViewById<EditText>(R.id.editCodeProduct).setText("")
                setInputHere(requireView().findViewById<EditText>(R.id.editCodeProduct))
            }
            // The compare layout shows the two threshold fields instead of the code field. It
            // clears only compareTop, so compareBottom keeps its old text, and it moves input to
            // compareTop.
            KeyboardMode.COMPO -> {
                gone(requireView().findViewById<FrameLayout>(R.id.editCodeLayer))
                visible(requireView().findViewById<FrameLayout>(R.id.compareLayer))
                requireView().findViewById<EditText>(R.id.editCodeProduct).setText("")
                requireView().findViewById<EditText>(R.id.compareTop).setText("")
                setInputHere(requireView().findViewById<EditText>(R.id.compareTop))

                // Runs a 1.6 second sweep of the indicator. value % 3 cycles through 1, 2 and 0 as
                // value goes from 1 to 10, so a different one of the three lamps is lit each time.
                // At 11 all lamps are turned off.
                val animator = ValueAnimator.ofInt(1, 11)
                animator.duration = 1600
                animator.interpolator = LinearInterpolator()
                animator.addUpdateListener { animation ->
                    val value = animation?.animatedValue as Int
                    val type = value.rem(3)

                    if(value == 11){
                        requireView().findViewById<CompareIndicator>(R.id.compareIndicator).updateIndication(0,0,0)
                    }else{
                        requireView().findViewById<CompareIndicator>(R.id.compareIndicator).updateIndication(type == 0,type == 1,type == 2)
                    }
                }

                animator.start()
            }
            KeyboardMode.ACCUMULATIVE -> {
                visible(requireView().findViewById<FrameLayout>(R.id.editCodeLayer))
                gone(requireView().findViewById<FrameLayout>(R.id.compareLayer))
                requireView().findViewById<EditText>(R.id.editCodeProduct).setText("")
                setInputHere(requireView().findViewById<EditText>(R.id.editCodeProduct))
            }
            KeyboardMode.COUNTING -> {
                visible(requireView().findViewById<FrameLayout>(R.id.editCodeLayer))
                gone(requireView().findViewById<FrameLayout>(R.id.compareLayer))
                requireView().findViewById<EditText>(R.id.editCodeProduct).setText("")
                setInputHere(requireView().findViewById<EditText>(R.id.editCodeProduct))
            }
            KeyboardMode.PERCENT -> {
                visible(requireView().findViewById<FrameLayout>(R.id.editCodeLayer))
                gone(requireView().findViewById<FrameLayout>(R.id.compareLayer))
                requireView().findViewById<EditText>(R.id.editCodeProduct).setText("")
                setInputHere(requireView().findViewById<EditText>(R.id.editCodeProduct))
            }
        }
    }

    /**
     * Kept so that a new readyPrint call can cancel a pulse that is still running before it starts
     * another or dims the key.
     */
    private var printButtonAnimation: ValueAnimator? = null

    /**
     * Records the ready flag and restyles the Print key. The key pulses only when the status is
     * ready and the printer works, and it is dimmed to 0.5 otherwise. Nothing is drawn while the
     * key has no view.
     */
    private fun readyPrint(value: Boolean){
        if(printButtonAnimation != null && printButtonAnimation?.isRunning == true){
            printButtonAnimation?.cancel()
        }

        isAllRightForPrint = value
        val toEnable = isAllRightForPrint && isPrinterWorked

        if(mKeyboardKey_Print.view != null){
            if(toEnable) {

                val animationD = ValueAnimator.ofInt(1, 50)
                printButtonAnimation = animationD;
                animationD.duration = 2100
                animationD.interpolator = LinearInterpolator()
                animationD.addUpdateListener { animation ->
                    val value = animation?.animatedValue as Int
                    // sin runs from -1 to 1, so this alpha stays between 0.5 and 1.0. For example,
                    // value 2 gives 0.5 + (0.909 + 1) / 4 ≈ 0.977. After about eight sine periods
                    // over 2.1 s, the last frame fixes the alpha at 1.0.
                    mKeyboardKey_Print.view?.alpha = 0.5F + ((Math.sin(value.toDouble() )+ 1.0F) /4F).toFloat()
                    if(value == 50){
                        mKeyboardKey_Print.view?.alpha = 1.0F
                    }
                }


                animationD.start()
            }else{
                mKeyboardKey_Print.view?.alpha = 0.5f
            }
        }
    }



    private fun taraButtonEnable(){
        mKeyboardKey_Tara.view?.alpha = 1F
    }

    private fun taraButtonDisable(){
        mKeyboardKey_Tara.view?.alpha = 0.5F
    }

    /**
     * Activated styling with white text marks tare as on. When tare is off, only the activated
     * state and the text colour are reset, and the callers set the alpha separately. The TextView
     * cast requires the Tara key's view to be a TextView.
     */
    private fun taraButtonActive(value: Boolean){
        if(value){
            taraButtonEnable()
            mKeyboardKey_Tara.view?.isActivated = true
            (mKeyboardKey_Tara.view as TextView).setTextColor(Color.WHITE)
        }else{
            mKeyboardKey_Tara.view?.isActivated = false
            (mKeyboardKey_Tara.view as TextView).setTextColor(resources.getColor(R.color.fs_dark_blue))
        }
    }

    /**
     * Writes the selected product's code into the field while the current watcher is detached, so
     * the write does not start another code search or overwrite simpleInputOne. Afterwards the
     * same watcher is attached again.
     */
    private fun updateEditCodeWithOutTrigger(value: String) {
        synchronized(requireView().findViewById<EditText>(R.id.editCodeProduct)){
            requireView().findViewById<EditText>(R.id.editCodeProduct).removeTextChangedListener(lastTextWatcher)
            requireView().findViewById<EditText>(R.id.editCodeProduct).setText(value)
            requireView().findViewById<EditText>(R.id.editCodeProduct).setSelection(value.length)
            requireView().findViewById<EditText>(R.id.editCodeProduct).addTextChangedListener(lastTextWatcher)
        }
    }
//region LISTEN EVENT

    /** ClickHandlerEvent */
    fun cancelProduct(){

        // Clears the code field and resets the state of the current mode, then unlocks the
        // keyboard that Enter may have locked. On mobile the empty search is made directly,
        // because productCodeWatcher skips searching in SIMPLE mode there.
        requireView().findViewById<EditText>(R.id.editCodeProduct).setText("")

        if(App.IS_MOBILE){
            vmCategories.trySearchByCode("")
            vmBle.printStartFALSE()
        }

        // COMPARE and ACCUMULATIVE keep their state here, and the compare thresholds have their
        // own cancel buttons.
        when(vmWorkspace.currentMode.value){
            WorkspaceViewModel.ScalesMode.COUNTING -> vmWorkspace.mCountingMode.reset()
            WorkspaceViewModel.ScalesMode.PERCENT -> vmWorkspace.mPercentMode.reset()
            WorkspaceViewModel.ScalesMode.PRICING -> vmWorkspace.updatePrice(null)
            else -> {}
        }

        requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).enabled(true)

        vmWorkspace.emulateLastWeight()
    }

    /**
     * Wires the view's buttons, the frame callbacks and all LiveData observers to
     * viewLifecycleOwner, so they stop when the view is destroyed.
     */
    private fun listenEvents(){
        // Called before userTypeChange is observed below.
        vmSettings.getUserRole()

        /** ClickHandlerEvent */
        requireView().findViewById<ImageView>(R.id.mobileBack).setOnClickListener {
            // Forcing SIMPLE first means the workspace returns to the plain weighing mode before
            // the category page is shown.
            vmWorkspace.setMode(WorkspaceViewModel.ScalesMode.SIMPLE)
            (requireActivity() as MainActivity).mobileNavigation(MainActivity.MobileNavigation.CategoryPage)
        }
        requireView().findViewById<ImageView>(R.id.mobileShowHideInfo).setOnClickListener {
            modeFrameManager?.switchVisibility()
        }
        // Clearing a threshold stores 0.0 in the mode, replays the weight and unlocks the
        // keyboard, so the other threshold can be edited and confirmed again.
        requireView().findViewById<FrameLayout>(R.id.compareTopCancel).setOnClickListener {
            requireView().findViewById<EditText>(R.id.compareTop).setText("")
            vmWorkspace.mCompareMode.topWeight = 0.0

            vmWorkspace.emulateLastWeight()

            requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).enabled(true)

        }
        requireView().findViewById<FrameLayout>(R.id.compareBottomCancel).setOnClickListener {
            requireView().findViewById<EditText>(R.id.compareBottom).setText("")
            vmWorkspace.mCompareMode.bottomWeight = 0.0

            vmWorkspace.emulateLastWeight()

            requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).enabled(true)
        }
        requireView().findViewById<FrameLayout>(R.id.editCodeProductCancel).setOnClickListener {
            cancelProduct()
        }

        /** LiveDataEvent */
        vmWorkspace.printerIndication.observe(viewLifecycleOwner){ printer ->
            isPrinterWorked = printer
            // Reapplies the last status readiness with the new printer state, so the Print key
            // restyles without waiting for the next status.
            readyPrint(isAllRightForPrint)
        }
        // Restyles the keys from each status update. Dimmed alpha only marks a key visually: the
        // click handlers do their own checks and don't read the alpha.
        vmWorkspace.productStatus.observe(viewLifecycleOwner){status ->
            if(status.mStable && (vmWorkspace.originalWeight in 1..6000 || vmWorkspace.originalWeight < 0)){
                // Zero shows as available on a stable reading whose originalWeight is between 1
                // and 6000 inclusive or is negative. For example, 250 and -10 show full alpha,
                // while 0 and 7000 are dimmed.
                mKeyboardKey_Zero.view?.alpha = 1F
            }else{
                mKeyboardKey_Zero.view?.alpha = 0.5F
            }

            // Uses the same conditions as mEventKeyboardTara: a key shown at full alpha is one
            // whose press would change tare.
            if(status.isTaraEnabled()){
                taraButtonActive(true)
            }else{
                taraButtonActive(false)
                if(status.mStable && status.mWeight != 0.000){
                    if(vmWorkspace.canSetTara()){
                        taraButtonEnable()
                    }else{
                        taraButtonDisable()
                    }
                }else{
                    taraButtonDisable()
                }
            }

            if(status.isAlright()){
                // The status must be alright and weightDoubleCurr strictly above 0.040. For
                // example, 0.040 leaves Print dimmed and 0.041 enables it.
                if(vmWorkspace.weightDoubleCurr > 0.040){
                    readyPrint(true)
                }else{
                    readyPrint(false)
                }
            }else{
                readyPrint(false)
            }

            // Next and Return to Start are styled only in ACCUMULATIVE mode, where those keys are
            // installed.
            if(vmWorkspace.currentMode.value == WorkspaceViewModel.ScalesMode.ACCUMULATIVE ){
                if (vmWorkspace.mAccumulativeMode.priceList.isNotEmpty()){
                    mKeyboardKey_ReturnToStart.view?.alpha = 1F
                }else{
                    mKeyboardKey_ReturnToStart.view?.alpha = 0.5F
                }

                if(status.isAlright()){
                    mKeyboardKey_Next.view?.alpha = 1F
                }else{
                    mKeyboardKey_Next.view?.alpha = 0.5F
                }
            }
        }
        // "customer" hides the mode spinner and forces SIMPLE. "seller" shows it only on
        // non-mobile devices. Any other value changes nothing.
        vmSettings.userTypeChange.observe(viewLifecycleOwner){
            if(it == "customer"){
                requireView().findViewById<FrameLayout>(R.id.spinnerLayer).gone()
                vmWorkspace.setMode(WorkspaceViewModel.ScalesMode.SIMPLE)
            }else if(it == "seller" && !App.IS_MOBILE){
                requireView().findViewById<FrameLayout>(R.id.spinnerLayer).visible()
            }
        }

        // The sound and stable-weight options chosen in the compare frame are copied straight into
        // the compare mode.
        modeFrameManager?.compareFrame?.setEvents(object : CompareFrame.IEvents{
            override fun onChange(sound: Boolean, stable: Boolean) {
                vmWorkspace.mCompareMode.isSound = sound
                vmWorkspace.mCompareMode.isStableWeight = stable
            }
        })

        modeFrameManager?.accumulativeFrame?.setEvents(object : AccumulativeFrame.IListEvents {
            override fun onRemoveItem(index: Int) {
                vmWorkspace.mAccumulativeMode.remove(index)
            }
        })
        // Redraws the accumulation table from the mode's list and result each time the workspace
        // signals a change, including removals made through onRemoveItem above.
        vmWorkspace.accumulativeChange.observe(viewLifecycleOwner){
            modeFrameManager?.accumulativeFrame?.updateTable(vmWorkspace.mAccumulativeMode.priceList, vmWorkspace.mAccumulativeMode.result)
        }
        // A search result goes to the accumulative frame only while that mode is active.
        vmCategories.searchProductByCodeEvent.observe(viewLifecycleOwner){
            if(vmWorkspace.currentMode.value == WorkspaceViewModel.ScalesMode.ACCUMULATIVE ){
                modeFrameManager?.accumulativeFrame?.setProduct(it)
            }
        }
        vmCategories.onSelectProduct.observe(viewLifecycleOwner){ it ->
            if(it != null){
                // The code is written without triggering the watcher, so selecting a product does
                // not search for it again. The cancel button is shown here because the watcher
                // that would normally show it is bypassed.
                updateEditCodeWithOutTrigger(it.code.toString())
                requireView().findViewById<FrameLayout>(R.id.editCodeProductCancel).visible()
            }else{
                updateEditCodeWithOutTrigger("")
            }
        }

        // Captured by the observer below and kept for the life of this registration. Because it
        // starts at setup time, no tone can play during the first second.
        var lastSoundTime: Long = System.currentTimeMillis()
        vmWorkspace.curCostUI.observe(viewLifecycleOwner){

            if(vmWorkspace.currentMode.value == WorkspaceViewModel.ScalesMode.COMPARE){
                val mCompareMode = vmWorkspace.mCompareMode
                requireView().findViewById<CompareIndicator>(R.id.compareIndicator).updateIndication(mCompareMode.a,mCompareMode.b,mCompareMode.c)
                // Sounds only when a is above zero and sound is on.
                if(mCompareMode.a > 0){
                    // Plays at most one tone per second. A new ToneGenerator on the music stream
                    // plays tone 56 for 1000 ms.
                    if(vmWorkspace.mCompareMode.isSound && System.currentTimeMillis() > (lastSoundTime + 1000)){
                        val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 150)
                        tone.startTone(56,1000)
                        lastSoundTime = System.currentTimeMillis()
                    }
                }
            }
        }

        // Every mode change, including the first value delivered, rebuilds the fields and keys
        // through modeSpace.
        vmWorkspace.currentMode.observe(viewLifecycleOwner){
            modeSpace(it)
        }
    }
//endregion

    override fun onResume() {
        super.onResume()
        // Runs each time the fragment resumes, including the first time.
        vmModifiable.clearProductCode()
    }

//region SPINNER AND MODE SPACE

    private fun setInputHere(editText: EditText){
        // MultiKeyboard key presses go to whichever field was passed here last, through that
        // field's InputConnection. The field is also focused.
        currentInputTextTag = editText.tag.toString()

        // A new EditorInfo is passed only to obtain the connection. Its fields are not read
        // afterwards.
        val connection = editText.onCreateInputConnection(EditorInfo())
        requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).setInputConnection(connection)
        editText.requestFocus()
    }

    override fun onStop() {
        // The code field is cleared whenever the fragment stops, and that clear goes through the
        // attached watcher.
        super.onStop()
        clearEnteredCode()
    }

    private fun clearEnteredCode() {
        requireView().findViewById<EditText>(R.id.editCodeProduct).setText("")
    }

    fun clearFields(){
        // The clear is posted, so it runs after the current click or observer callback returns
        // instead of inside it.
        requireView().findViewById<EditText>(R.id.editCodeProduct)?.post {
            requireView().findViewById<EditText>(R.id.editCodeProduct).setText("")
        }
    }

    private fun initStateOfModeSpace(){
        // Fills the spinner with the workspace's mode names.
        spinnerAdapter = ArrayAdapter(requireContext(), R.layout.spinner_appearance)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_appearance_item_in_list)
        spinnerAdapter.addAll(
            vmWorkspace.modeNameList()
        )
        spinnerAdapter.notifyDataSetChanged()
        requireView().findViewById<Spinner>(R.id.spinnerMode).adapter = spinnerAdapter

        requireView().findViewById<Spinner>(R.id.spinnerMode).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Positions map to modes by fixed index, so the order of modeNameList must match
                // this mapping. Positions above 5 are ignored.
                when(position){
                    0 -> vmWorkspace.setMode(WorkspaceViewModel.ScalesMode.SIMPLE)
                    1 -> vmWorkspace.setMode(WorkspaceViewModel.ScalesMode.PRICING)
                    2 -> vmWorkspace.setMode(WorkspaceViewModel.ScalesMode.COUNTING)
                    3 -> vmWorkspace.setMode(WorkspaceViewModel.ScalesMode.COMPARE)
                    4 -> vmWorkspace.setMode(WorkspaceViewModel.ScalesMode.PERCENT)
                    5 -> vmWorkspace.setMode(WorkspaceViewModel.ScalesMode.ACCUMULATIVE)
                }
            }
        }

        //Adding event for any text input rewrite
        val onTouchSetInput = object : View.OnTouchListener {
            // Clearing the input type around performClick keeps the system keyboard from opening.
            // Returning true consumes the touch, so the cursor always goes to the end of the text
            // and the on-screen MultiKeyboard becomes the input for this field.
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (v == null) return false
                val et = v as EditText
                val inType = et.inputType // backup the input type
                et.inputType = InputType.TYPE_NULL // disable soft input
                v.performClick() // perform the click
                et.inputType = inType // restore input type
                et.setSelection(et.text.length)


                setInputHere(et)
                return true
            }
        }
        requireView().findViewById<EditText>(R.id.editCodeProduct).setOnTouchListener(onTouchSetInput)
        requireView().findViewById<EditText>(R.id.compareTop).setOnTouchListener(onTouchSetInput)
        requireView().findViewById<EditText>(R.id.compareBottom).setOnTouchListener(onTouchSetInput)
        // The compare fields keep simpleInputWatcher and weightFilter permanently. Only
        // editCodeProduct has its watcher and filter changed per mode.
        requireView().findViewById<EditText>(R.id.compareTop).addTextChangedListener(simpleInputWatcher)
        requireView().findViewById<EditText>(R.id.compareBottom).addTextChangedListener(simpleInputWatcher)
        requireView().findViewById<EditText>(R.id.compareTop).filters = arrayOf(weightFilter)
        requireView().findViewById<EditText>(R.id.compareBottom).filters = arrayOf(weightFilter)

        // Registers productCodeWatcher through setTextWatcher so that lastTextWatcher tracks it
        // from the start.
        setTextWatcher(productCodeWatcher)
    }

    fun clearInputs(){
        // Resets only the stored copy, not the text in any field.
        simpleInputOne = ""
    }

    fun updateSimpleInput(s: String, num: Int = 1){
        // Slot 1 is simpleInputOne and slot 2 is simpleInputTwo. Any other number is ignored.
        when(num){
            1 -> simpleInputOne = s
            2 -> simpleInputTwo = s
        }
    }

    fun getLastTextWatcher() : TextWatcher? {return lastTextWatcher}
    /**
     * Only replaces the stored reference. The watcher already attached to editCodeProduct stays
     * attached.
     */
    fun setLastTextWatcher(value: TextWatcher?) {this.lastTextWatcher = value}

    private fun setTextWatcher(watcher: TextWatcher, hint: String = ""){
        // Keeps at most one tracked watcher on editCodeProduct: the previous one is detached
        // before the new one is attached. An empty hint keeps the current hint.
        if(lastTextWatcher != null){
            requireView().findViewById<EditText>(R.id.editCodeProduct).removeTextChangedListener(lastTextWatcher)
        }

        lastTextWatcher = watcher
        requireView().findViewById<EditText>(R.id.editCodeProduct).addTextChangedListener(watcher)
        if(hint.isNotEmpty()){
            requireView().findViewById<EditText>(R.id.editCodeProduct).hint = hint
        }
    }

    private fun modeSpace(mode: WorkspaceViewModel.ScalesMode){
        // Unlocks the keyboard and shows the mode's frame. For each mode it then sets the title,
        // the input filter, the watcher and the key set, and finally replays the weight and status
        // so the new mode works them out.
        requireView().findViewById<MultiKeyboard>(R.id.keyboardDigitalModifiable).enabled(true)
        modeFrameManager?.show(mode)

        if(App.IS_MOBILE){
            // On mobile, SIMPLE shows only the back button, and the other modes show only the info
            // toggle.
            modeFrameManager?.initHideVisibility()

            if (mode == WorkspaceViewModel.ScalesMode.SIMPLE) {
                requireView().findViewById<ImageView>(R.id.mobileShowHideInfo).gone()
                requireView().findViewById<ImageView>(R.id.mobileBack).visible()
            } else {
                requireView().findViewById<ImageView>(R.id.mobileShowHideInfo).visible()
                requireView().findViewById<ImageView>(R.id.mobileBack).gone()
            }
        }

        when(mode){
            WorkspaceViewModel.ScalesMode.COUNTING -> {
                requireView().findViewById<TextView>(R.id.spinnerModeText).setText(getString(R.string.weight_count))
                // COUNTING removes all filters and relies on toIntOrNull in the Enter handler to
                // reject non-numeric text.
                requireView().findViewById<EditText>(R.id.editCodeProduct).filters = arrayOf()
                // The watcher is attached before setKeyboardMode, so the clear in updateModeLayout
                // passes through simpleInputWatcher and resets simpleInputOne to "".
                setTextWatcher(simpleInputWatcher, getString(R.string.count_products))

                setKeyboardMode(KeyboardMode.COUNTING)
            }
            WorkspaceViewModel.ScalesMode.PERCENT -> {
                requireView().findViewById<TextView>(R.id.spinnerModeText).setText(getString(R.string.percent))
                requireView().findViewById<EditText>(R.id.editCodeProduct).filters = arrayOf(weightFilter)

                setTextWatcher(simpleInputWatcher, getString(R.string.mass_eq_100))
                setKeyboardMode(KeyboardMode.PERCENT)
            }
            WorkspaceViewModel.ScalesMode.PRICING -> {
                requireView().findViewById<TextView>(R.id.spinnerModeText).setText(getString(R.string.weight_manual))
                // Prices are limited to two decimals, while weights allow three.
                requireView().findViewById<EditText>(R.id.editCodeProduct).filters = arrayOf(priceFilter)
                setTextWatcher(simpleInputWatcher, getString(R.string.price_rub_kg))
                // PRICING uses the PERCENT key set of Zero, Tara and Enter. The Enter handler
                // tells the two apart by the workspace mode.
                setKeyboardMode(KeyboardMode.PERCENT)
                // Clears any price from an earlier entry when this mode is entered.
                vmWorkspace.updatePrice(null)
            }
            WorkspaceViewModel.ScalesMode.SIMPLE -> {
                setTextWatcher(productCodeWatcher, getString(R.string.enter_code_str))
                requireView().findViewById<TextView>(R.id.spinnerModeText).setText(getString(R.string.weight_products))
                requireView().findViewById<EditText>(R.id.editCodeProduct).filters = arrayOf(productCodeFilter)
                setKeyboardMode(KeyboardMode.SIMPLE)

                // Brings the spinner back to its first entry when SIMPLE was set from elsewhere,
                // for example by the back button or the customer role. Selecting it calls
                // setMode(SIMPLE) again through onItemSelected.
                if(requireView().findViewById<Spinner>(R.id.spinnerMode).selectedItemPosition != 0){
                    requireView().findViewById<Spinner>(R.id.spinnerMode).setSelection(0)
                }

                // Input is routed again here because the spinner reset above can change selection
                // after updateModeLayout has already routed it.
                setInputHere(requireView().findViewById<EditText>(R.id.editCodeProduct))
            }
            WorkspaceViewModel.ScalesMode.ACCUMULATIVE -> {
                requireView().findViewById<TextView>(R.id.spinnerModeText).setText(getString(R.string.weight_accum))
                requireView().findViewById<EditText>(R.id.editCodeProduct).filters = arrayOf(productCodeFilter)
                setKeyboardMode(KeyboardMode.ACCUMULATIVE)

                setTextWatcher(productCodeWatcher, getString(R.string.enter_code_str))
                // Emitted at once so the ACCUMULATIVE key styling in the productStatus observer
                // applies now; the modeSpace tail emits again.
                vmWorkspace.emitProductStatus()
            }
            WorkspaceViewModel.ScalesMode.COMPARE -> {
                requireView().findViewById<TextView>(R.id.spinnerModeText).setText(getString(R.string.weight_compare))
                requireView().findViewById<EditText>(R.id.editCodeProduct).filters = arrayOf()
                setKeyboardMode(KeyboardMode.COMPO)
                // Attached after setKeyboardMode, so editCodeProduct is cleared under the previous
                // watcher, and the new watcher only sees later changes.
                setTextWatcher(simpleInputWatcher)
            }
        }

        // Runs for every mode, so the weight and status observers redraw with the new mode's keys
        // and fields.
        vmWorkspace.emulateLastWeight()
        vmWorkspace.emitProductStatus()
    }

//endregion


    companion object{
        const val TAG = "DigitalKeyboardFragment"
        fun newInstance() =  DigitalKeyboardFragment()
    }
}
