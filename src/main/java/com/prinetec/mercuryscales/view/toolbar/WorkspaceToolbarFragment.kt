/*
 * Drives the workspace toolbar of a scales app. It shows weight, price and cost fields whose
 * titles and formats change with the scales mode, along with status indicators, battery levels for
 * the tablet and the scales, and a printer icon, and it turns numeric result codes into modal
 * dialogs. Android calls onAttach first, which binds the host as Callbacks and registers the
 * battery receiver; onActivityCreated then obtains the workspace, categories and BLE view models
 * and only after that wires views and observers. Dialog state is shared between methods through
 * vmWorkspace.currentDialogType, isManualDialogNow and clearDataFlag, and dismissDialog resets the
 * first two. Progress, overlay, product clearing, zeroing, printing and printer retries are handed
 * to the host through Callbacks.
 */
package com.prinetec.mercuryscales.view.toolbar

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.model.receipt.ProductReceipt
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.utils.applyStyle
import com.prinetec.mercuryscales.utils.gone
import com.prinetec.mercuryscales.utils.invisible
import com.prinetec.mercuryscales.utils.mustSwitchIsInvisibleState
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.utils.visible
import com.prinetec.mercuryscales.view.MainActivity
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.setting.ble.BleSettingViewModel
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel.ScalesMode
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel.ScalesMode.ACCUMULATIVE
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel.ScalesMode.COMPARE
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel.ScalesMode.COUNTING
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel.ScalesMode.PERCENT
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel.ScalesMode.PRICING
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel.ScalesMode.SIMPLE
import com.prinetec.mercuryscales.widget.BatteryIndicator
import com.prinetec.mercuryscales.widget.LeftMenu

class WorkspaceToolbarFragment : BaseFragment() {

    /**
     * Set in onCreate and used only by hideKeyboard, so the wait dialog cannot be shown before
     * onCreate has run.
     */
    private lateinit var imm: InputMethodManager

    /**
     * All three view models are assigned in onActivityCreated and read by the observers and dialog
     * methods, so none of those may be called before that point.
     */
    private lateinit var vmWorkspace: WorkspaceViewModel
    private lateinit var vmCategories: CategoriesViewModel
    private lateinit var vmBle: BleSettingViewModel

    //значение счетчика в области ЛКМ на заголовке рабочего стола.
    //5 кликов подрят для перехода в настройки
    private var countSecretClicks = 0

    /**
     * Holds the dialog last built by showMessageDialog. isDialogShowing, dismissDialog and
     * hideDialogOnChangeWeight all check isInitialized first because the field stays unset until
     * the first such dialog is built.
     */
    private lateinit var dialogMessage: AlertDialog
    /**
     * The printer retry dialog from showMessageWaitDialog, kept apart from dialogMessage so the
     * two are checked and dismissed independently.
     */
    private var waitDialog: AlertDialog? = null

    val PATH = "/data/user/0/com.prinetec.mercuryscales/files/images/"
    /**
     * Placeholder written to the price field when COUNTING or PERCENT mode is entered, before the
     * cost observer supplies real values.
     */
    val zWeight = "0.000"

    /**
     * Turns the battery-changed broadcast registered in onAttach into a percentage for the tablet
     * indicator. For example, level 45 with scale 100 gives 45.0, and level 3 with scale 4 gives
     * 75.0; the float is truncated to an Int. The view lookup uses ?. because a broadcast can
     * arrive while the fragment has no view.
     */
    private val mBatInfoReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            val batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val level = batteryLevel * 100 / batteryScale.toFloat()
            view?.findViewById<BatteryIndicator>(R.id.batteryTablet)?.updateIndicator(
                level.toInt()
            )
        }
    }
    // UI flags:
    private var clearDataFlag = false
    /**
     * True while a dialog with an OK button is up. The weight observer then leaves that dialog
     * open instead of closing it on an unstable weight. Only showMessageDialog and dismissDialog
     * change it.
     */
    var isManualDialogNow = false
        private set
    /**
     * Kept in step with the mode LiveData by changeUIModeTitles. The weight and cost observers
     * branch on it to choose formats and fields.
     */
    var currentMode = SIMPLE

    /**
     * Countdown started by the Retry button of the wait dialog. dismissWaitDialog cancels it,
     * which stops onRetryPrinterConnection from firing after the dialog has been closed.
     */
    private var timer: CountDownTimer? = null
    /**
     * Bound to the host context in onAttach. Every call goes through ?., so while it is null the
     * notifications are simply skipped.
     */
    var callbacks: Callbacks? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_workspace_toolbar, container, false)
    }

    /**
     * Without an AppCompat activity, the early return leaves the view models unset and skips
     * initViews and initEvents, so no listener or observer is attached. The view models must be
     * obtained first because both init methods use them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        vmWorkspace =
            appCompatActivity?.obtainViewModel(WorkspaceViewModel::class.java) ?: return
        vmCategories =
            appCompatActivity?.obtainViewModel(CategoriesViewModel::class.java) ?: return
        vmBle =
            appCompatActivity?.obtainViewModel(BleSettingViewModel::class.java) ?: return
        initViews()
        initEvents()
    }

    private fun initViews() {
        view!!.findViewById<ImageView>(R.id.buttonSettings).setOnClickListener {
            // Only a count of exactly 5 opens settings; a sixth or later click before the reset
            // does nothing. The background thread zeroes the count two seconds after the first
            // click, regardless of what happened in between.
            when (++countSecretClicks) {
                // первый клик запускает сброс счетчика через 2 секунды
                1 -> Thread {
                    Thread.sleep(2000)
                    countSecretClicks = 0
                }.start()
                5 -> vmWorkspace.settingsClickedNeededTimes()
            }
        }
        // The mode menu lives in the hosting MainActivity's layout, so this cast and lookup only
        // work inside that activity.
        view!!.findViewById<ImageView>(R.id.showMenu).setOnClickListener {
            (requireActivity() as MainActivity).findViewById<LeftMenu>(R.id.leftMenuMode).show()
        }
    }

    /**
     * Relabels the three column titles and resets the value fields for the new mode. COMPARE turns
     * the columns into lower threshold, live weight and upper threshold, and leaves the values for
     * the weight observer to fill. SIMPLE, PRICING and ACCUMULATIVE share the last branch. A
     * decimal comma from the default locale is replaced by a dot, so a weight of 1.5 shows as
     * 1.500 either way.
     */
    fun changeUIModeTitles(mode: ScalesMode) {
        currentMode = mode
        if (mode == COUNTING) {
            view!!.findViewById<TextView>(R.id.weigthTitle).text = getString(R.string.mass_kg)
            view!!.findViewById<TextView>(R.id.priceTitle).text = getString(R.string.mass_kg_ed)
            view!!.findViewById<TextView>(R.id.textTitleCurCost).text =
                getString(R.string.quantity_sht)
            // COUNTING and PERCENT both show a zero weight in the price field and three zeros in
            // the count or percent field until the cost observer writes real values.
            view!!.findViewById<TextView>(R.id.textCurPrice).text = zWeight
            view!!.findViewById<TextView>(R.id.textCurCost).text = "000"
        } else if (mode == PERCENT) {
            view!!.findViewById<TextView>(R.id.weigthTitle).text = getString(R.string.mass_kg)
            view!!.findViewById<TextView>(R.id.priceTitle).text = getString(R.string.mass_100_kg)
            view!!.findViewById<TextView>(R.id.textTitleCurCost).text = getString(R.string.percent)
            view!!.findViewById<TextView>(R.id.textCurPrice).text = zWeight
            view!!.findViewById<TextView>(R.id.textCurCost).text = "000"
        } else if (mode == COMPARE) {
            view!!.findViewById<TextView>(R.id.weigthTitle).text =
                getString(R.string.lower_threshold)
            view!!.findViewById<TextView>(R.id.priceTitle).text = getString(R.string.mass_kg)
            view!!.findViewById<TextView>(R.id.textTitleCurCost).text =
                getString(R.string.upper_threshold)
        } else {
            view!!.findViewById<TextView>(R.id.weigthTitle).text = getString(R.string.mass_kg)
            view!!.findViewById<TextView>(R.id.priceTitle).text = getString(R.string.price_rub_kg)
            view!!.findViewById<TextView>(R.id.textTitleCurCost).text = getString(R.string.cost_rub)
            view!!.findViewById<TextView>(R.id.textCurWeight).text = String.format(
                "%.3f",
                vmWorkspace.weightDoubleCurr
            ).replace(",", ".")
            view!!.findViewById<TextView>(R.id.textCurPrice).text = "0.00"
            view!!.findViewById<TextView>(R.id.textCurCost).text = "0.00"
        }
    }

    /**
     * Registers every observer and both result-code listeners. The observers are tied to
     * viewLifecycleOwner, whereas setOnIntegerChangeListener takes no lifecycle owner, so those
     * two listeners check for an activity themselves.
     */
    private fun initEvents() {
        vmWorkspace.statusStableUi.observe(viewLifecycleOwner, { isStable: Boolean ->
            view!!.findViewById<TextView>(R.id.indicationStable).mustSwitchIsInvisibleState(!isStable)
        })
        vmWorkspace.statusZeroUi.observe(viewLifecycleOwner, { isZero: Boolean ->
            view!!.findViewById<TextView>(R.id.indicationZero).mustSwitchIsInvisibleState(!isZero)
        })
        vmWorkspace.statusAdcOverloadUi.observe(viewLifecycleOwner, { isOverload: Boolean ->
        })
        vmWorkspace.statusAdcNotRespondUi.observe(
            viewLifecycleOwner,
            { isNotRespond: Boolean ->
            })
        vmWorkspace.statusFirstCalibrationNeededUi.observe(
            viewLifecycleOwner,
            { isNeeded: Boolean ->
            })
        vmWorkspace.statusFlashWriteErrorUi.observe(viewLifecycleOwner, { isError: Boolean ->
        })
        vmWorkspace.statusReferenceWeightNeededUi.observe(
            viewLifecycleOwner,
            { isNeeded: Boolean ->
            })
        vmWorkspace.statusCalibrationUi.observe(viewLifecycleOwner, { isCalibration: Boolean ->
        })
        vmWorkspace.statusTareUi.observe(viewLifecycleOwner, { isTare: Boolean ->
            view!!.findViewById<TextView>(R.id.indicationTare).mustSwitchIsInvisibleState(!isTare)
        })
        vmWorkspace.statusNegativeWeightUi.observe(viewLifecycleOwner, { isNegative: Boolean ->
        })
        // A mode change from the view model goes through changeUIModeTitles, which also updates
        // currentMode for the weight and cost observers.
        vmWorkspace.currentMode.observe(viewLifecycleOwner, { scalesMode: ScalesMode ->
            changeUIModeTitles(
                scalesMode
            )
        })

        // Заряд АКБ весов
        vmWorkspace.scalesPowerEnergy.observe(viewLifecycleOwner, { value: Int ->
            val percent = (value - 3200) / 10
            // Worked values: 4200 gives (4200 - 3200) / 10 = 100 and 3700 gives 50. Integer
            // division truncates, and 3100 gives -10, which is passed to the indicator unchanged.
            view!!.findViewById<BatteryIndicator>(R.id.batteryScales).updateIndicator(percent)
        })

        //Здесь приходит true и false, если весы подключены к сети или нет.
        vmWorkspace.scalesPowerCharger.observe(viewLifecycleOwner, { isConnected ->
            if (isConnected) {
                view!!.findViewById<BatteryIndicator>(R.id.batteryScales).setChargerMode()
            } else {
                view!!.findViewById<BatteryIndicator>(R.id.batteryScales).stopChargerMode()
            }
        })
        vmCategories.searchProductByCodeEvent.observe(
            viewLifecycleOwner,
            { goods: Goods? ->  // null clears the choice
                vmWorkspace.updatePrice(
                    goods
                )
            })
        // Shows the price in money format in every mode. In COMPARE the weight observer also
        // writes this field, using the live weight.
        vmWorkspace.curPriceUI.observe(viewLifecycleOwner, { curPrice: Double? ->
            view!!.findViewById<TextView>(R.id.textCurPrice).text =
                Utils.formatMoney(curPrice!!)
        })
        // The overload label belongs to MainActivity and is looked up once here. The ?. calls
        // below skip it if the activity returns none.
        val overWeight = (requireActivity() as MainActivity).getOverWeight()
        // Besides placing the weight, this observer controls the overload label and closes
        // dialogs. An originalWeight above 150450 shows the label. In COUNTING the field shows
        // weightDoubleCurr to four decimals instead of the given string. In COMPARE the three
        // fields become lower threshold, live weight and upper threshold, matching the titles set
        // by changeUIModeTitles.
        vmWorkspace.curWeightUI.observe(viewLifecycleOwner, { curWeight: String ->
            // Надпись Перегруз
            if (vmWorkspace.originalWeight > 150450) {
                overWeight?.visible()
            } else {
                overWeight?.gone()
            }
            //Подсчет вес штучного в режиме счета
            if (currentMode == COUNTING) {
                view!!.findViewById<TextView>(R.id.textCurWeight).text = String
                    .format("%.4f", vmWorkspace.weightDoubleCurr).replace(",", ".")
            } else if (currentMode == COMPARE) {
                view!!.findViewById<TextView>(R.id.textCurWeight).text = String
                    .format("%.3f", vmWorkspace.mCompareMode.bottomWeight).replace(",", ".")
                view!!.findViewById<TextView>(R.id.textCurPrice).text = curWeight
                view!!.findViewById<TextView>(R.id.textCurCost).text = String
                    .format("%.3f", vmWorkspace.mCompareMode.topWeight).replace(",", ".")
            } else {
                view!!.findViewById<TextView>(R.id.textCurWeight).text = curWeight
            }
            //Убираем диалог Ошибки!
            if (!vmWorkspace.isStableWeight && !isManualDialogNow && isDialogShowing()) {
                // Reached when the weight is unstable and a dialog without an OK button is up.
                // That dialog closes, and on the products screen the chosen product is cleared. A
                // dialog with an OK button stays open.
                dismissDialog()
                if (vmWorkspace.isProductsFragmentNow) {
                    vmCategories.clearChosenProduct()
                }
            } else if (vmWorkspace.isZeroWeight) {
                // Type 16 is the platform overload message. When the first branch did not apply, a
                // zero reading closes it.
                if (vmWorkspace.currentDialogType == 16) {
                    dismissDialog()
                }
            }
        })
        // Interprets the cost value by mode: a piece count in COUNTING, a percentage in PERCENT,
        // and money in the remaining modes except COMPARE, which ignores it.
        vmWorkspace.curCostUI.observe(viewLifecycleOwner, { curCost: Double? ->
            if (currentMode == COUNTING) {
                println("update:$curCost")
                // The count is truncated and zero-padded to four digits, so 7.9 shows as 0007. The
                // field is rewritten only when its text differs, and the price field then shows
                // the single-piece weight to four decimals.
                val count = String.format("%04d", curCost!!.toInt())
                val textCount = view!!.findViewById<TextView>(R.id.textCurCost)
                if (textCount.text != count) {
                    textCount.text = count
                }
                view!!.findViewById<TextView>(R.id.textCurPrice).text = String
                    .format("%.4f", vmWorkspace.mCountingMode.getSingleWeight())
                    .replace(",", ".")
            } else if (currentMode == PERCENT) {
                println("update:$curCost")
                // The minimum width of three is always exceeded by two decimals plus the point, so
                // 5.0 shows as 5.00 and 12.5 as 12.50, with any decimal comma turned into a dot.
                val perc = String.format("%03.2f", curCost).replace(",", ".")
                val textPerc = view!!.findViewById<TextView>(R.id.textCurCost)
                if (textPerc.text != perc) {
                    textPerc.text = perc
                }
                view!!.findViewById<TextView>(R.id.textCurPrice).text = String
                    .format("%.3f", vmWorkspace.mPercentMode.itemWeight100).replace(",", ".")
            } else if (currentMode != COMPARE) {
                // Only SIMPLE and PRICING hide the cost at small weights; ACCUMULATIVE, the
                // remaining mode here, always shows it. Example: 0.04 hides the cost and 0.041
                // shows it.
                val textCost = view!!.findViewById<TextView>(R.id.textCurCost)
                //Прячем стоимость при весе не более 0.04
                if (currentMode == SIMPLE || currentMode == PRICING) {
                    if (vmWorkspace.weightDoubleCurr <= 0.04) {
                        textCost.gone()
                    } else {
                        textCost.visible()
                    }
                } else {
                    textCost.visible()
                }
                val cost = Utils.formatMoney(curCost!!)
                if (textCost.text != cost) {
                    textCost.text = cost
                }
            }
        })
        // A receipt is printed only when a product is selected and the mode is not ACCUMULATIVE;
        // otherwise the update is ignored.
        vmWorkspace.updateProductReceipt.observe(viewLifecycleOwner) { productReceipt: ProductReceipt ->
            val selectedProduct = vmCategories.selectedProduct
            if (selectedProduct != null && currentMode != ACCUMULATIVE) {
                vmBle.printReceipt(selectedProduct, productReceipt)
            }
        }
        // Code 0 is ignored. A non-zero code is shown on the UI thread together with the host
        // overlay. It is dropped if another dialog is already up, so the first code wins.
        vmWorkspace.typeResultMessage.setOnIntegerChangeListener {
            Log.e("newResultMessage-", "OP! -- Новое значение $it")
            if (it != 0) {
                Log.e("newResultMessage--", "OP! -- Новое значение $it")
                if (activity == null) {
                    Log.e("newResultMessage--X", "OP! -- getActivity() IS NULL")
                } else {
                    requireActivity().runOnUiThread {
                        Log.e("newResultMessage-->", "OP! -- try S H O W $it")
                        if (!isDialogShowing()) {
                            showMessageDialog(it)
                            callbacks?.onShowOverlayOnly()
                        } else {
                            println("op-dialog is already showing... skip")
                        }
                    }
                }
            }
        }
        // Zeroes the price and cost fields when the view model asks for the chosen product to be
        // dropped.
        vmWorkspace.clearToolbarChosenProduct.observe(viewLifecycleOwner) {
            Log.d(TAG, "clearToolbarChosenProduct::")
            clearFields()
        }
        // From the BLE view model -1 opens a dialog here; other nonzero codes go on to the workspace's listener.
        vmBle.typeResultMessage.setOnIntegerChangeListener {
            Log.e("newResultMessage-", "Новое значение $it")
            if (it != 0) {
                Log.e("newResultMessage--", "Новое значение $it")
                if (activity == null) {
                    Log.e("newResultMessage--X", "getActivity() IS NULL")
                } else {
                    requireActivity().runOnUiThread {
                        Log.e("newResultMessage-->", "S H O W $it")
                        // Code -1 opens the dialog without asking the host for the overlay.
                        // Forwarded codes pass through the workspace listener above, which does
                        // ask for it.
                        if (it == -1) {
                            showMessageDialog(it)
                        } else vmWorkspace.typeResultMessage.set(it)
                    }
                }
            }
        }
        // Swaps the printer icon according to the connection state. Glide scales the drawable to
        // 150 by 150 pixels and center-crops it into the status view.
        vmWorkspace.printerIndication.observe(viewLifecycleOwner, { isConnected ->
            val image = if (isConnected) R.drawable.ic_printer_yes else R.drawable.ic_printer_no
            val myDrawable = ContextCompat.getDrawable(requireContext(), image)
            Glide.with(context!!)
                .load(myDrawable)
                .thumbnail(0.5f)
                .centerCrop()
                .apply(RequestOptions().override(150, 150))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view!!.findViewById<ImageView>(R.id.printerStatus))
        })
        vmBle.showProgressDialogEvent.observe(viewLifecycleOwner, {
            callbacks?.onShowProgress()
        })
        // Bytes produced by the BLE view model are handed to the host through onPrintBLTDevice.
        vmBle.sendBLTDeviceEvent.observe(viewLifecycleOwner, { bytes: ByteArray? ->
            Log.e("sendBLTDeviceEvent", "sendBLTDeviceEvent $bytes")
            callbacks?.onPrintBLTDevice(bytes!!)
        })
        // After asking the host to zero the scales, the progress started by
        // showProgressDialogEvent is hidden.
        vmBle.showWeightZeroEvent.observe(viewLifecycleOwner, {
            callbacks?.onSetZeroWeight()
            callbacks?.onHideProgress()
        })
        // The progress is always hidden here. The no-device message, type 7, appears only when
        // isSettingsPrintDataDeviceNull reports true.
        vmBle.showNoConnectedBTDeviceEvent.observe(viewLifecycleOwner, {
            callbacks?.onHideProgress()
            if (vmBle.isSettingsPrintDataDeviceNull()) {
                Log.e("blue", "...Message-: Новое значение 7")
                showMessageDialog(7)
            }
        })

        // Uses invisible rather than gone, so the indicator keeps its space in the toolbar while
        // the scales are disconnected.
        vmBle.onScalesConnected.observe(viewLifecycleOwner, { scalesConnected ->
            val batteryView = view!!.findViewById<BatteryIndicator>(R.id.batteryScales)
            if (scalesConnected) batteryView.visible()
            else batteryView.invisible()
        })
    }

    /**
     * The cast throws ClassCastException when the host does not implement Callbacks, and that
     * exception is rethrown with a clearer message. The battery receiver registered here is
     * removed in onDetach, so the two calls must stay paired. ACTION_BATTERY_CHANGED is a sticky
     * broadcast, so the receiver gets the current level right away.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            callbacks = context as Callbacks?
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implements " + Callbacks::class.java.name)
        }
        context.registerReceiver(
            mBatInfoReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
    }

    override fun onDetach() {
        super.onDetach()
        requireContext().unregisterReceiver(mBatInfoReceiver)
    }

    /**
     * Public, and acts only when dialogMessage exists and is showing. A -2 dialog closes only once
     * the weight reads zero, and the host overlay is then hidden; any other dialog closes at once.
     * If clearDataFlag is set, the host is told to clear the product and the flag is reset,
     * whether or not the -2 dialog closed.
     */
    fun hideDialogOnChangeWeight() {
        Log.e("tag2032", "call")
        if (::dialogMessage.isInitialized) {
            if (dialogMessage.isShowing) {
                if (vmWorkspace.currentDialogType == -2) {
                    if (vmWorkspace.isZeroWeight) {
                        Log.e("tag2032", "dfdfdfd WHEN curr dialog -2")
                        dismissDialog()
                        callbacks?.onHideOverlayOnly()
                    }
                } else {
                    Log.e("tag2032", "dfdfdfd")
                    dismissDialog()
                }
                if (clearDataFlag) {
                    callbacks?.onClearProduct()
                    clearDataFlag = false
                }
            }
        }
    }

    /**
     * Both fields are set to formatMoney(0.0). This is used for printer codes 1 to 4 in
     * showMessageDialog and for clearToolbarChosenProduct.
     */
    private fun clearFields() {
        Log.d(TAG, "clearProduct")
        view!!.findViewById<TextView>(R.id.textCurPrice)
            ?.text = Utils.formatMoney(0.0)
        view!!.findViewById<TextView>(R.id.textCurCost)
            ?.text = Utils.formatMoney(0.0)
    }

    /**
     * The missing-product message comes first, but vmBle.startPrint runs in both cases.
     */
    fun startPrint() {
        Log.e("startPrint", "startPrint3")
        if (vmCategories.selectedProduct == null) {
            Utils.showOkMessage(
                requireContext(),
                getString(R.string.error_print_str),
                getString(R.string.add_choose_product_for_scaling_str)
            )
        }
        vmBle.startPrint()
    }

    /**
     * Shows the dialog for a numeric code, or returns at once if a dialog is already up. Type and
     * manual flag are stored before anything else, so the early return for 99 leaves
     * currentDialogType at 99 after hiding host progress. Codes -2, -1, 5, 15 and 16 get no OK
     * button and are closed by dismissDialog or hideDialogOnChangeWeight. Every other code gets an
     * OK button.
     */
    private fun showMessageDialog(type: Int) {
        if (isDialogShowing()) {
            println("skip(1) show dialog $type")
            return
        }
        Log.e("observeUsbRequest", "::  showMessageDialog(type = $type) called")
        vmWorkspace.currentDialogType = type
        // Example: type 7 gives true, so the no-device dialog has an OK button; type -2 gives
        // false.
        isManualDialogNow =
            type != -2 && type != -1 && type != 5 && type != 15 && type != 16
        if (type == 99) {
            callbacks?.onHideProgress()
            return
        }
        // Codes with no icon in their branch, 7 and 10, keep this default. Unknown codes set the
        // icon to 0.
        var icon = R.drawable.printer_and_bluetooth
        var message = ""
        when (type) {
            -2 -> {
                // -2 and -1 set clearDataFlag, so the product is cleared through the host when the
                // dialog later goes away via hideDialogOnChangeWeight.
                clearDataFlag = true
                icon = R.drawable.print_ready
                message = "Уберите товар с платформы\nи дождитесь обнуления веса"
            }
            -1 -> {
                // The message stays empty, so only the icon is shown.
                clearDataFlag = true
                icon = R.drawable.print_ready
            }
            1 -> {
                clearFields()
                message = "Закончилась лента и открыта крышка принтера!"
                icon = R.drawable.print_open
            }
            2 -> {
                icon = R.drawable.print_empty
                clearFields()
                message = "Закончилась лента в принтере!"
            }
            3 -> {
                clearFields()
                message = "Открыта крышка принтера!"
                icon = R.drawable.print_open
            }
            4 -> {
                clearFields()
                message = "Принтер еще не прогрелся, попробуйте позже!"
                icon = R.drawable.print_wait
            }
            5 -> {
                icon = R.drawable.scales_add_product
                message = "Положите товар на платформу"
            }
            6 -> {
                message = "Включите весы"
                icon = R.drawable.scales
            }
            7 -> {
                message = "Нет сопряженных Bluetooth устройств. Установите соединение с принтером!"
            }
            8 -> {
                message = "Обновление базы данных!"
                icon = R.drawable.scales
            }
            9 -> {
                message = "Проверьте, подключен ли принтер к сети."
                icon = R.drawable.print_wait
            }
            10 -> {
                message = "Нет соединения с принтером! Проверьте подключение и повторите попытку."
            }
            11 -> {
                message = "Подождите, идет подготовка оборудования.\nПопробуйте еще раз."
                icon = R.drawable.print_wait
            }
            12 -> {
                message = "Не удалось установить соединение с принтером.\nПроверьте соединение и попробуйте еще раз."
                icon = R.drawable.print_wait
            }
            13 -> {
                message = "Взвешивание в режиме тары невозможно.\nУберите товар с весов и подождите"
                icon = R.drawable.print_ready
            }
            14 -> {
                message = "Печать с отрицательным весом недопустима"
                icon = R.drawable.print_ready
            }
            15 -> {
                message = "Произошел сбой, требуется перезапуск весов"
                icon = R.drawable.print_ready
            }
            16 -> {
                message =
                    "Перегруз весовой платформы.\nМаксимально допустимый вес: 15 кг"
                icon = R.drawable.print_ready
            }
            else -> icon = 0
        }
        val builder = AlertDialog.Builder(context)

        val customLayout: View = layoutInflater.inflate(R.layout.dialog_layout, null)
        builder.setView(customLayout)
        val textMessage = customLayout.findViewById<TextView>(R.id.messageDialog)
        val imageView = customLayout.findViewById<ImageView>(R.id.imageDialog)
        if (message.isEmpty()) {
            textMessage.gone()
        } else {
            textMessage.text = message
        }
        imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), icon))
        // OK closes the dialog and resets currentDialogType. The host clears the product only if
        // clearDataFlag is still set from an earlier -2 or -1 dialog, and never for type 7.
        if (isManualDialogNow) {
            builder.setPositiveButton(
                "OK"
            ) { dialog, which ->
                dialog.dismiss()
                vmWorkspace.currentDialogType = 0
                if (clearDataFlag && type != 7) {
                    Log.e("blue3", "=====showMessageDialog callbacks?.onClearProduct")
                    callbacks?.onClearProduct()
                    clearDataFlag = false
                }
            }
        }
        val dialog = builder.create()
        // Stored before showing, so isDialogShowing, dismissDialog and hideDialogOnChangeWeight
        // act on this dialog from now on.
        dialogMessage = dialog
        // FLAG_NOT_FOCUSABLE keeps input focus off the dialog window and leaves it with the window
        // beneath.
        dialog.window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        if (isDialogShowing()) {
            println("skip(2) show dialog $type")
            return
        }
        dialog.show()
        // Buttons exist only after show, so styling has to follow it. getButton returns null when
        // no OK button was added, hence the ?..
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.applyStyle(requireContext())
        callbacks?.onHideProgress()
    }

    /**
     * Resets the dialog type and manual flag even when no dialog was ever built. clearDataFlag is
     * left as it is.
     */
    fun dismissDialog() {
        Log.e("dismissDialog", "dismissDialog|dismissDialog")
        if (::dialogMessage.isInitialized) {
            dialogMessage.dismiss()
        }
        vmWorkspace.currentDialogType = 0
        isManualDialogNow = false
    }

    /**
     * Returns false until the first message dialog has been created.
     */
    fun isDialogShowing(): Boolean {
        return if (::dialogMessage.isInitialized) {
            println("isDialogShowing dialogMessage.isShowing " + dialogMessage.isShowing)
            dialogMessage.isShowing
        } else {
            Log.e(TAG, "dialog Message is NOT Initialized............")
            false
        }
    }

    /**
     * Отображает диалог с сообщением и показывает ProgressDialog
     * @param type тип наобходимого диалога
     */
    fun showMessageWaitDialog(type: Int, extra: String = "not_defined", seconds: Int = 1) {
        //Если попали кидать алерт, когда он еще жив!
        if (waitDialog?.isShowing == true) {
            Log.e("bluetooth", "waitDialog.isShowing so return  (1)");
            return
        }
        // Only type 2 is supported, with extra inserted into the message; any other type throws
        // IllegalArgumentException before anything is shown.
        val message = when (type) {
            2 -> {
                "Соединение с принтером ($extra) не было установлено. Повторить попытку?"
            }
            else -> throw IllegalArgumentException("Illegal message type $type in fun showMessageWithWaitDialog()")
        }
        Log.e("bluetooth", "alert dialog type $type with message \"$message\"")
        // Устанавливаем заголовок
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Принтер")
        builder.setMessage(message)

        // The empty listener only makes the builder create a positive button. The real handler is
        // installed in the show listener below.
        builder.setPositiveButton("Повторить") { dialog, which -> }
        // Cancel closes the dialog, cancels any pending timer and tells the host not to retry.
        builder.setNegativeButton("Отмена") { dialog, which ->
            dismissWaitDialog()
            callbacks?.onDoNotRetryPrinterConnection()
        }

        // Показываем диалоговое окно
        val dialog = builder.create()
        dialog.window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        // Replacing the button's click listener after show keeps the dialog open on Retry, which
        // an AlertDialog would otherwise dismiss. Retry hides both buttons, changes the title and
        // starts a timer of seconds times 1000 ms, for example 3000 ms when seconds is 3. When the
        // timer finishes, it closes the dialog and asks the host to retry the connection.
        dialog.setOnShowListener {
            val positiveButton: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                val cancelButton: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.visibility = View.GONE
                val okButton: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.visibility = View.GONE
                dialog.setTitle("Пожалуйста, подождите...")
                timer = object : CountDownTimer(1000L * seconds, 1000) {
                    override fun onTick(millisUntilFinished: Long) {}

                    override fun onFinish() {
                        dialog.dismiss()
                        callbacks?.onRetryPrinterConnection()
                    }
                }.start()
            }
        }
        // Hides the soft keyboard through imm before the dialog appears; requireView throws if the
        // fragment has no view.
        hideKeyboard()
        if (dialog.isShowing) {
            Log.e("bluetooth", "waitDialog.isShowing so return  (2)");
        } else {
            dialog.show()
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.applyStyle(requireContext())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.applyStyle(requireContext())
        }
        // Saved for the isShowing check at the next call and for dismissWaitDialog.
        waitDialog = dialog
    }

    private fun hideKeyboard() {
        imm.hideSoftInputFromWindow(requireView().windowToken, 0)
    }

    /**
     * Leaves the dialog alone when none was created, but cancels the timer on every call so a
     * pending retry does not fire.
     */
    fun dismissWaitDialog() {
        Log.e("observeUsbRequest", "fun dismissWaitDialog() called")
        if (waitDialog != null) {
            waitDialog!!.dismiss()
            Log.e("observeUsbRequest", "--- wait dialog is dismissed ---")
        }
        timer?.cancel()
    }

    /**
     * Must be implemented by the hosting context, as onAttach enforces. Each method is invoked
     * through ?., so nothing is sent while callbacks is null.
     */
    interface Callbacks {
        fun onHideProgress()
        fun onShowProgress()
        fun onClearProduct()
        fun onShowOverlayOnly()
        fun onHideOverlayOnly()
        fun onSetZeroWeight()
        fun onPrintBLTDevice(printerBytes: ByteArray)
        fun onRetryPrinterConnection()
        fun onDoNotRetryPrinterConnection()
    }

    companion object {
        const val BACK_TO_LOGIN_TAG = "clicks_five"
        const val BACK_TO_MENU_TAG = "click"
        const val TAG = "WorkspaceToolbarFragment"
        fun newInstance(): WorkspaceToolbarFragment {
            return WorkspaceToolbarFragment()
        }
    }
}
