/*
 * Settings screen for choosing, showing and forgetting a Bluetooth serial printer and a BLE scale.
 * Its LiveData observers map events from BleSettingViewModel onto two small state machines,
 * StateScales and StatePrinter. Each state toggles the same set of widgets: progress bar, search
 * button, result list, info frame and delete icon. User actions go either to the view model
 * (connect, scan, forget) or straight to BluetoothAdapter (classic discovery, radio on/off). The
 * host activity must implement Callbacks before attach. On activity creation the view models are
 * obtained, observers are registered, and then initView wires the widgets.
 */
package com.prinetec.mercuryscales.view.setting.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prinetec.mercuryscales.App
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.applyStyle
import com.prinetec.mercuryscales.utils.gone
import com.prinetec.mercuryscales.utils.invisible
import com.prinetec.mercuryscales.utils.obtainViewModel
import com.prinetec.mercuryscales.view.base.BaseFragment
import com.prinetec.mercuryscales.view.setting.SettingsViewModel

/**
 * Shared by both device types. Printer search is classic Bluetooth discovery run from here; scale
 * search is a BLE scan run by the view model.
 */
class BleSettingFragment : BaseFragment() {

    /**
     * Host activity cast in onAttach; it stays null until then, so every call goes through ?.
     */
    private var callbacks: Callbacks? = null
    /**
     * Set in initView only when the device has a default adapter. If it stays null,
     * switchBluetoothSearch and stopBluetoothSearchIfStarted return false without doing anything.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Created in initView and filled from discovery Intents; a row click connects that printer.
     */
    private var listAdapterPrinter: LeDeviceListAdapter? = null
    /**
     * Created in initView and filled from BLE scan results; a row click connects by address.
     */
    private var listAdapterScales: LeDeviceListAdapter? = null

    private lateinit var vmSettings: SettingsViewModel
    private lateinit var vmBle: BleSettingViewModel
    /**
     * Current scale layout, written on every state() call. While it is SCALES_BLOCKED, the search
     * and delete actions for scales only log.
     */
    var stateScales = StateScales.SCALES_BLOCKED
    /**
     * Current printer layout, written by statePrinterChange. PRINTER_BLOCKED disables the printer
     * search button and the delete icon in the same way.
     */
    var statePrinter = StatePrinter.PRINTER_BLOCKED
    /**
     * Request code sent with the location permission request in accessLocationPermission.
     */
    val REQUEST_CODE_LOC = 1
    var REQ_ENABLE_BT = 10
    val BT_BOUNDED = 21
    val BT_SEARCH = 22


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_ble_setting, container, false)
        view.setOnFocusChangeListener { view, b -> Log.v(TAG, "Root layout focus was changed") }
        return view
    }

    /**
     * If the activity is missing, the elvis return leaves the lateinit view models unset and skips
     * both listenEvents and initView. Observers are registered before initView so they are in
     * place when initView asks the view model to set up saved devices.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        vmBle = appCompatActivity?.obtainViewModel(BleSettingViewModel::class.java) ?: return
        vmSettings =
            appCompatActivity?.obtainViewModel(SettingsViewModel::class.java) ?: return
        listenEvents()
        initView()
    }


    override fun onResume() {
        super.onResume()
        Log.e(TAG, "onResume")
        // Re-syncs the switch with the real radio state on each resume; it is false when there is
        // no adapter. The change listener only calls enable or disable when the adapter disagrees
        // with the switch, so this sync just refreshes the label text.
        view!!.findViewById<Switch>(R.id.switchBltStatus).isChecked =
            bluetoothAdapter?.isEnabled ?: false
    }

    override fun onPause() {
        super.onPause()
        Log.e("zaq", "pause")
        // Cancels a running classic discovery so it does not continue while the screen is not in
        // front.
        stopBluetoothSearchIfStarted()
    }

    private fun listenEvents() {
        // These two events only show or hide the printer socket block; printer state is left
        // unchanged.
        vmBle.havePrinterEvent.observe(viewLifecycleOwner) {
            view!!.findViewById<LinearLayout>(R.id.layoutSocketPrinter).visibility = View.VISIBLE
        }

        vmBle.noPrinterEvent.observe(viewLifecycleOwner) {
            view!!.findViewById<LinearLayout>(R.id.layoutSocketPrinter).visibility = View.GONE
        }

        // A null value means no printer is saved, so the printer state goes to FORGOTTEN. A device
        // goes to MEMORIZED and also cancels any discovery still running. Both branches hide the
        // host's admin progress.
        vmBle.activePrinterBluetoothData.observe(viewLifecycleOwner) {
            Log.d(TAG, "activePrinterBluetoothData :: address=${it?.address}")
            // The update is posted to the info frame, so it runs on that view's queue. If the
            // frame is not found, nothing is updated.
            view!!.findViewById<LinearLayout>(R.id.frameInfoConnectedPrinter)?.post {
                view!!.findViewById<TextView>(R.id.activeNamePrinter).text = it?.name ?: ""
                view!!.findViewById<TextView>(R.id.activeAddressPrinter).text = it?.address ?: ""

                it?.let {
                    statePrinterChange(StatePrinter.PRINTER_MEMORIZED)
                    stopBluetoothSearchIfStarted()
                    callbacks?.onHideProgressAdmin()
                } ?: run {
                    statePrinterChange(StatePrinter.PRINTER_FORGOTTEN)
                    callbacks?.onHideProgressAdmin()
                }
            }

        }

        vmBle.startPrinterBluetoothDiscovery.observe(viewLifecycleOwner) {
            Log.d(TAG, "startBluetoothDiscoveryEvent :: ")
            statePrinterChange(StatePrinter.PRINTER_SEARCH)
        }

        // When discovery ends, the state is chosen by whether a last printer is remembered, not by
        // what was found during the search.
        vmBle.stopPrinterBluetoothDiscovery.observe(viewLifecycleOwner) {
            Log.d(TAG, "stopBluetoothDiscoveryEvent :: ")
            if (vmBle.isNullLastPrinterBluetooth()) {
                statePrinterChange(StatePrinter.PRINTER_FORGOTTEN)
            } else {
                statePrinterChange(StatePrinter.PRINTER_MEMORIZED)
            }
        }

        vmBle.discoveredBluetoothDevice.observe(viewLifecycleOwner) {
            // The event carries the discovery Intent. The device is read from EXTRA_DEVICE, and an
            // Intent without one is ignored. Each row gets the same fixed label.
            val device = it.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            if (device != null) {
                listAdapterPrinter?.add(device, "Serial Port Device")
            }
        }

        vmBle.discoveredBleDevice.observe(viewLifecycleOwner) {
            listAdapterScales?.add(it, "PrinetecWS")
        }

        // Forces FORGOTTEN only when no print device is saved; otherwise the current printer state
        // is kept.
        vmBle.showWhetherSearchBluetoothFrame.observe(viewLifecycleOwner) {
            Log.e(TAG, "::::::::::::::: show Weather Search Blt Frame")
            if (vmBle.isSettingsPrintDataDeviceNull()) {
                statePrinterChange(StatePrinter.PRINTER_FORGOTTEN)
            }
        }

        vmBle.ensureBluetoothStopSearch.observe(viewLifecycleOwner) {
            Log.d(TAG, "::ensureBluetoothStopSearch")
            stopBluetoothSearchIfStarted()
        }

        // Same pattern as the printer: name and address are filled in (empty for null), then
        // MEMORIZED for a device and FORGOTTEN for null.
        vmBle.activeBleScalesData.observe(viewLifecycleOwner) {
            Log.d(TAG, "activeBleScalesData :: address=${it?.address}")
            view!!.findViewById<LinearLayout>(R.id.frameInfoConnectedScales)?.post {
                view!!.findViewById<TextView>(R.id.activeNameScales).text = it?.name ?: ""
                view!!.findViewById<TextView>(R.id.activeAddressScales).text = it?.address ?: ""

                if (it != null) {
                    state(StateScales.SCALES_MEMORIZED)
                } else {
                    state(StateScales.SCALES_FORGOTTEN)
                }
            }
        }


        // true means a scan is running, so SEARCH. false picks STOP_SEARCH when no scale is
        // remembered, else MEMORIZED. Unlike the other observers this one uses view?.post, so it
        // does nothing once the view is gone.
        vmBle.scanInUI.observe(viewLifecycleOwner) {
            Log.d(TAG, ":> Scanning UI $it   view=$view")
            view?.post {
                when (it) {
                    true -> state(StateScales.SCALES_SEARCH)
                    else -> {
                        if (vmBle.isNullLastScales()) {
                            state(StateScales.STOP_SEARCH)
                        } else {
                            state(StateScales.SCALES_MEMORIZED)
                        }
                    }
                }
            }
        }


        // A plain listener object, not LiveData, so it is replaced on each onActivityCreated. A
        // delete event shows the printer result list again and passes the event on to the host.
        vmBle.singleEvents = object : BleSettingViewModel.SingleEvent {
            override fun onDeleteBLTDeviceEvent() {
                Log.e("blue", "onDeleteBLTDevice12")
                view!!.findViewById<RecyclerView>(R.id.listViewSearchPrinter)?.apply {
                    visibility = View.VISIBLE
                }
                callbacks?.onDeleteBLTDevice()
            }
        }

        // true and false each map to one fixed status label; the same mapping is used for the
        // printer below.
        vmBle.showScaleStatusEvent.observe(viewLifecycleOwner) {
            view!!.findViewById<TextView>(R.id.scaleStatusText).text = if (it) "В сети" else "Не в сети"
        }

        vmBle.showPrinterStatusEvent.observe(viewLifecycleOwner) {
            view!!.findViewById<TextView>(R.id.printerStatusText).text = if (it) "В сети" else "Не в сети"
        }
    }


    /**
     * On mobile the frame is always vertical, whatever the argument. Otherwise the orientation is
     * written only when it differs from the one wanted. For example, an argument of true with a
     * horizontal frame switches it to vertical.
     */
    private fun frameSocketsOrientationIsVertical(isVertical: Boolean) {
        if (App.IS_MOBILE) {
            view!!.findViewById<LinearLayout>(R.id.frameLinearSocketsOrientation).orientation = LinearLayout.VERTICAL
        } else if (view!!.findViewById<LinearLayout>(R.id.frameLinearSocketsOrientation).orientation != (if (isVertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL)) {
            view!!.findViewById<LinearLayout>(R.id.frameLinearSocketsOrientation).orientation =
                if (isVertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        }
    }

    /**
     * Runs on every start, so a permission that is still denied is asked for again each time the
     * screen starts.
     */
    override fun onStart() {
        super.onStart()
        handleCameraPermission()
        handleBluetoothPermission()
    }

    private fun handleCameraPermission() {
        val result = ActivityCompat.checkSelfPermission(
            context as Context,
            Manifest.permission.CAMERA
        )
        if (result != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA_REQUEST_CODE)
        }
    }

    private fun handleBluetoothPermission() {
        val result = ActivityCompat.checkSelfPermission(
            context as Context,
            Manifest.permission.BLUETOOTH
        )
        if (result != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH), PERMISSION_BLUETOOTH_REQUEST_CODE)
        }
    }

    /**
     * Stores the new state first, then sets widgets, where gone or invisible with true hides a
     * view and false shows it. SEARCH leaves the search button alone because its click handler has
     * already set the stop text and tag. MEMORIZED hides the button and resets its text and tag,
     * so the next click starts a search. BLOCKED changes only the stored state.
     */
    private fun state(state: StateScales) {
        Log.d(TAG, "S T A T U S CALL scales=$state")
        stateScales = state
        when (state) {
            StateScales.SCALES_SEARCH -> {
                Log.d(TAG, "S T A T U S SEARCH")
                view!!.findViewById<TextView>(R.id.textTitleCurrentDeviceScales).gone(false)
                view!!.findViewById<ProgressBar>(R.id.progressLineScales).invisible(false)
                view!!.findViewById<RecyclerView>(R.id.listViewSearchScales).gone(false)
                view!!.findViewById<LinearLayout>(R.id.frameInfoConnectedScales).gone(true)
                view!!.findViewById<ImageView>(R.id.ivDeleteDeviceScales).gone(true)
            }
            StateScales.SCALES_MEMORIZED -> {
                Log.d(TAG, "S T A T U S MEMORIZED")
                view!!.findViewById<TextView>(R.id.textTitleCurrentDeviceScales).gone(false)
                view!!.findViewById<ProgressBar>(R.id.progressLineScales).invisible(true)
                view!!.findViewById<TextView>(R.id.buttonSearchScales).gone(true)
                view!!.findViewById<TextView>(R.id.buttonSearchScales).setText(R.string.txt_search)
                view!!.findViewById<TextView>(R.id.buttonSearchScales).tag = ""
                view!!.findViewById<RecyclerView>(R.id.listViewSearchScales).gone(true)
                view!!.findViewById<LinearLayout>(R.id.frameInfoConnectedScales).gone(false)
                view!!.findViewById<ImageView>(R.id.ivDeleteDeviceScales).gone(false)
            }
            StateScales.SCALES_FORGOTTEN -> {
                Log.d(TAG, "S T A T U S FORGOTTEN")
                hideProgressAndShowList()
            }
            StateScales.STOP_SEARCH -> {
                Log.d(TAG, "S T A T U S STOP_SEARCH")
                hideProgressAndShowList()
            }
            StateScales.SCALES_BLOCKED -> {
                Log.d(TAG, "S T A T U S BLOCKED")
            }
        }
    }

    /**
     * Shared layout for FORGOTTEN and STOP_SEARCH. The button is reset to the search text with an
     * empty tag, so its next click starts a scan. The result list is shown, and the info frame and
     * delete icon are hidden.
     */
    fun hideProgressAndShowList() {
        view!!.findViewById<TextView>(R.id.textTitleCurrentDeviceScales).gone(false)
        view!!.findViewById<ProgressBar>(R.id.progressLineScales).invisible(true)
        view!!.findViewById<TextView>(R.id.buttonSearchScales).gone(false)
        view!!.findViewById<TextView>(R.id.buttonSearchScales).setText(R.string.txt_search)
        view!!.findViewById<TextView>(R.id.buttonSearchScales).tag = ""
        view!!.findViewById<RecyclerView>(R.id.listViewSearchScales).gone(false)
        view!!.findViewById<LinearLayout>(R.id.frameInfoConnectedScales).gone(true)
        view!!.findViewById<ImageView>(R.id.ivDeleteDeviceScales).gone(true)
    }

    /**
     * Same widget pattern as state(), but the printer button has no tag. Its click toggles on
     * BluetoothAdapter.isDiscovering, so SEARCH only needs to show the stop text. BLOCKED stores
     * the state and touches no views.
     */
    fun statePrinterChange(state: StatePrinter) {
        Log.d(TAG, "S T A T U S CALL printer=$state")
        statePrinter = state
        when (state) {
            StatePrinter.PRINTER_SEARCH -> {
                view!!.findViewById<ProgressBar>(R.id.progressLinePrinter).invisible(false)
                view!!.findViewById<TextView>(R.id.buttonSearchPrinter).gone(false)
                view!!.findViewById<TextView>(R.id.buttonSearchPrinter).setText(R.string.txt_stop)
                view!!.findViewById<RecyclerView>(R.id.listViewSearchPrinter).gone(false)
                view!!.findViewById<LinearLayout>(R.id.frameInfoConnectedPrinter).gone(true)
                view!!.findViewById<ImageView>(R.id.ivDeleteDevicePrinter).gone(true)
            }
            StatePrinter.PRINTER_MEMORIZED -> {
                view!!.findViewById<ProgressBar>(R.id.progressLinePrinter).invisible(true)
                view!!.findViewById<TextView>(R.id.buttonSearchPrinter).gone(true)
                view!!.findViewById<TextView>(R.id.buttonSearchPrinter).setText(R.string.txt_search)
                view!!.findViewById<RecyclerView>(R.id.listViewSearchPrinter).gone(true)
                view!!.findViewById<LinearLayout>(R.id.frameInfoConnectedPrinter).gone(false)
                view!!.findViewById<ImageView>(R.id.ivDeleteDevicePrinter).gone(false)
            }
            StatePrinter.PRINTER_FORGOTTEN -> {
                view!!.findViewById<ProgressBar>(R.id.progressLinePrinter).invisible(true)
                view!!.findViewById<TextView>(R.id.buttonSearchPrinter).gone(false)
                view!!.findViewById<TextView>(R.id.buttonSearchPrinter).setText(R.string.txt_search)
                view!!.findViewById<RecyclerView>(R.id.listViewSearchPrinter).gone(false)
                view!!.findViewById<LinearLayout>(R.id.frameInfoConnectedPrinter).gone(true)
                view!!.findViewById<ImageView>(R.id.ivDeleteDevicePrinter).gone(true)
            }
            StatePrinter.PRINTER_BLOCKED -> {
            }
        }
    }

    /**
     * Copies the bonded devices. When none are bonded and isBltCheckedInList is false, the saved
     * printer is forgotten and an empty list is returned.
     */
    private fun getBoundedBtDevices(): ArrayList<BluetoothDevice> {
        val pairedDevices = bluetoothAdapter?.bondedDevices
        val btList = ArrayList<BluetoothDevice>()
        if (pairedDevices!!.size > 0) {
            for (device in pairedDevices) {
                btList.add(device)
            }
        } else {
            if (vmBle.isBltCheckedInList) {
                Log.e("bluetooth", "fun getBoundedBtDevices() --> > > ПРОПУСКАЕМ removeSaveDevice")
            } else {
                Log.e("bluetooth", "fun getBoundedBtDevices() --> > > removeSaveDevice")
                vmBle.forgetPrinterBluetoothData()
            }
        }


        return btList
    }

    /**
     * Order matters. Lists and adapters are wired before the adapter check, so they exist even
     * without Bluetooth. If there is no default adapter, the early return skips every click
     * listener below, the orientation setup and the printer checkbox value.
     */
    private fun initView() {
        Log.d(TAG, "initView")
        view!!.findViewById<TextView>(R.id.deviceImei).text = getDeviceImei()

        vmBle.initUISavedDevices()

        listAdapterPrinter =
            LeDeviceListAdapter() { device -> // возвращается выбранное устррйство
                statePrinterChange(StatePrinter.PRINTER_MEMORIZED)
                vmBle.connectPrinterBluetooth(device)
            }

        listAdapterScales =
            LeDeviceListAdapter() { device ->
                vmBle.connectScalesBLE(device.address)
            }

        view!!.findViewById<RecyclerView>(R.id.listViewSearchPrinter).layoutManager =
            LinearLayoutManager(this.context)
        view!!.findViewById<RecyclerView>(R.id.listViewSearchScales).layoutManager =
            LinearLayoutManager(this.context)
        view!!.findViewById<RecyclerView>(R.id.listViewSearchPrinter).adapter = listAdapterPrinter
        view!!.findViewById<RecyclerView>(R.id.listViewSearchScales).adapter = listAdapterScales

        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // The button's tag tracks the scan. "search" means a scan is running, so a click stops it
        // and resets the tag. Any other tag starts a scan if the state is not BLOCKED. The result
        // list is cleared only when switchScanLeDevice returns true.
        view!!.findViewById<TextView>(R.id.buttonSearchScales).setOnClickListener {
            if (it.tag == "search") {
                view!!.findViewById<TextView>(R.id.buttonSearchScales).tag = ""
                view!!.findViewById<TextView>(R.id.buttonSearchScales).setText(R.string.txt_search)
                vmBle.stopScanLeDevice(true, true)
            } else {
                view!!.findViewById<TextView>(R.id.buttonSearchScales).tag = "search"
                view!!.findViewById<TextView>(R.id.buttonSearchScales).setText(R.string.txt_stop)
                Log.e(TAG, "buttonSearchScales :: $stateScales")
                if (stateScales != StateScales.SCALES_BLOCKED) {
                    state(StateScales.SCALES_SEARCH)
                    if (vmBle.switchScanLeDevice()) {
                        listAdapterScales?.clear()
                    }
                }
            }
        }

        // The list is cleared only when a new discovery was actually started. A click during
        // discovery just cancels it, and the layout is then updated by the stop-discovery event.
        view!!.findViewById<TextView>(R.id.buttonSearchPrinter).setOnClickListener {
            Log.e(TAG, "buttonSearchPrinter :: $statePrinter")
            if (statePrinter != StatePrinter.PRINTER_BLOCKED) {
                val isNewBluetoothSearch = switchBluetoothSearch()
                if (isNewBluetoothSearch) listAdapterPrinter?.clear()
            }
        }

        // The radio is toggled only when its state differs from the switch, and the label follows
        // the switch. The apply block does nothing when there is no adapter.
        view!!.findViewById<Switch>(R.id.switchBltStatus).setOnCheckedChangeListener { compoundButton, isChecked ->

            Log.d(TAG, "enableBt " + isChecked)
            bluetoothAdapter?.apply {
                if (isChecked) {
                    if (!bluetoothAdapter!!.isEnabled) {
                        bluetoothAdapter!!.enable()
                    }
                    view!!.findViewById<Switch>(R.id.switchBltStatus).text =
                        requireContext().resources.getString(R.string.enabled_blt)
                } else {
                    if (bluetoothAdapter!!.isEnabled) {
                        bluetoothAdapter!!.disable()
                    }
                    view!!.findViewById<Switch>(R.id.switchBltStatus).text =
                        requireContext().resources.getString(R.string.disabled_blt)
                }
            }
        }

        // This listener is registered before the saved value is applied at the end of initView.
        // That programmatic set therefore calls printerExist whenever the saved value differs from
        // the checkbox's current state.
        view!!.findViewById<CheckBox>(R.id.printerExits).setOnCheckedChangeListener { buttonView, isChecked ->
            vmBle.printerExist(isChecked)
        }

        // Asks for confirmation. On yes, the scale is disconnected and forgotten and the scale
        // list is emptied. The buttons are styled only after show(), because AlertDialog creates
        // them then and getButton returns null before that.
        view!!.findViewById<ImageView>(R.id.ivDeleteDeviceScales).setOnClickListener {
            if (stateScales == StateScales.SCALES_BLOCKED) {
                Log.e(TAG, "then scale blocked = $stateScales")
            } else {
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle("Удалить весы")
                builder.setMessage("Вы действительно хотите удалить весы?")
                builder.setPositiveButton(android.R.string.yes) { dialog, which ->
                    Log.e(TAG, "deleteDeviceScales")
                    vmBle.disconnectScalesBleAndForget()
                    listAdapterScales?.clear()
                    view!!.findViewById<RecyclerView>(R.id.listViewSearchScales).adapter?.apply {
                        notifyDataSetChanged()
                    }
                }

                builder.setNegativeButton(android.R.string.no) { dialog, which ->
                    dialog.dismiss()
                }
                val dialog = builder.create()
                dialog.show()

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let {
                    it.applyStyle(requireContext())
                }

                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let {
                    it.applyStyle(requireContext())
                }
            }
        }

        // Yes only tells the view model to forget the printer. Any layout change has to come back
        // through the printer observers.
        view!!.findViewById<ImageView>(R.id.ivDeleteDevicePrinter).setOnClickListener {
            if (statePrinter == StatePrinter.PRINTER_BLOCKED) {
                Log.e(TAG, statePrinter.toString())
            } else {
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle("Удалить принтер")
                builder.setMessage("Вы действительно хотите удалить принтер?")
                builder.setPositiveButton(android.R.string.yes) { dialog, which ->
                    Log.d(TAG, "deleteDevicePrinter")
                    vmBle.forgetPrinterBluetoothData()
                }
                builder.setNegativeButton(android.R.string.no) { dialog, which ->
                    dialog.dismiss()
                }
                val dialog = builder.create()
                dialog.show()

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let {
                    it.applyStyle(requireContext())
                }

                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let {
                    it.applyStyle(requireContext())
                }
            }
        }

        frameSocketsOrientationIsVertical(vmSettings.isDoneInitApp())

        view!!.findViewById<CheckBox>(R.id.printerExits).isChecked = vmBle.getPrinterStatus()
    }


    /**
     * Collects whichever location permissions are missing and requests them all in one call. For
     * example, if coarse is granted and fine is not, only FINE is requested and the method returns
     * false. A false result means the caller skips starting discovery on this click, so the user
     * has to press search again after granting.
     */
    private fun accessLocationPermission(): Boolean {
        val accessCoarseLocation =
            requireContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        val accessFineLocation =
            requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)

        var listRequestPermission: MutableList<String> = ArrayList()

        if (accessCoarseLocation != PackageManager.PERMISSION_GRANTED) {
            listRequestPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (accessFineLocation != PackageManager.PERMISSION_GRANTED) {
            listRequestPermission.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (listRequestPermission.isNotEmpty()) {// Если список не пустой
            val strRequestPermission = listRequestPermission.toTypedArray()
            requestPermissions(
                strRequestPermission,
                REQUEST_CODE_LOC
            )// Запрашиваем недостоющий пермишен
            return false
        }
        return true
    }

    /**
     * The host must implement Callbacks. Otherwise the ClassCastException is rethrown with a
     * message naming the interface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.callbacks = try {
            context as Callbacks
        } catch (e: ClassCastException) {
            throw ClassCastException(
                context.toString() + " must implements " + Callbacks::class.java.name
            )
        }
    }

    /**
     * Returns true only when a new discovery was started. It returns false when there is no
     * adapter, when a running discovery was cancelled, or when location permission had to be
     * requested. The boolean from startDiscovery itself is not checked.
     */
    private fun switchBluetoothSearch(): Boolean {
        val bluetoothAdapter = bluetoothAdapter ?: return false
        if (bluetoothAdapter.isDiscovering) {
            bluetoothAdapter.cancelDiscovery()
            return false
        } else {
            if (accessLocationPermission()) {
                bluetoothAdapter.startDiscovery()
                return true
            }
        }

        return false
    }

    /**
     * Returns true only if it cancelled a discovery that was running; the callers in this class
     * ignore the result.
     */
    private fun stopBluetoothSearchIfStarted(): Boolean {

        val bluetoothAdapter = bluetoothAdapter ?: return false
        if (bluetoothAdapter.isDiscovering) {
            bluetoothAdapter.cancelDiscovery()
            return true
        }
        return false
    }


    /**
     * Always returns "-", which initView writes into the deviceImei text.
     */
    fun getDeviceImei(): String {
        return "-"
    }

    /**
     * SCALES_BLOCKED is the starting value. FORGOTTEN and STOP_SEARCH lead to the same layout.
     */
    enum class StateScales {
        SCALES_BLOCKED, SCALES_SEARCH, SCALES_MEMORIZED, SCALES_FORGOTTEN, STOP_SEARCH
    }

    enum class StatePrinter {
        PRINTER_BLOCKED, PRINTER_SEARCH, PRINTER_MEMORIZED, PRINTER_FORGOTTEN
    }

    /**
     * Implemented by the host activity and checked in onAttach. Here the fragment calls
     * onHideProgressAdmin on printer data changes and onDeleteBLTDevice on the delete event.
     */
    interface Callbacks {
        fun onDeleteBLTDevice()
        fun onCheckDeviceConnectBLT(device: BluetoothDevice)
        fun onHideProgressAdmin()
        fun onShowProgressAdmin()
    }

    companion object {

        private const val ERROR_TIMEOUT = 3500L
        private const val PERMISSION_CAMERA_REQUEST_CODE = 100
        private const val PERMISSION_BLUETOOTH_REQUEST_CODE = 200

        const val TAG = "BleSettingFragment"

        /**
         * Plain constructor with no arguments; nothing is put into a Bundle.
         */
        fun newInstance(): BleSettingFragment {
            return BleSettingFragment()
        }
    }
}
