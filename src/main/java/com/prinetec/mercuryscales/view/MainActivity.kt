/*
 * Hosts every screen of the scales app in fixed panel containers (left, right, full-width middle
 * and toolbar) and connects those screens to three services: a socket server, a printer service
 * and a BLE service. onCreate applies orientation and the saved language, inflates the layout,
 * starts and binds the services, builds the fragments, obtains the view models and then wires the
 * callbacks between them. Once the BLE service binds, its connection picks the first screen.
 * gotoScreen and the setPanel helpers swap fragments between screens. Broadcast receivers turn
 * scales, printer, Bluetooth, USB and data-update events into view model calls, dialogs and the
 * shared overlay/progress state.
 */
package com.prinetec.mercuryscales.view

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.prinetec.mercuryscales.App
import com.prinetec.mercuryscales.Contract
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.model.converter.UsbScaleDevice
import com.prinetec.mercuryscales.service.BleService
import com.prinetec.mercuryscales.service.PrinterService
import com.prinetec.mercuryscales.service.SocketServer
import com.prinetec.mercuryscales.utils.gone
import com.prinetec.mercuryscales.utils.isFragmentVisible
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.utils.replaceFragmentInActivity
import com.prinetec.mercuryscales.utils.visible
import com.prinetec.mercuryscales.utils.Utils
import com.prinetec.mercuryscales.view.base.BaseActivity
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.categories.CategoriesFragment
import com.prinetec.mercuryscales.view.categories.CategoriesViewModel
import com.prinetec.mercuryscales.view.dialog.DialogViewModel
import com.prinetec.mercuryscales.view.dialog.PopupKeyboard
import com.prinetec.mercuryscales.view.dialog.PopupLittle
import com.prinetec.mercuryscales.view.goods.grid.GoodsFragment
import com.prinetec.mercuryscales.view.goods.grid.GoodsViewModel
import com.prinetec.mercuryscales.view.load.LoadDataViewModel
import com.prinetec.mercuryscales.view.modifiable.DigitalKeyboardFragment
import com.prinetec.mercuryscales.view.modifiable.ModifiableViewModel
import com.prinetec.mercuryscales.view.search.SearchFragment
import com.prinetec.mercuryscales.view.setting.SettingsFragment
import com.prinetec.mercuryscales.view.setting.SettingsViewModel
import com.prinetec.mercuryscales.view.setting.access.AccessViewModel
import com.prinetec.mercuryscales.view.setting.ble.BleSettingFragment
import com.prinetec.mercuryscales.view.setting.ble.BleSettingViewModel
import com.prinetec.mercuryscales.view.setting.checkeditor.EditorViewModel
import com.prinetec.mercuryscales.view.setting.database.DatabaseSettingFragment
import com.prinetec.mercuryscales.view.setting.tables.CatFragment
import com.prinetec.mercuryscales.view.setting.tables.CatViewModel
import com.prinetec.mercuryscales.view.setting.tables.ProductFragment
import com.prinetec.mercuryscales.view.setting.tables.ProductViewModel
import com.prinetec.mercuryscales.view.setting.toolbar.ToolsPanelFragment
import com.prinetec.mercuryscales.view.splash.SplashScreenFragment
import com.prinetec.mercuryscales.view.toolbar.WorkspaceToolbarFragment
import com.prinetec.mercuryscales.view.toolbar.WorkspaceViewModel
import com.prinetec.mercuryscales.view.update.UpdateDataDialog
import com.prinetec.mercuryscales.widget.LeftMenu

import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import kotlin.math.sqrt


/**
 * The fragments and PrinterService call back into the overrides below. Each override only forwards
 * to a view model, a service or the overlay/progress helpers, so the logic itself lives in those
 * objects.
 */
class MainActivity : BaseActivity(),
    GoodsFragment.Callbacks,
    WorkspaceToolbarFragment.Callbacks,
    BleSettingFragment.Callbacks,
    SettingsFragment.Callbacks,
    DatabaseSettingFragment.Callbacks,
    PrinterService.PrintServiceCallbacks,
    CatFragment.Callbacks
    {

        // Used only by mobileNavigation, which does nothing unless App.IS_MOBILE was set in
        // onCreate.
        enum class MobileNavigation {
            CategoryPage,
            SearchCodePage,
            SearchWordPage,
            ShowProductPage,
        }

        // RC_ALL_PERMISSIONS tags the combined request in requestAllPermissions. RC_PHONE_STATE is
        // the one request code that onRequestPermissionsResult reacts to.
        companion object {
            const val RC_ALL_PERMISSIONS = 1222
            const val RC_LOCATION = 1000
            const val RC_PHONE_STATE = 1
            const val TAG = "MainActivity"

            /**
             * A companion var, so it is shared by every instance and survives recreation of the
             * activity within the process. It stays -1 until onCheckCategory stores a chosen
             * category id.
             */
            var BUNDLE_ID: Long = -1L
        }

    // Both are null until their ServiceConnection reports the bound service, so calls made through
    // them use ?. and are skipped before binding.
    private var socketServer: SocketServer? = null
    private var printerService: PrinterService? = null
    // Assigned in initPrinterService and initBleService; onDestroy needs both to stop the
    // services, so they must be set before the activity can be destroyed.
    lateinit var intentPS: Intent
    lateinit var intentBLE: Intent

    private var isAdminConnectEvent: Boolean = false
    var isPageAdmin: Boolean = false

    // Makes sure setPanelMiddle places the workspace toolbar fragment into containerPanelToolbar
    // only on its first call; later calls only change the container's visibility.
    private var isToolbarInit: Boolean = false
    private lateinit var imm: InputMethodManager

    // Set to true and false by gattUpdateReceiver on the scales connected and disconnected
    // broadcasts.
    var scalesConnected = false
    // Set to true by runnableForPendingStopScanning when the 20 s scan timeout fires, and reset to
    // false when a new scan starts in onScan.
    private var stopScanBleByTimeout = false
    // While true, hideOverlayAndProgress does nothing, so progressPendingShutOff keeps the spinner
    // up for its whole delay even if other code asks to hide it.
    private var isProgressHandlerPosted = false

    // Reassigned each time printerActionsReceiver or an ACL disconnect of the printer builds a
    // dialog; the ACL connected branch dismisses the latest one. scaleDialog is built once in
    // onCreate.
    private lateinit var printerDialog: AlertDialog
    private lateinit var scaleDialog: AlertDialog
    // Starts true and is cleared by the first ACL connection of the remembered printer.
    var initStart = true

    // All obtained in onCreate. vmSettings comes first because orientation and locale depend on
    // it; the rest are obtained before observeLiveData and listenEvents, which use them.
    private lateinit var vmWorkspace: WorkspaceViewModel
    private lateinit var vmDialog: DialogViewModel
    private lateinit var vmSettings: SettingsViewModel
    private lateinit var vmEditor: EditorViewModel
    private lateinit var vmLoadData: LoadDataViewModel
    private lateinit var vmBle: BleSettingViewModel
    private lateinit var vmAccess: AccessViewModel
    private lateinit var vmGoods: GoodsViewModel
    private lateinit var vmModifiable: ModifiableViewModel
    private lateinit var vmCategories: CategoriesViewModel
    private lateinit var vmCat: CatViewModel
    private lateinit var vmProduct: ProductViewModel

     private lateinit var productInfoFragment: ProductInfoFragment
    private lateinit var splashScreenFragment: SplashScreenFragment
    private lateinit var workspaceToolbarFragment: WorkspaceToolbarFragment
    private lateinit var toolsPanelFragment: ToolsPanelFragment
    private lateinit var digitalKeyboardFragment: DigitalKeyboardFragment
    private lateinit var settingsFragment: SettingsFragment
    private lateinit var searchFragment: SearchFragment
    private lateinit var categoriesFragment: CategoriesFragment
    private lateinit var productFragment: ProductFragment
    private lateinit var goodsFragment: GoodsFragment
    private lateinit var popupKeyboard: PopupKeyboard

    private lateinit var updateDataDialog: UpdateDataDialog
    private lateinit var progressCircle: ProgressBar
    private lateinit var overlay: View

    // Holds the last toast from makeToast so that the next call can cancel it; at most one such
    // toast is on screen.
    private var mToast: Toast? = null
    private var overWeight: View? = null
    private var searchDeviceOrdinal: Int? = null

    // Set when the BLE service binds and reset to null when it disconnects. onExitTheSettings and
    // the bind callback dereference it with !!, so it has to be bound when those run.
    private var serviceBle: BleService? = null

    private var count: Int = 0


    // GoodsFragment callback for a tapped product: it marks the product as chosen in vmCategories
    // and hands it to vmWorkspace to update the price. The TextView lookup only feeds the log.
    override fun checkItem(item: Goods) {
        vmCategories.selectProductMain(item)
        vmWorkspace.updatePrice(item)
        var typeView = findViewById<TextView>(R.id.type)
        Log.e("startPrint", "startPrint22222222 :: type=" + typeView)

    }

    // Every receiver registered here is unregistered in onPause, so the activity gets these
    // broadcasts only while it is resumed.
    override fun onResume() {
        super.onResume()

        // Registered through LocalBroadcastManager, so only in-process local broadcasts from the
        // update services reach onUploadUpdateComplete.
        LocalBroadcastManager.getInstance(this).registerReceiver(onUploadUpdateComplete,
            IntentFilter().apply {
                addAction("com.prinetec.mercuryscales.service.updatedb")
                addAction("com.prinetec.mercuryscales.service.updatecheck")
                addAction("com.prinetec.mercuryscales.service.updateerror")
                addAction("com.prinetec.mercuryscales.service.getdb")
                addAction("com.prinetec.mercuryscales.service.getcheck")
                addAction("com.prinetec.mercuryscales.service.updatedbfinish")
                addAction("com.prinetec.mercuryscales.service.updatedbfinish.withmessage")
        })

        // RECEIVER_NOT_EXPORTED lets only this app's own broadcasts through. Every action listed
        // here has its own branch in gattUpdateReceiver.
        ContextCompat.registerReceiver(this, gattUpdateReceiver, IntentFilter().apply {
            addAction("com.example.blexample.bluetooth.le.ACTION_GATT_CONNECTED")
            addAction("com.prinetec.mercuryscales.ACTION_GATT_SCALES_CONNECTED")
            addAction("com.example.blexample.bluetooth.le.ACTION_GATT_PRINTER_CONNECTED")
            addAction("com.example.blexample.bluetooth.le.ACTION_GATT_SCALES_CHARA_NOTIF_HANDLED")
            addAction("com.example.blexample.bluetooth.le.ACTION_GATT_PRINTER_SERVICE_HANDLED")

            addAction("com.example.blexample.bluetooth.le.ACTION_GATT_DISCONNECTED")
            addAction("com.example.blexample.bluetooth.le.ACTION_GATT_SCALES_DISCONNECTED")
            addAction("com.example.blexample.bluetooth.le.ACTION_GATT_PRINTER_DISCONNECTED")

            addAction("com.example.blexample.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")

            addAction("com.example.blexample.bluetooth.le.ACTION_RESULT_CHARA_READ")
            addAction("com.example.blexample.bluetooth.le.ACTION_RESULT_CHARA_WRITE")
            addAction("com.example.blexample.bluetooth.le.ACTION_RESULT_CHARA_NOTIFICATION")

            addAction("com.example.blexample.bluetooth.le.ACTION_BLE_NOT_ENABLED")

            addAction("com.example.blexample.bluetooth.le.ACTION_COMPLETE_PROGRESS_HIDE")
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Only the printer not-connected/not-bonded action reaches printerActionsReceiver.
        ContextCompat.registerReceiver(this, printerActionsReceiver, IntentFilter().apply {
            addAction("com.prinetec.mercuryscales.ACTION_NOT_CONNECT_BOND_PRINTER")
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
    }


    // Does nothing while the printer service is unbound. printerStart is set on the service before
    // seeMessages and before the toolbar starts the print.
    private fun letsPrint() {
        System.out.println(">::> letsPrint")
        printerService?.let {
            it.printerStart = true
            it.seeMessages()
            workspaceToolbarFragment.startPrint()
        }
    }

    // Divides the pixel size by the physical dpi on each axis to get inches, then takes the
    // diagonal. For example, 1920×1200 px at 240 dpi gives 8 in × 5 in and sqrt(64 + 25) ≈ 9.43,
    // which is above 6.5, so onCreate chooses landscape.
    private fun diagSize(): Double {
        val dm = DisplayMetrics()
         this.windowManager.defaultDisplay.getMetrics(dm)
        val drawerPixelsHeight = dm.heightPixels
        val drawerPixelsWidth = dm.widthPixels
        val drawerYDP = dm.ydpi
        val drawerXDP = dm.xdpi
        // An Int divided by a Float gives a Float in Kotlin, so each quotient keeps its fractional
        // inches; only the final sum is widened to Double for sqrt.
        return sqrt(((drawerPixelsHeight / drawerYDP) * (drawerPixelsHeight / drawerYDP) + (drawerPixelsWidth / drawerXDP) * (drawerPixelsWidth / drawerXDP)).toDouble())
    }

    ///////////////////////////////////////////////////////////////////////////////////

    private fun getScreenSize() : String {
        // Same diagonal as diagSize, but it uses getRealSize, which includes the system bars, and
        // it returns the value as text rounded to one decimal.
        val point = Point()
        getSystemService(Context.WINDOW_SERVICE).let {
            (it as WindowManager).defaultDisplay.getRealSize(point)
        }
        val dm = resources.displayMetrics
        val width = point.x
        val height = point.y

        val wi = width.toDouble() / dm.xdpi.toDouble()

        val hi = height.toDouble() / dm.ydpi.toDouble()
        val x = Math.pow(wi, 2.0)
        val y = Math.pow(hi, 2.0)

        // Rounds to one decimal place: a diagonal of 9.434 becomes 94.34, Math.round gives 94, and
        // dividing by 10.0 gives 9.4.
        return (Math.round(sqrt(x + y) * 10) / 10.0)
            .toString()

    }

    ///////////////////////////////////////////////////////////////////////////////////

    override fun onShowProgress() {
        Log.e("onShowProgress", "onShowProgress")
        showOverlayAndProgress()
    }

    // May leave the overlay and spinner on screen: hideOverlayAndProgress ignores the call while a
    // progressPendingShutOff delay is running.
    override fun onHideProgress() {
        Log.e("onHideProgress", "onHideProgress")
        hideOverlayAndProgress()
    }

    override fun onClearProduct() {
        Log.e("onClearProduct", "-+-onClearProduct")
        clearComplete()
    }

    override fun onShowOverlayOnly() {
        // The visibility check keeps a repeated call from touching the view or logging again.
        if (overlay.visibility != View.VISIBLE) {
            overlay.visibility = View.VISIBLE

            Log.e("bluetooth","ПОКАЗАН только оверлей")
        }
    }

    // When vmWorkspace exists and its currentDialogType is -2, the overlay stays up. initUI calls
    // this through hideOverlayAndProgress before onCreate obtains vmWorkspace, which is why the
    // isInitialized check falls back to hiding without a condition.
    override fun onHideOverlayOnly() {
        if (overlay.visibility != View.GONE) {
            if (::vmWorkspace.isInitialized) {
                if (vmWorkspace.currentDialogType != -2) {
                    overlay.visibility = View.GONE
                    Log.e("bluetooth","СКРЫТ оверлей (!= -2)" )
                }
            }
            else {
                overlay.visibility = View.GONE
                Log.e("bluetooth","СКРЫТ оверлей" )

            }

        }
    }

    override fun onStart() {
        Log.d("BLT", "onStart")

        super.onStart()
    }

    // Re-applies the language saved in settings after any configuration change, so that a system
    // locale change does not replace the app language. It repeats the locale steps of onCreate,
    // and any exception is printed and ignored.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        try {
            val lang = vmSettings.settings.getDefaultLang()
            val myLocale = Locale(lang)
            Locale.setDefault(myLocale)
            val config = resources.configuration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(myLocale)
            } else {
                config.locale = myLocale
            }
            resources.updateConfiguration(config, resources.displayMetrics)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

    }

    fun getSocketServer() : SocketServer? {
        return socketServer
    }

    fun setSocketServer(socketServer: SocketServer?) {
        this.socketServer = socketServer
    }

    fun getPrinterService() : PrinterService? {
        return printerService
    }

    fun setPrinterService(printerService: PrinterService?) {
        this.printerService = printerService
    }

    fun getOverWeight() : View? {
        return overWeight
    }
    fun setOverWeight(overWeight: View?) {
        this.overWeight = overWeight
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // vmSettings must exist before the orientation and locale steps below, because both read
        // from settings.
        vmSettings = this.obtainViewModel(SettingsViewModel::class.java)

        // Large screens work in landscape, small ones are treated as mobile devices
        if (diagSize() >= 6.5) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else {
            // Only this branch sets App.IS_MOBILE. For example, a phone whose diagonal is 5.8 in
            // is locked to portrait and is treated as mobile, which turns on mobileNavigation.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            App.IS_MOBILE = true
        }

        // The locale is set before setContentView so that the inflated layout already resolves
        // strings in the chosen language.
        val lang = vmSettings.settings.getDefaultLang()
        val myLocale = Locale(lang)
        Locale.setDefault(myLocale)
        val config = resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(myLocale)
        } else {
            config.locale = myLocale
        }
        resources.updateConfiguration(config, resources.displayMetrics)

        println(" FFFFFFFFFFFFFFFFFFFFFFFFFF" + diagSize().toFloat())

        setContentView(R.layout.activity_main)
        // The view lookup only works after setContentView.
        overWeight = findViewById(R.id.overWeight)

        // This block runs on every creation, a recreated activity's too, since onDestroy unbinds
        // and stops the services and unregisters bluetoothReceiver. The fragment fields,
        // popupKeyboard, progressCircle, overlay, imm, intentPS and intentBLE are assigned only
        // here, and the services are started and bound only here.
        val filter = IntentFilter()

        // These are the classic Bluetooth discovery, adapter state, ACL and bond events that
        // bluetoothReceiver handles.
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Unregistered in onDestroy, not in onPause, so this receiver keeps working while the
        // activity is paused.
        registerReceiver(bluetoothReceiver, filter)

        // Each init call starts its service and then binds to it. The bound instances arrive later
        // through the ServiceConnection objects, so all three references are still null when
        // onCreate returns.
        initService()
        initPrinterService()

        initBleService()

        // Must run before anything that touches the fragments, popupKeyboard, progressCircle or
        // overlay, because these lateinit fields are assigned here.
        initUI()

        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // This spinner becomes the view of the scales-not-connected dialog.
        var pr = ProgressBar(this)

        // Dialog shown when the scales are not connected
        var builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.attention)

        builder.setCancelable(false)
        builder.setView(pr)
        builder.setMessage(getString(R.string.no_scales_connect))

        // The login keyboard opens only when it is neither added nor visible, so the same dialog
        // fragment is never added twice.
        builder.setNegativeButton(R.string.to_settings_str) { dialog, _ ->
            if (!popupKeyboard.isAdded) {
                if (!popupKeyboard.isVisible) {
                    popupKeyboard.showForType(PopupKeyboard.Type.LOGIN)
                }
            }
            dialog.dismiss()
        }


        // The dialog is not cancelable, so it closes only through its button or through the
        // dismiss in the scales connected branch of gattUpdateReceiver.
        scaleDialog = builder.create()

        // HOLD SCREEN ON
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The update dialog is attached to the root view and later opened and closed by
        // onUploadUpdateComplete.
        updateDataDialog = UpdateDataDialog(this, findViewById(R.id.root))

        vmLoadData = this.obtainViewModel(LoadDataViewModel::class.java)

        vmBle = this.obtainViewModel(BleSettingViewModel::class.java)

        vmAccess = this.obtainViewModel(AccessViewModel::class.java)

        vmGoods = this.obtainViewModel(GoodsViewModel::class.java)

        vmWorkspace = this.obtainViewModel(WorkspaceViewModel::class.java)
        vmCategories = this.obtainViewModel(CategoriesViewModel::class.java)
        vmEditor = this.obtainViewModel(EditorViewModel::class.java)
        vmModifiable = this.obtainViewModel(ModifiableViewModel::class.java)
        vmDialog = this.obtainViewModel(DialogViewModel::class.java)
        vmCat = this.obtainViewModel(CatViewModel::class.java)
        vmProduct = this.obtainViewModel(ProductViewModel::class.java)
        // Both calls dereference the view models obtained just above, so they must come after
        // them.
        observeLiveData()
        listenEvents()

        val isFirstInitConfigs = vmSettings.setupAppConfigByDeviceConfig("TEST")

        System.out.println(":>CON:> isFirstInitConfigs " + isFirstInitConfigs)

        // Must follow the vmWorkspace assignment, because it writes vmWorkspace.hPixels.
        calcScreenSize()

        // Two separate requests. READ_EXTERNAL_STORAGE is in both lists, and the second call uses
        // request code 700.
        requestAllPermissions()
        requestPermissionStorage()

        initMobileLeftMenu()
    }

    /**
     * Function used in mobile devices to select the desired mode for the scales.
     */
    private fun initMobileLeftMenu() {
        // The six mode views share this one listener, which tells them apart by view id. It always
        // hides the menu first. SIMPLE opens the category page; every other mode opens the code
        // search page.
        val callback = View.OnClickListener {
            findViewById<LeftMenu>(R.id.leftMenuMode).hide()
            when (it.id) {
                R.id.selectModeAccumulative -> {
                    vmWorkspace.setMode(WorkspaceViewModel.ScalesMode.ACCUMULATIVE)
                    mobileNavigation(MobileNavigation.SearchCodePage)
                }
                R.id.selectModeCompare -> {
                    vmWorkspace.setMode(WorkspaceViewModel.ScalesMode.COMPARE)
                    mobileNavigation(MobileNavigation.SearchCodePage)
                }
                R.id.selectModeCounting -> {
                    vmWorkspace.setMode(WorkspaceViewModel.ScalesMode.COUNTING)
                    mobileNavigation(MobileNavigation.SearchCodePage)

                }
                R.id.selectModePercent -> {
                    vmWorkspace.setMode(WorkspaceViewModel.ScalesMode.PERCENT)
                    mobileNavigation(MobileNavigation.SearchCodePage)

                }
                R.id.selectModePricing -> {
                    vmWorkspace.setMode(WorkspaceViewModel.ScalesMode.PRICING)
                    mobileNavigation(MobileNavigation.SearchCodePage)

                }
                R.id.selectModeSimple -> {
                    vmWorkspace.setMode(WorkspaceViewModel.ScalesMode.SIMPLE)
                    mobileNavigation(MobileNavigation.CategoryPage)
                }
            }
        }
        findViewById<View>(R.id.selectModeSimple).setOnClickListener(callback)
        findViewById<View>(R.id.selectModePricing).setOnClickListener(callback)
        findViewById<View>(R.id.selectModeCounting).setOnClickListener(callback)
        findViewById<View>(R.id.selectModeCompare).setOnClickListener(callback)
        findViewById<View>(R.id.selectModePercent).setOnClickListener(callback)
        findViewById<View>(R.id.selectModeAccumulative).setOnClickListener(callback)
    }

    /**
     * Any hiding of the keyboard is posted to the handler to ensure call order
     */
    private fun hideKeyboard() {
        Log.e(TAG, "hide Keyboard")
        Handler().post {
            Log.e(TAG, "post done (hide Keyboard)")
            // Uses the decor root view's window token, so the keyboard is hidden no matter which
            // view has focus.
            imm.hideSoftInputFromWindow(window.decorView.rootView.windowToken, 0)

        }
    }

    fun getCount(): Int {
        return count
    }

    fun setCount(count: Int) {
        this.count = count
    }


    /**
     * Obtaining and processing information from application ViewModel
     */
    private fun listenEvents() {

        // Each block below stores an anonymous object on a view model; the view model later calls
        // it to reach this activity. A recreated activity assigns new objects in its own onCreate.
        vmModifiable.externalCallbacks = (object : ModifiableViewModel.ExternalCallbacks{
            override fun onClosePasswordEntering() {
                // Возврат
                Log.d(TAG, "::onClosePasswordEntering")

                // Leaving password entry returns to the categories-and-keyboard screen.
                gotoScreen(Contract.SCREEN_CATEGORIES)
            }

            override fun onClearProductCode() {
                Log.e("onClearProduct", "-=-onclearProduct")
                clearComplete()
            }

            override fun onABCCall() {
                gotoScreen(Contract.SCREEN_SEARCH)
            }

            override fun onPrintCall() {
                Log.e("startPrint", "startPrint2 -22 -22 -22")
                letsPrint()
            }
        })


        vmCategories.externalEvents = (object : CategoriesViewModel.ExternalEvents {
            override fun onCheckCategory(idCategory: Long) {
                Log.d(TAG, "onCheckCategory :: id=" + idCategory)
                // BUNDLE_ID is stored before the goods load, so the category id is already set
                // when the goods screen opens.
                BUNDLE_ID = idCategory   // category ID

                // The goods load for the category is started before switching to the goods screen.
                vmGoods.loadGoods(BUNDLE_ID)
                gotoScreen(Contract.SCREEN_PRODUCTS)
            }

        })

        vmWorkspace.externalEvent = (object: WorkspaceViewModel.ExternalEvent {
            override fun onSettingsClickedNeededTimes() {

                popupKeyboard.showForType(PopupKeyboard.Type.LOGIN)

            }

        })

        vmDialog.events = (object : DialogViewModel.Events {
            // A broken printer pair is cleared before settings open, so the settings screen
            // already reflects a printer that is no longer paired.
            override fun onSuccessPasswordSettings() {

                // Remove data of a broken printer pair
                removePrinterDataIfNoMorePair()

                gotoScreen(Contract.SCREEN_SETTINGS)
                vmAccess.checkPasswordDefaults()
            }

            override fun onWrongPasswordSettings() {
                PopupLittle.showOk(this@MainActivity, getString(R.string.error), getString(R.string.no_access))
            }

            override fun onStrangeFail() {
                PopupLittle.showOk(this@MainActivity, getString(R.string.error), getString(R.string.contact_to_admin))
            }
        })

        if (::vmBle.isInitialized) vmBle.bleConnCallback = (object : BleSettingViewModel.BleConnCallback {
            override fun onConnect(deviceAddress: String, ordinal: Int) {
                Log.v("BLE", "GATT::> connect $deviceAddress")

                showOverlayAndProgress()
                // The overlay shown above stays until a scales connected broadcast or
                // actionCallback.hideProgress hides it.
                serviceBle?.connect2(deviceAddress, ordinal)
            }

            override fun onDisconnect(deviceAddress: String) {
                serviceBle?.forget()
            }

            /** enable - true = start scanning | false = stop scanning */
            override fun onScan(enable: Boolean, searchName: String?, ordinal: Int?) {
                // Starting a scan clears the timeout flag and posts runnableForPendingStopScanning
                // to run after SCAN_BLE_PERIOD. The post happens only when the BLE service is
                // bound.
                if (enable) {   // start scan
                    serviceBle?.let { service ->
                        service.callStartScanLe()

                        setStopScanBleByTimeout(false)
                        scanBleHandler.postDelayed(runnableForPendingStopScanning, SCAN_BLE_PERIOD) // 20 sec TIMEOUT
                    }
                } else {    // hold stop scan
                    // Removing the pending timeout keeps it from firing later and stopping a scan
                    // that was started after this one.
                    scanBleHandler.removeCallbacks(runnableForPendingStopScanning)     //  cancel the pending timeout stop
                    // This delayed post only writes a log line.
                    scanBleHandler.postDelayed({
                        Log.d("MainActivity", "onScan-STOP 1")
                    }, 3000L)   // 3 sec
                    serviceBle?.callStopScanLe()

                    vmBle.stopScanLeDevice(true, false)
                }
            }
        })

        if (::vmBle.isInitialized) vmBle.bleComCallback = (object : BleSettingViewModel.BleComCallback {
            override fun onWriteScales(byteArray: ByteArray) {
                serviceBle?.testWrite(byteArray)
            }
        })

        if (::vmBle.isInitialized) vmBle.bluetoothConnCallback = (object : BleSettingViewModel.BluetoothConnCallback {
            // A classic Bluetooth printer connection: show progress, hand the device to the
            // printer service and connect. onCheckDeviceConnectBLT does the same.
            override fun onConnect(device: BluetoothDevice) {
                Log.d("BLE", "onConnect :: Bluetooth111 address=" + device)

                onShowProgress()

                printerService?.let {
                    it.setBLTDevice(device)
                    it.connectBt2(true)
                }

            }

        })

        if (::vmBle.isInitialized) vmBle.actionCallback = (object : BleSettingViewModel.ActionCallback {
            override fun hideProgress() {
                hideOverlayAndProgress()
            }

            override fun onScalesNeedConnect() {
                showMessageLostScales()
            }
        })

        // The guard is for form only: vmSettings is assigned first in onCreate, before
        // listenEvents runs.
        if (::vmSettings.isInitialized) vmSettings.settingsCallback = (object : SettingsViewModel.SettingsCallback {
            override fun onFailInitAppConfig() {
                Log.e("MainActivity", "APP CONFIG INITIALIZATION FAILED !  ::::::::::..........")
            }

            override fun onCheckPermissions() {
                Log.v("MainActivity", "re-")
                // Repeats the permission request when settings ask for it, using the same
                // RC_ALL_PERMISSIONS code.
                requestAllPermissions()
            }

            override fun onWelcomeDone() {
                gotoScreen(Contract.SCREEN_CATEGORIES)
            }

            override fun onHideFirstProgress() {
                // Hides only the spinner and leaves the overlay's visibility as it is.
                progressCircle.visibility = View.GONE
            }

        })
    }

    /**
     * The message will be displayed if the scales are broken
     */
    private fun showMessageBrokeScales() {
        // tempFunShowMsg routes message 15 here after a 1 s delay; vmBle receives the same 15.
        Log.e("LostDevice", "== showMessageBrokeScales ==")

        hideOverlayAndProgress()
        vmBle.setFlagResultMessage(15)
    }

    /**
     * The message will be displayed if the scales are missing
     */
    private fun showMessageLostScales() {
        Log.e("LostDevice", "== showMessageLostScales ==")

        hideOverlayAndProgress()

        // A new dialog is built for each call and is not stored, so nothing outside dismisses it;
        // only its button does.
        createMessageDialog(
            this,
            getString(R.string.attention),
            getString(R.string.no_scales)
        )
            .setNegativeButton(R.string.to_settings_str) { dialog, _ ->
                if (!popupKeyboard.isAdded) {
                    if (!popupKeyboard.isVisible) {
                        popupKeyboard.showForType(PopupKeyboard.Type.LOGIN)
                    }
                }
                dialog.dismiss()
            }
            .create()
            .show()
    }

    // Reached from message 10 in tempFunShowMsg and from onShowMessageLostPrinter; it hides
    // progress and hands 10 to vmBle.
    private fun showMessageLostPrinter() {
        Log.e("LostDevice", "== showMessageLostPrinter ==")

        hideOverlayAndProgress()
        vmBle.setFlagResultMessage(10)
    }

    /**
     * functionality in case of success
     */
    override fun successConnectBltActions() {
        Log.d(TAG, "=======  +++ success Connect Actions")
        onHideProgress()
    }

    override fun onPendingPrinterConnect() {
        Log.e(TAG, "onPendingPrinterConnect")
    }

    override fun onRetryPrinterConnection() {
        Log.e(TAG,"::::::::::::::::::::on Retry Printer Connection will try connect? >" + isPageAdmin + "<")
    }

    // Tells the printer service the bond failed and clears the flag for a checked device in the
    // Bluetooth list.
    override fun onDoNotRetryPrinterConnection() {
        printerService?.bondIsFalse()
        vmBle.isBltCheckedInList = false
    }

    override fun onMessageRetryPrinterConnection(deviceAddress: String) {
        // The remembered printer data is cleared before the toolbar shows its wait dialog for this
        // address.
        vmBle.rememberPrinterBluetoothData(null)
        Log.e("bluetooth", "----showMessageWaitDialog(2...)----")
        workspaceToolbarFragment.showMessageWaitDialog(2, deviceAddress, 4)
    }

    // A broken pair hides progress and removes the saved printer data, so the next connect attempt
    // does not reuse it.
    override fun onBrokenBLTPair() {
        onHideProgress()
        vmBle.forgetPrinterBluetoothData()
        Log.e("tag2030", "3")
    }

    // admin connect button
    override fun onCheckDeviceConnectBLT(device: BluetoothDevice) {
        // The progress shown here is hidden by successConnectBltActions or onBrokenBLTPair when
        // the printer service reports back.
        onShowProgress()

        Log.e("blue5", "isConnectionInAdmin ---- true")

        printerService?.let {
            it.setBLTDevice(device)
            it.connectBt2(true)
        }
    }

    // Leaving settings stops any classic Bluetooth search and returns to the categories screen.
    // When bluetoothStatus is 0 it then reconnects, including the printer, using the same rule as
    // the first bind in bleServiceConnection.
    override fun onExitTheSettings() {
        Log.d(TAG, "<--- onExitTheSettings")

        Log.e("blue","login_1")

        vmBle.ensureBluetoothStopSearch()

        gotoScreen(Contract.SCREEN_CATEGORIES)

        Log.d(TAG, "try connects on exit Settings")
        if (serviceBle!!.bluetoothStatus == 0) {
            tryConnectAndStartWork(true)
        }
    }


    override fun onPrinterLost() {
    }

    override fun onDeleteBLTDevice() {
        // The wait timer is stopped before the connection closes, so that the timer does not work
        // on a connection that was closed on purpose.
        printerService?.startWaitTimer(false)
        printerService?.closeBLTConnection()
    }

    override fun onPrintBLTDevice(printerBytes: ByteArray) {
        Log.e(TAG, ":::::  P R I N T  S T A R T E D  ::::: ---> " + vmBle.printStart)

        // The bytes are sent only if the printer service is bound.
        printerService?.sendBytes(printerBytes)
    }


    override fun onSayPrinterConnectedNow() {
    }

    override fun onSaveCategory(isCreate: Boolean) {
        vmCat.routeSave(isCreate)
    }

    override fun onSaveProduct(fr: ProductFragment, isCreate: Boolean) {
        fr.saveProduct(isCreate)
    }

    override fun onSetDataCategory() {
        // Nothing is loaded when no category is currently chosen in settings.
        vmSettings.curCategoryItem?.let { vmCat.defaultDataSet(it) }
    }

    override fun onSetDataProduct(fr: ProductFragment) {
        fr.defaultDataSet(vmSettings.curProductItem)
    }

    /**
     * Handles a result message: clears the input, zeroes the tare and passes the message on
     *
     * @param type message index
     */
    override fun onResMessage(type: Int) {
        Log.e("onResMessage", "onResMessage|onResMessage >" + type + "<")

        // Clear fields and zero tara
        digitalKeyboardFragment.clearFields()
        // The input is cleared and the tare set to zero before vmBle gets the message type.
        vmWorkspace.setTaraZero()

        vmBle.setFlagResultMessage(type)  // route to ViewModel

        // Only type -1 also clears the chosen product.
        if (type == -1) {
            vmCategories.clearChosenProduct()
        }
    }

    override fun onShowMessagePrinterPowerOff() {
        Log.e("onPowerOff", "===onPowerOff===")
        // A printer power-off becomes message 10, which shows the lost printer message after a 1 s
        // delay.
        tempFunShowMsg(10)
    }

    /**
     * Dismisses the open dialogs
     *
     * @param tempFlagNOHideOverlayOnly if true, the overlay is left as it is
     */
    private fun ensureDialogsDismissed(tempFlagNOHideOverlayOnly : Boolean = false) {
        // gotoScreen passes true so that a screen change keeps the overlay. Other callers get the
        // overlay hidden through a post to the main looper, which runs after the current work
        // finishes.
        Log.e("ensureDialogsDismissed","ensureDialogsDismissed|ensureDialogsDismissed :: tempFlagNOHideOverlayOnly=" + tempFlagNOHideOverlayOnly)
        // The toolbar fragment is assigned in initUI; the guard covers any call made before that.
        if (::workspaceToolbarFragment.isInitialized) {
            if (workspaceToolbarFragment.isDialogShowing()) {
                workspaceToolbarFragment.dismissDialog()
            }
            workspaceToolbarFragment.dismissWaitDialog()
        }
        vmCategories.ensureDbDialogsDismissed()
        if(!tempFlagNOHideOverlayOnly) {
            android.os.Handler(Looper.getMainLooper()).post {
                onHideOverlayOnly()
            }
        }
    }

    // A public wrapper that uses the default argument, so the overlay is hidden as well.
    override fun ensureDialogsWillBeDismissed() {
        System.out.println(">:<<:> ensureDialogsWillBeDismissed")
        ensureDialogsDismissed()
    }

    override fun isDialogShowing(): Boolean {
        return workspaceToolbarFragment.isDialogShowing()
    }

    /**
     * Stops the scales notifications if the scales are connected
     */
    private fun ensureScalesInterrupted() {
        // Scales notifications are stopped only when vmBle reports the scales as connected, and
        // only if the BLE service is bound.
        if (vmBle.isScalesConnected) {
            serviceBle?.stopScalesNotif()
        }
    }

    override fun onSetZeroWeight() {
    }

    fun mobileNavigation(navi: MobileNavigation) {
        // On large screens App.IS_MOBILE stays false, so this returns at once and the tablet
        // layout is never changed.
        if (!App.IS_MOBILE) return

        when (navi) {
            MobileNavigation.CategoryPage -> {
                gotoScreen(Contract.SCREEN_CATEGORIES)
                categoriesFragment.visible()
            }
            MobileNavigation.SearchCodePage -> {
                gotoScreen(Contract.SCREEN_CATEGORIES)
                // This must come after gotoScreen(SCREEN_CATEGORIES), because setPanelLeft re-shows the
                // categories panel.
                categoriesFragment.gone()
            }
            MobileNavigation.SearchWordPage -> {
                // Hiding categories first is safe here, because gotoScreen(SCREEN_SEARCH) changes
                // only the middle panel and does not show the left one again.
                categoriesFragment.gone()
                gotoScreen(Contract.SCREEN_SEARCH)
            }
            MobileNavigation.ShowProductPage -> {
                gotoScreen(Contract.SCREEN_CATEGORIES)
                categoriesFragment.visible()
            }
        }
    }

    /**
     * Screens: 177 - categories and keyboard, 178 - goods, 179 - settings, 181 - search
     */
    fun gotoScreen(screen: Int) {
        // currentScreen is stored before the switch, even for an unknown index. For
        // SCREEN_CATEGORIES the left and right panels are filled and setPanelMiddle(null) shows
        // containerCell. The other screens replace only containerFull, and SCREEN_PRODUCT_INFO
        // changes no panel.
        ensureDialogsDismissed(true)
        currentScreen = screen
        when (screen) {
            Contract.SCREEN_CATEGORIES -> {
                setPanelLeft(categoriesFragment)
                setPanelRight(digitalKeyboardFragment)
                setPanelMiddle(null, true)
            }
            Contract.SCREEN_PRODUCTS -> setPanelMiddle(goodsFragment, true)
            Contract.SCREEN_SETTINGS -> setPanelMiddle(settingsFragment, false)
            Contract.SCREEN_PRODUCT_INFO -> {}
            Contract.SCREEN_SEARCH -> setPanelMiddle(searchFragment, true)
            else -> Log.e("MainActivity", "Unknown screen index " + screen)
        }
    }

    private fun visibilityPanelToolbar(b: Boolean) {
        findViewById<FrameLayout>(R.id.containerPanelToolbar).gone(!b)
    }

    private fun visibilityPanelRight(b: Boolean) {
        // The right panel's state goes to vmGoods, which reacts to it.
        vmGoods.reactStateSidePanel(b)
    }

    private fun visibilityPanelBottom(b: Boolean) {}

    private fun visibilityPanelMain(b: Boolean) {}

    private fun tempFunShowMsg(type: Int) {
        Log.e("MainActivity", ":::::::tempFunShowMsg:::::::type=" + type)
        // Each known type shows its message 1000 ms later through a new Handler on the calling
        // thread's looper. For example, 6 leads to showMessageLostScales after one second; an
        // unknown type is only logged.
        when (type) {
            6 -> {
                Log.e("ToLoginFragment", "___msg|________________because LOST SCALES |________________")
                Handler().postDelayed({ showMessageLostScales() }, 1000L)
            }
            10 -> {
                Log.e("ToLoginFragment", "___msg|________________because LOST PRINTER |________________")
                Handler().postDelayed({ showMessageLostPrinter() }, 1000L)
            }
            15 -> {
                Log.e("ToLoginFragment", "___msg|________________because BROKE SCALES |________________")
                Handler().postDelayed({ showMessageBrokeScales() }, 1000L)
            }
            else -> Log.e("ToLoginFragment", "________________________________wrong message " + type)
        }
    }

    override fun onCloseCategories() {
        // Closing categories lets vmSettings switch to the tables screen state.
        vmSettings.onTablesFragment()
    }

    override fun onShowMessageLostPrinter() {
        Log.e("onErrorConnect", "onShowMessageLostPrinter")

        showMessageLostPrinter()
    }

    override fun onWait() {
        showOverlayAndProgress()
    }

    override fun onHideProgressAdmin() {
        onHideProgress()
    }

    override fun onShowProgressAdmin() {
        onShowProgress()
    }

    // Registers usbReceiver and then asks UsbManager for permission for the scales device. The
    // answer comes back to usbReceiver as a broadcast with the USB_PERMISSION action carried by
    // the PendingIntent (request code 201). Each call registers the receiver again.
    private fun checkScalesPermission(usbMgr: UsbScaleDevice) {
        Log.e("USB_SCALES", "request USB permission")
        val PERMISSION_GRANTED = "com.prinetec.mercuryscales.USB_PERMISSION"

        try {
            val permissionIntent = PendingIntent.getBroadcast(this, 201, Intent(PERMISSION_GRANTED), 0)
            val filter = IntentFilter().apply {
                addAction(PERMISSION_GRANTED)                           // USB_PERMISSION
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            }
            registerReceiver(usbReceiver, filter)

            // Only IOException is caught; any other exception from these calls goes to the caller.
            usbMgr.manager.requestPermission(usbMgr.scaleDevice, permissionIntent)

        } catch (e: IOException) {
            Log.e("USB_SCALES", "-------1----2---3-----permiss----IOException---")
        }
    }

    /*
     * Receiving Android service implicit intent handler for USB device
     */
    private val usbReceiver = object : BroadcastReceiver() {
        // A granted permission for a non-null device sets vmWorkspace.haveUSBPermission. A denial,
        // an attach or a detach is only logged, and attach and detach return early when the intent
        // has no device extra.
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action) {
                "com.prinetec.mercuryscales.USB_PERMISSION" -> {
                    // Locks on the receiver object, so two permission answers are handled one
                    // after the other.
                    synchronized(this) {
                        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            device?.apply {
                                Log.d("USB_SCALES", """::::USB permission granted on device:::: >$device<!""")

                                vmWorkspace.haveUSBPermission = true

                            }
                        } else {
                            Log.e("USB_SCALES", """::::USB permission denied on device:::: >$device<...""")
                        }

                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val usbDevice = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
                    Log.d("USB_SCALES", """::::USB device DETACHED:::: >$usbDevice<""")
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val usbDevice = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
                    Log.d("USB_SCALES", """::::USB device ATTACHED:::: >$usbDevice<""")
                }
                else -> Log.e("USB_SCALES", "::::USB ..... intent.action >" + intent.action + "<")
            }
        }
    }

    /*
     * Binding to the socket server service
     */
    private val serviceConnection = object : ServiceConnection {
        // The bound SocketServer instance is kept in socketServer. A disconnect only logs and
        // keeps the old reference.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            println("SocketServer -- CONNECTED")
            val binder = service as SocketServer.LocalBinder
            socketServer = binder.getService()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            println("SocketServer -- DISCONNECTED")
        }
    }

    // BIND INTO PRINTER SERVICE
    private val printerServerConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            Log.e(TAG, "======== onServiceDisconnected() =======")
        }

        // The activity registers itself as the printer service's callbacks, and from then on the
        // PrintServiceCallbacks overrides receive events.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.e(TAG, "======== onServiceConnected() =======")

            val binder = service as PrinterService.LocalBinder
            printerService = binder.getService()
            printerService?.setCallbacks(this@MainActivity)

        }
    }

    // BIND INTO BLE SERVICE
    private val bleServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // leScanCallback is passed to the service, so each scan result reaches
            // vmBle.discoveredBleDevice. When getService returns null, only an error is logged.
            serviceBle = ( service as BleService.LocalBinder ).getService()
            serviceBle?.initCallbacks( leScanCallback )
                ?: Log.e(TAG,"BleService :: IS NULL..........................")
            Log.d("BLT", "service connected")

            // The first launch goes through language selection and then settings (179). Later
            // launches try to connect when bluetoothStatus is 0, then open screen 177.
            if (!vmSettings.isDoneInitApp()) {

                // SelectLanguage runs on the root view with vmSettings, and its completion lambda
                // opens the settings screen.
                SelectLanguage(findViewById<ViewGroup>(R.id.root), vmSettings) {
                    gotoScreen(Contract.SCREEN_SETTINGS)
                }.start()
            }
            else {
                Log.d("BLT", "CATEGORIES")

                Log.d("BLT111", "try connect2")
                // The connect attempt starts before the categories screen is shown. Its overlay is
                // cleared later by the connection broadcasts.
                if (serviceBle!!.bluetoothStatus == 0) {
                    tryConnectAndStartWork(true)
                }

                gotoScreen(Contract.SCREEN_CATEGORIES)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Once the field is null, the ?. calls on the BLE service do nothing until the service
            // binds again.
            serviceBle = null
        }

    }

    // Created when the activity object is constructed, on the main thread's looper; onScan posts
    // the scan timeout to it.
    private val scanBleHandler = Handler()
    // The timeout path sets the flag and then stops the scan in both the service and vmBle, as a
    // manual stop does, but without removing callbacks.
    private val runnableForPendingStopScanning = Runnable {
        stopScanBleByTimeout = true
        Log.d("MainActivity", "onScan-STOP 2")

        // STOP BLE SCAN
        serviceBle?.callStopScanLe()
       vmBle.stopScanLeDevice(true, false)
    }

    // 20 × 1000 = 20000 ms, the delay before runnableForPendingStopScanning stops a BLE scan.
    val SCAN_BLE_PERIOD = 20*1000L      // 20 sec

    // =============================            BLE  CALLBACKS AREA             ================================ //
    // Device scan callback.
    private val leScanCallback = object : ScanCallback() {

            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                Log.e(TAG, "ble::ACTION_SCAN_FAILED errorCode=$errorCode")
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                super.onScanResult(callbackType, result)
                Log.d(TAG, "ble::ACTION_SCAN_RESULT  :> found device  ${result.device.address}")
                vmBle.discoveredBleDevice(result.device)
            }
        }

    ///////////////////////////////////////////////////////////////////////////////////

    private val onUploadUpdateComplete = object : BroadcastReceiver() {
        // Belongs to this receiver and is used for the delayed closing of the update dialog and
        // the delayed result message.
        private val handler = Handler()
        override fun onReceive(context: Context?, intent: Intent?) {

            // Every update broadcast first hides the keyboard and dismisses open dialogs (overlay
            // included), then opens or closes the update dialog for its action.
            hideKeyboard()

            ensureDialogsDismissed()

            when (intent?.action) {
                "com.prinetec.mercuryscales.service.getdb" -> {
                    updateDataDialog.showUpdateDialog(UpdateDataDialog.DATABASE_GET)
                }
                "com.prinetec.mercuryscales.service.getcheck" -> {
                    updateDataDialog.showUpdateDialog(UpdateDataDialog.CHECK_GET)
                }
                "com.prinetec.mercuryscales.service.updatecheck" -> {
                    updateDataDialog.showUpdateDialog(UpdateDataDialog.CHECK_UPDATE)
                }


                "com.prinetec.mercuryscales.service.updatedbfinish" -> {
                    // The dialog closes one second after the finish broadcast.
                    handler.postDelayed({ updateDataDialog.closeUpdateDialog() }, 1000L)
                }

                "com.prinetec.mercuryscales.service.updateerror" -> {
                    // An error message is shown only if the intent carries one; the dialog closes
                    // in either case.
                    val message = intent?.getStringExtra("message")
                    if (message != null) {
                        Utils.showOkMessage(this@MainActivity, "Ошибка", "Данные не были загружены.\n$message")
                    }
                    updateDataDialog.closeUpdateDialog()
                }

                "com.prinetec.mercuryscales.service.updatedbfinish.withmessage" -> {
                    // The dialog closes at 1000 ms and the result message appears at 1100 ms, so
                    // the message shows after the dialog is gone. One specific message text also
                    // reloads the check through vmEditor.loadCheck.
                    handler.postDelayed({ updateDataDialog.closeUpdateDialog() }, 1000L)
                    val message = intent?.getStringExtra("message")
                    if (message != null) {
                        when (message) {
                            "Чек был успешно обновлен" -> vmEditor.loadCheck()
                            else -> {}
                        }
                        handler.postDelayed({ Utils.showOkMessage(this@MainActivity, "Результат", message) }, 1100L)
                    }
                }

                "com.prinetec.mercuryscales.service.updatedb" -> {
                    updateDataDialog.showUpdateDialog(UpdateDataDialog.DATABASE_UPDATE)
                }
            }
            Log.e("load", "END BROADCAST")
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////

    private var currentScreen: Int = -1


    // New fragment instances are made on every onCreate. None is added to a container here;
    // gotoScreen and setPanelMiddle place them later. The final hide runs before vmWorkspace
    // exists, which onHideOverlayAndOnly's isInitialized branch handles.
    private fun initUI() {
        workspaceToolbarFragment = WorkspaceToolbarFragment.newInstance()
        digitalKeyboardFragment = DigitalKeyboardFragment.newInstance()
        toolsPanelFragment = ToolsPanelFragment.newInstance()
        categoriesFragment = CategoriesFragment.newInstance()
        searchFragment = SearchFragment.newInstance()
        productFragment = ProductFragment.newInstance()
        productInfoFragment = ProductInfoFragment.newInstance()
        goodsFragment = GoodsFragment.newInstance()
        splashScreenFragment = SplashScreenFragment.newInstance()
        settingsFragment = SettingsFragment.newInstance()

        progressCircle = findViewById(R.id.progressCircle)
        overlay = findViewById(R.id.overlay)

        popupKeyboard = PopupKeyboard.newInstance(supportFragmentManager)

        hideOverlayAndProgress()
    }

    /**
     * "Progress indeterminate" handler: show
     */
    private fun showOverlayAndProgress() {
        Log.e("showOverlayAndProgress", "showOverlayAndProgress")
        // Shows the overlay first and then the spinner; neither step depends on
        // isProgressHandlerPosted.
        onShowOverlayOnly()
        progressCircle.visibility = View.VISIBLE
    }

    /**
     * "Progress indeterminate" handler: hide
     */
    private fun hideOverlayAndProgress() {
        // Skipped while progressPendingShutOff holds the spinner up.
        if (!isProgressHandlerPosted) {
            Log.e("hideOverlayAndProgress", "hideOverlayAndProgress")

            onHideOverlayOnly()
            progressCircle.visibility = View.GONE
        }
    }

    /**
     * Shows the progress and keeps it on for the given time
     */
    private fun progressPendingShutOff(mills: Long) {
        // For mills = 3000: the spinner appears, every hide request is ignored for 3 s, then the
        // flag is cleared and the overlay and spinner are hidden.
        showOverlayAndProgress()
        isProgressHandlerPosted = true
        Handler().postDelayed({
            isProgressHandlerPosted = false
            hideOverlayAndProgress()
        }, mills)
    }

    private fun clearComplete() {
        // Clearing a product only hides the overlay and progress.
        hideOverlayAndProgress()
    }

    private fun calcScreenSize() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // Stores the display height in pixels in vmWorkspace.hPixels.
        vmWorkspace.hPixels = metrics.heightPixels
    }

    private val printerActionsReceiver = object: BroadcastReceiver() {
        // A printer that cannot connect or bond turns the printer indicator off, shows a dialog
        // and starts the service's wait timer. The dialog goes into printerDialog so that a later
        // ACL connect of the printer can dismiss it.
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                "com.prinetec.mercuryscales.ACTION_NOT_CONNECT_BOND_PRINTER" -> {
                    vmWorkspace.printerIndication(false)
                    Log.d("tag123","pruntin connected false")
                    val builder = createMessageDialog(
                        this@MainActivity,
                        getString(R.string.attention),
                        getString(R.string.conn_message)
                    )
                    printerDialog = builder
                        .setNegativeButton(R.string.to_settings_str) { dialog, _ ->
                            if (!popupKeyboard.isAdded) {
                                if (!popupKeyboard.isVisible) {
                                    popupKeyboard.showForType(PopupKeyboard.Type.LOGIN)
                                }
                            }
                            dialog.dismiss()
                        }
                        .create()

                    printerDialog.show()

                    // START WAITER FOR PRINTER CONNECTION
                    printerService?.startWaitTimer(true)
                }
            }
        }
    }

    /**
     * Broadcast listener for the scales and printer GATT events of the BLE service
     */
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Every registered action has its own branch, so the final else is reached only when
            // the intent or its action is null.
            when (intent?.action) {

                "com.prinetec.mercuryscales.ACTION_GATT_SCALES_CONNECTED" -> {
                    // The state is updated and the dialog and progress are cleared before the
                    // device extra is read, so a missing extra still leaves the scales marked as
                    // connected.
                    scalesConnected = true
                    vmBle.onScalesConnected.value = true

                    Log.d(TAG, "BLT:: ACTION_GATT_SCALES_CONNECTED ::")
                    scaleDialog.dismiss()
                    hideOverlayAndProgress()

                    val data: Array<String> = intent?.getStringArrayExtra("EXTRA_DATA_DEVICE") ?: return

                    // The extra must hold at least two entries: index 0 is the name
                    // (Contract.nullName if null) and index 1 is the address. For example, a
                    // one-element array is skipped and nothing is remembered.
                    if (data.isNotEmpty() && data.size >= 2) {
                        val objName = data[0] ?: Contract.nullName
                        val objAddress = data[1]
                        vmBle.rememberConnectedScalesData(objName, objAddress)
                    }
                }
                "com.example.blexample.bluetooth.le.ACTION_GATT_PRINTER_CONNECTED" -> {
                    Log.d(TAG, "BLT:: ACTION_GATT_PRINTER_CONNECTED")
                    val data: Array<String> = intent?.getStringArrayExtra("EXTRA_DATA_DEVICE") ?: return

                    if (data.isNotEmpty() && data.size >= 2) {
                        val objName = data[0]
                        val objAddress = data[1]
                        vmBle.rememberConnectedPrinterData(objName, objAddress)
                    }
                }
                "com.example.blexample.bluetooth.le.ACTION_COMPLETE_PROGRESS_HIDE" -> {
                    Log.d(TAG, "BLT:: ACTION_COMPLETE_PROGRESS_HIDE")

                    // Once the scales report complete, the scales status is updated and the
                    // printer connection follows.
                    vmBle.scaleStatusConnect()

                    connectToPrinter()
                }
                "com.example.blexample.bluetooth.le.ACTION_GATT_SCALES_CHARA_NOTIF_HANDLED" -> {
                    Log.d(TAG, "BLT:: ACTION_GATT_SCALES_CHARA_NOTIF_HANDLED ::")
                }
                "com.example.blexample.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {
                    Log.d(TAG, "BLT:: ACTION_GATT_SERVICES_DISCOVERED")
                }
                "com.example.blexample.bluetooth.le.ACTION_GATT_CONNECTED",
                "com.example.blexample.bluetooth.le.ACTION_GATT_DISCONNECTED",
                "com.example.blexample.bluetooth.le.ACTION_GATT_PRINTER_SERVICE_HANDLED" -> {
                    Log.d(TAG, "BLT:: ${intent.action}")
                }
                "com.example.blexample.bluetooth.le.ACTION_GATT_SCALES_DISCONNECTED" -> {
                    // Marks the scales as disconnected, stops weight reception through
                    // updateRunReceive(false) and shows scaleDialog only if vmBle has a last
                    // connected scales device. An IllegalArgumentException from show is printed.
                    scalesConnected = false
                    Log.d(TAG, "BLT:: ACTION_GATT_SCALES_DISCONNECTED // Scales GATT disconnected")

                    vmBle.actionScalesDisconnected()
                    vmBle.onScalesConnected.value = false

                    updateRunReceive(false)

                    vmBle.getLastConnectedScalesBle()?.let {
                        Log.d("BLT", "null device")
                                try {
                                    scaleDialog.show()
                                } catch (e: IllegalArgumentException) {
                                    e.printStackTrace()
                                }
                    }
                }
                "com.example.blexample.bluetooth.le.ACTION_GATT_PRINTER_DISCONNECTED" -> {
                    Log.d(TAG, "BLT:: ACTION_GATT_PRINTER_DISCONNECTED")

                    // The printer data in vmBle is cleared before the message is shown.
                    vmBle.forgetDisconnectedPrinterData()

                    Utils.showOkMessage(this@MainActivity, "", "Printer GATT disconnected")
                }

                "com.example.blexample.bluetooth.le.ACTION_RESULT_CHARA_READ" -> {
                    Log.d(TAG, "BLT:: ACTION_RESULT_CHARA_READ")
                    val byteArray = intent?.getByteArrayExtra("EXTRA_DATA") ?: return
                    System.out.println(""":> R-read data hex: ${Utils.bytesToHexString(byteArray)}""")
                }
                "com.example.blexample.bluetooth.le.ACTION_RESULT_CHARA_WRITE" -> {
                    Log.d(TAG, "BLT:: ACTION_RESULT_CHARA_WRITE")
                    val byteArray = intent?.getByteArrayExtra("EXTRA_DATA") ?: return
                    System.out.println(""":> W-write data hex: ${Utils.bytesToHexString(byteArray)}""")
                }
                "com.example.blexample.bluetooth.le.ACTION_RESULT_CHARA_NOTIFICATION" -> {
                    // This is the weight path: raw notification bytes from the scales go to
                    // vmWorkspace.parseScalesData, and the branch returns when the extra is
                    // missing.
                    val byteArray = intent?.getByteArrayExtra("EXTRA_DATA") ?: return

                    vmWorkspace.parseScalesData(byteArray)
                }
                "com.example.blexample.bluetooth.le.ACTION_BLE_NOT_ENABLED" -> {
                    Log.e("Bluetooth", "=========BL:ACTION_BLE_NOT_ENABLED")

                    Utils.showOkMessage(this@MainActivity,
                            "Внимание",
                            "Включите геолокацию и Bluetooth на устройстве!")

                }
                else -> {
                    Log.e(TAG, "BLT:: ACTION GATT ERROR")

                    Utils.showOkMessage(this@MainActivity, "", "Some went wrong. Try again")

                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////

    private fun observeLiveData() {

        // The event's value drives vmBle.runWeightReceive through updateRunReceive; false also
        // writes a log line. Observing with this activity as the lifecycle owner ends the
        // observation when the activity is destroyed.
        vmWorkspace.updateRunScalesReceiveEvent.observe(this, Observer<Boolean> {
            updateRunReceive(it)
            if (!it) {
                Log.e(vmWorkspace.TAG, "scales oooffffffff -> message 6 here")
            }
        })

        // Wrong data from the scales, restart needed
        vmWorkspace.scalesNeedRestartEvent.observe(this, {
            // A scales restart request becomes message 15, which shows the broken scales message
            // after 1 s.
            tempFunShowMsg(15)
        })

        // for hide scales dialog end Progress circle
        vmWorkspace.hideDialogOnChangeWeightEvent.observe(this, Observer {
            workspaceToolbarFragment.hideDialogOnChangeWeight() })

        // Both callbacks show their default-password notice through makeToast, so a new notice
        // replaces the previous one.
        vmAccess.toastCallbacks = (object: AccessViewModel.ToastCallbacks {
            override fun sellerToast() {
                makeToast(resources.getString(R.string.default_pwd_operator_msg))
            }

            override fun settingsToast() {
                makeToast(resources.getString(R.string.default_pwd_admin_msg))
            }
        })
    }

    fun getMToast() : Toast? {
        return mToast
    }
    fun setMToast(mToast: Toast?) {
        this.mToast = mToast
    }

    private fun makeToast(msg: String) {
        // The previous toast is cancelled first, so messages do not queue behind each other.
        mToast?.cancel()

        mToast = Toast.makeText(this, msg, Toast.LENGTH_LONG)
        mToast?.show()
    }

    override fun onDestroy() {
        Log.e("bluetooth", "onDestroy")

        // The BLE connection is closed while the service is still bound, before the unbind calls
        // below.
        serviceBle?.disconnect()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(onUploadUpdateComplete)

        unbindService(serviceConnection)
        unbindService(printerServerConnection)
        unbindService(bleServiceConnection)

        // Only the printer and BLE services are stopped here.
        stopService(intentPS)
        stopService(intentBLE)

        // The catch covers usbReceiver when checkScalesPermission never ran and so never
        // registered it.
        try {
            unregisterReceiver(bluetoothReceiver)
            unregisterReceiver(usbReceiver)
        }
        catch (e : IllegalArgumentException ){
            e.printStackTrace()
        }

        super.onDestroy()
    }


    ///////////////////////////////////////////////////////////////////////////////////

    private fun setPanelMiddle(fragment: BaseFragment?, visibilityToolbar: Boolean) {
        // The toolbar fragment is placed only once. After that, visibilityToolbar only shows or
        // hides its container; for example, SCREEN_SETTINGS passes false and hides it.
        if (!isToolbarInit) {
            isToolbarInit = true
            replaceFragmentInActivity(
                    workspaceToolbarFragment,
                    R.id.containerPanelToolbar,
                    animate = true
            )
        }
        val containerPanelToolbar = findViewById<FrameLayout>(R.id.containerPanelToolbar)
        if (visibilityToolbar) containerPanelToolbar.visible() else containerPanelToolbar.gone()

        // A fragment fills containerFull and hides containerCell, then gets onFragmentActivate. A
        // null fragment shows containerCell instead, which holds the left and right panels.
        if (fragment != null) {
            findViewById<View>(R.id.containerCell).gone()
            findViewById<FrameLayout>(R.id.containerFull).visible()

            replaceFragmentInActivity(
                    fragment,
                    R.id.containerFull,
                    animate = true
            )

            fragment.onFragmentActivate()
        } else {
            findViewById<View>(R.id.containerCell).visible()
            findViewById<FrameLayout>(R.id.containerFull).gone()
        }


    }


    ///////////////////////////////////////////////////////////////////////////////////

    private fun setPanelRight(fragment: BaseFragment?) {
        // Showing a right-panel fragment also shows containerCell and hides containerFull, the
        // opposite of a non-null setPanelMiddle. gotoScreen therefore calls the side panels before
        // setPanelMiddle(null).
        if (fragment != null) {
            findViewById<FrameLayout>(R.id.containerPanelRight).visible()
            findViewById<View>(R.id.containerCell).visible()
            findViewById<FrameLayout>(R.id.containerFull).gone()

            replaceFragmentInActivity(
                    fragment,
                    R.id.containerPanelRight,
                    animate = true
            )

            fragment.onFragmentActivate()
        } else {
            findViewById<FrameLayout>(R.id.containerPanelRight).gone()
        }

    }

    private fun setPanelLeft(fragment: BaseFragment?) {
        // Same steps as setPanelRight, applied to containerPanelLeft.
        if (fragment != null) {
            findViewById<FrameLayout>(R.id.containerPanelLeft).visible()
            findViewById<View>(R.id.containerCell).visible()
            findViewById<FrameLayout>(R.id.containerFull).gone()

            replaceFragmentInActivity(
                    fragment,
                    R.id.containerPanelLeft,
                    animate = true
            )

            fragment.onFragmentActivate()
        } else {
            findViewById<FrameLayout>(R.id.containerPanelLeft).gone()
        }
    }

    private fun setupPanelBottom(tag: String) {

    }

    /**
     * Set up the right side panel
     * There can only be one fragment in this place
     */
    private fun setupPanelRight(tag: String?) {

        // A null tag is checked as an empty tag. Only the DigitalKeyboardFragment tag maps to a
        // fragment, and it is added with that tag so that isFragmentVisible can find it on the
        // next call.
        if (isFragmentVisible(tag ?: "")) {
            Log.i("MainActivity", "Panel Right: Already visible fragment " + tag)
            return
        }

        val fragment = when(tag) {
            "DigitalKeyboardFragment" -> digitalKeyboardFragment
            else -> {
                Log.e("MainActivity", "Panel Right: Unknown tag " + tag)
                null
            }
        }

        if (fragment != null) {
            Log.i("MainActivity", "Panel Right: Setup " + tag)
            replaceFragmentInActivity(
                    fragment,
                    R.id.containerPanelRight,
                    animate = true,
                    tag = tag
            )

        }
    }

    /**
     * Set up the toolbar panel
     * There can only be one fragment in this place
     */
    private fun setupPanelToolbar(tag: String?) {
        // Returns early when the tagged fragment is already visible. Otherwise the workspace
        // toolbar or the tools panel is placed under its tag, and any other tag is only logged.
        if (isFragmentVisible(tag ?: "")) {
            Log.i("MainActivity", "Panel Toolbar: Already visible fragment " + tag)
            return
        }

        val fragment: BaseFragment? = when(tag) {
            "WorkspaceToolbarFragment" -> workspaceToolbarFragment
            "ToolsPanelFragment" -> toolsPanelFragment
            else -> {
                Log.e("MainActivity", "Panel Toolbar: Unknown tag " + tag)
                null
            }
        }

        if (fragment != null) {
            Log.i("MainActivity", "Panel Toolbar: Setup " + tag)
            replaceFragmentInActivity(
                    fragment,
                    R.id.containerPanelToolbar,
                    animate = true,
                    tag = tag
            )
        }
    }


    private fun setupStartAdminFragment() {
        // Opens settings and then lets vmAccess check whether the default passwords are still in
        // use.
        gotoScreen(Contract.SCREEN_SETTINGS)
        vmAccess.checkPasswordDefaults()
    }

    override fun onPause() {
        try {
            // These are paired with the registrations in onResume, so a resume never registers a
            // receiver twice. The catch covers the case where a receiver was not registered.
            unregisterReceiver(gattUpdateReceiver)
            unregisterReceiver(printerActionsReceiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onUploadUpdateComplete)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        super.onPause()
        // Dialogs are dismissed after super.onPause, and the overlay hide is posted to the main
        // looper.
        ensureDialogsDismissed()
    }


    ///////////////////////////////////////////////////////////////////////////////////

    private val bluetoothReceiver = object : BroadcastReceiver() {
        // Routes classic Bluetooth events: discovery start, finish and found devices go to vmBle.
        // Adapter off goes to the BLE service. Adapter on reconnects without the printer. ACL and
        // bond events are handled for the printer.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    Log.e("BluetoothClasic", "=========BL:ACTION_DISCOVERY_STARTED")
                    vmBle.startUIBluetoothDiscovery()
                }

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    Log.e("BluetoothClasic", "=========BL:ACTION_DISCOVERY_FINISHED")
                    vmBle.stopUIBluetoothDiscovery()
                }
                BluetoothDevice.ACTION_FOUND -> {
                    Log.e("BluetoothClasic", "=========BL:ACTION_FOUND")
                    vmBle.discoveredBluetoothDevice(intent)
                }

                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    Log.e("BluetoothClasic", "=========BL:ACTION_STATE_CHANGED")
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)

                    when (state) {
                        BluetoothAdapter.STATE_OFF -> {
                            Log.d("BLT", "state=STATE_OFF")

                            serviceBle?.bleOnSwitch()
                        }
                        BluetoothAdapter.STATE_ON -> {

                            Log.d("BLT", "state=STATE_ON")

                            Log.d("BLT111", "try connect1")
                            // false means the printer is not part of this reconnect after the
                            // adapter turns on.
                            tryConnectAndStartWork(false)

                        }
                    }
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    Log.e("BluetoothClasic", "=========BL:ACTION_ACL_DISCONNECTED")
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

                    if (device != null)
                        run{

                            // return@run leaves only the run block, so the end-of-block log below
                            // is still written.
                            val addressOfConnectedPrinter = device.address ?: return@run

                            // Acts only when the address is the remembered printer and the printer
                            // service is bound. It marks the printer off, shows a dialog, starts
                            // the wait timer and turns the indicator off.
                            if (vmBle.isLastConnectedPrinterBluetooth(addressOfConnectedPrinter)) {
                                System.out.println(">::> LAST PRINTER DISCONNECTED")
                                printerService?.let {
                                    Log.e("disconnected", "printerService not null")

                                    vmBle.printerStatus(false)
                                    it.printerPowerOff()

                                    // show Message Lost Printer
                                    printerDialog = createMessageDialog(
                                        this@MainActivity,
                                        getString(R.string.attention),
                                        getString(R.string.no_connect_printer)
                                    )
                                        .setNegativeButton(R.string.to_settings_str) { dialog, _ ->
                                            if (!popupKeyboard.isAdded) {
                                                if (!popupKeyboard.isVisible) {
                                                    popupKeyboard.showForType(PopupKeyboard.Type.LOGIN)
                                                }
                                            }
                                            dialog.dismiss()
                                        }
                                        .setOnDismissListener {
                                            // Closing the dialog in any way also hides the overlay
                                            // and progress.
                                            hideOverlayAndProgress()
                                        }
                                        .create()

                                    printerDialog.show()

                                    // START WAITER FOR PRINTER CONNECTION
                                    it.startWaitTimer(true)

                                    vmWorkspace.printerIndication(false)
                                }
                            }
                            else {
                                System.out.println(">::> Something else DISCONNECTED")
                            }
                        }
                    Log.e("Bluetooth", "=========BL:ACTION_ACL_DISCONNECTED ---> end of block")
                }
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    Log.e("BluetoothClasic", "=========BL:ACTION_ACL_CONNECTED")

                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // As on a disconnect, only the remembered printer address is acted on.
                    if (!vmBle.isLastConnectedPrinterBluetooth(device?.address ?: return)) return
                    // The printer is marked on and the wait timer is stopped before the dialog is
                    // dismissed, so the timer does not run after the printer is back.
                    vmBle.printerStatus(true)

                    printerService?.startWaitTimer(false)

                    try {
                        printerDialog.dismiss()
                    } catch (exc: Exception) {
                        // the dialog may not have been created yet
                    }

                    vmWorkspace.printerIndication(true)

                    Log.e("BluetoothClasic", "=========BL:ACTION_ACL_CONNECTED address=" + device?.address)

                    // Tells the printer service that the classic Bluetooth printer is connected.
                    printerService?.isBtPrinterConnected = true

                    // Only the first printer ACL connection after start clears this flag. Later
                    // connections leave it false.
                    if (initStart) {
                        initStart = false

                        Log.e("BluetoothClasic", "=========initStart")
                    }

                }

                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    Log.e("BluetoothClasic", "=========BL:ACTION_BOND_STATE_CHANGED")
                    Log.e("Bluetoothbond", "=========BL:ACTION_BOND_STATE_CHANGED")

                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

                    device?.run {

                        // Reading bondState needs BLUETOOTH_CONNECT, so without it the whole
                        // broadcast is ignored.
                        if (ActivityCompat.checkSelfPermission(
                                context, Manifest.permission.BLUETOOTH_CONNECT
                            ) != PackageManager.PERMISSION_GRANTED) {
                            return
                        }
                        // Bonding and bonded are passed to the printer service. Bonded also clears
                        // the list check flag, and both the bonded and the none cases hide the
                        // keyboard.
                        when (bondState) {
                            BluetoothDevice.BOND_NONE -> {
                                Log.e("bluetoothbond", "==----BL:BOND_NONE------->")
                                hideKeyboard()
                            }
                            BluetoothDevice.BOND_BONDING -> {
                                printerService?.bondIsBonding()
                                Log.e("bluetoothbond", "==----BL:BOND_BONDING---->")
                            }
                            BluetoothDevice.BOND_BONDED -> {
                                printerService?.bondIsBonded()
                                Log.e("bluetoothbond", "==----BL:BOND_BONDED----->")

                                vmBle.isBltCheckedInList = false

                                hideKeyboard()
                            }
                            else -> {
                                Log.e("bluetooth", "......case else of BOND............")
                            }
                        }

                    }

                }

            }
        }
    }

    /**
     * Asks for the storage read permission if it is not granted yet
     */
    private fun requestPermissionStorage() {
        Log.d("MainActivity", "onRequestStoragePermission() called")
        // The request uses code 700, which has no branch in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            Log.e("MainActivity", "Storage permission not granted. count=0")
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 700)
        } else {
            Log.d("MainActivity", "---------- STORAGE PERMISSION IS already GRANTED ----------")
        }
    }

    /**
     * Requests all missing permissions in a single call
     *
     * @return true if all permissions are already granted
     */
    private fun requestAllPermissions(): Boolean {
        Log.v("MainActivity", "request all permissions")
        var allPermitted = true

        val permissions = arrayOf<String>(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE)
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist from Android 12 (S) on, so they are requested
        // only there. On older versions the list has just the six base permissions.
        val bluetoothPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf<String>(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN)
        else {
            arrayOf<String>()
        }
        val allPermissions = permissions + bluetoothPermissions

        val permissionRequests = ArrayList<String>()

        // Only the missing permissions are collected, and they are asked for in one request. For
        // example, if only CAMERA is missing, the request holds just CAMERA and the method returns
        // false.
        for (permission in allPermissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionRequests.add(permission)
                allPermitted = false
            }
        }

        if (!permissionRequests.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionRequests.toTypedArray(), RC_ALL_PERMISSIONS)
        }
        return allPermitted
    }

    private fun isStatePhonePermissionGranted(): Boolean {
        // Returns true when READ_PHONE_STATE is granted. Otherwise it starts a request answered
        // under RC_PHONE_STATE and returns false right away, before the user decides.
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            return true
        }

        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), RC_PHONE_STATE)
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.e("wifiS","permission3 " + requestCode)
        when(requestCode) {
            RC_PHONE_STATE -> {
                // An empty result array, as when the request is cancelled, is handled as a denial
                // and shows the toast.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    toast(getString(R.string.abc))
                }
            }
        }

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // The immersive flags are set again each time the window gains focus, because the system
        // bars can come back, for example after a dialog.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * SYSTEM Auto-hide navigation elements
     */
    private fun hideSystemUI() {
        // IMMERSIVE together with FULLSCREEN and HIDE_NAVIGATION hides both bars. The LAYOUT flags
        // keep the content laid out as if the bars were hidden, so it does not jump when they
        // show.
        val uiOptions = (View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        window.decorView.systemUiVisibility = uiOptions

    }

    private fun initService() {
        // From Android O on, starting a service from the app requires startForegroundService, and
        // the service must then promote itself to the foreground. The bind that follows delivers
        // the instance to serviceConnection.
        val serviceIntent = Intent(applicationContext, SocketServer::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
        try {
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun initPrinterService() {
        // The intent is kept in intentPS so that onDestroy can stop the same service.
        intentPS = Intent(applicationContext, PrinterService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("Bluetooth", "init ===startForegroundService=== Printer")
            startForegroundService(intentPS)
        } else {
            Log.e("Bluetooth", "init ===startService=== Printer")
            startService(intentPS)
        }
        try {
            Log.e("Bluetooth", "init ===bindService=== Printer")
            bindService(intentPS, printerServerConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initBleService() {
        // The intent is kept in intentBLE so that onDestroy can stop the same service.
        intentBLE = Intent(applicationContext, BleService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("message", "init ===startForegroundServiceBLE===")
            startForegroundService(intentBLE)
        } else {
            Log.e("message", "init ===startServiceBLE===")
            startService(intentBLE)
        }
        try {
            Log.e("message", "init ===bindServiceBLE===")
            bindService(intentBLE, bleServiceConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun tryConnectAndStartWork(needConnectPrinter: Boolean) {
        Log.d(TAG, "tryConnectAndStartWork")
        // The overlay stays up until the scales or printer flow hides it, for example through the
        // scales connected broadcast or actionCallback.hideProgress.
        showOverlayAndProgress()

        vmBle.checkDevicesConnectionAndRunWork(needConnectPrinter)

    }

    fun connectToPrinter() {
        // Returns silently while the printer service is unbound, and leaves the overlay as it is.
        val curPrinter = printerService ?: return

        // When no printer is saved in preferences, the indicator goes off and progress is hidden.
        // The saved address is then dereferenced with !!, on the assumption that a saved pairing
        // always has an address.
        if (!vmBle.isPrinterPairedForPrefs()) {
            vmWorkspace.printerIndication(false)
            Log.e("MainActivity", "NO PRINTER")
            hideOverlayAndProgress()
            return
        }

        val pairedDevice = curPrinter.getBondedBtDevice(vmBle.getSettingsPrintDataDevice()!!)
        when {
            // A printer saved in preferences but no longer bonded shows the connect message.
            // Otherwise vmBle connects to the bonded device.
            pairedDevice == null -> {
                Log.e("MainActivity", "NO PRINTER")
                vmWorkspace.printerIndication(false)

                createMessageDialog(
                    this,
                    getString(R.string.attention),
                    getString(R.string.conn_message)
                )
                    .setNegativeButton(R.string.to_settings_str) { dialog, _ ->
                        if (!popupKeyboard.isAdded) {
                            if (!popupKeyboard.isVisible) {
                                popupKeyboard.showForType(PopupKeyboard.Type.LOGIN)
                            }
                        }
                        dialog.dismiss()
                    }
                    .create()
                    .show()
            }
            else -> {
                vmBle.connectPrinterBluetooth(pairedDevice)
            }
        }

    }

    private fun toast(msg: String) {
        // Uses the application context, so the toast does not keep a reference to this activity.
        Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
    }

    fun getStopScanBleByTimeout() : Boolean {
        return stopScanBleByTimeout
    }

    fun setStopScanBleByTimeout(stop: Boolean) {
        stopScanBleByTimeout = stop
    }

    fun updateRunReceive(run: Boolean) {
        // Controls whether vmBle accepts incoming weight data.
        vmBle.runWeightReceive = run
    }


    // Returns true only when a printer address is saved and the printer service finds no bonded
    // device for it; the saved data is removed and the search frame is shown. With no saved
    // address it shows the search frame and returns false, and with no printer service it returns
    // false.
    private fun removePrinterDataIfNoMorePair() : Boolean {
        printerService?.let {
            val printerAddressFromPrefs = vmBle.getSettingsPrintDataDevice()
            if (printerAddressFromPrefs == null) {

                vmBle.showWhetherSearchBluetoothFrame()

            }
            else {
                val wasBroken = it.getBondedBtDevice(printerAddressFromPrefs) == null
            if (wasBroken) {
                // ON PREFERENCES REMOVE
                    Log.e(vmBle.TAG,":::::::::::::::::: ------------ REMOVE data of Broken pair BLT =======================::::::::::::::::::::::")
                vmBle.forgetPrinterBluetoothData()

                    vmBle.showWhetherSearchBluetoothFrame()

                return true
            }

            }
        }
        return false
    }
}
