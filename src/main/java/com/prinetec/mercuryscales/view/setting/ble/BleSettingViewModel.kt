/*
 * Holds the Bluetooth settings state for a scales device reached over BLE and a receipt printer
 * reached over classic Bluetooth or BLE. It saves the chosen devices in Settings and exposes them
 * to the UI through LiveData. The view model does not talk to the radios itself: connect,
 * disconnect and scan requests go out through the callback interfaces the host assigns, and the
 * host reports results back by calling the remember, forget and discovered methods. Printing runs
 * in two steps: startPrint arms printStart when runWeightReceive is set, and a later printReceipt
 * compiles the receipt bytes and publishes them on sendBLTDeviceEvent for the host to send.
 */
package com.prinetec.mercuryscales.view.setting.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.model.bluetooth.BluetoothData
import com.prinetec.mercuryscales.model.receipt.ProductReceipt
import com.prinetec.mercuryscales.utils.ObservableInteger
import com.prinetec.mercuryscales.utils.SingleLiveEvent
import com.prinetec.mercuryscales.view.base.BaseViewModel
import com.prinetec.mercuryscales.view.setting.checkeditor.PrinterMerkuri119F
import kotlin.experimental.and

/**
 * Settings is the store for saved devices and the printer-exists flag; the query methods below
 * read it on each call rather than reading the LiveData copies.
 */
class BleSettingViewModel(private val settings: Settings) : BaseViewModel() {

    companion object {
        const val TAG = "vmBLE:>"
    }

    var events: Events? = null
    var singleEvents: SingleEvent? = null
    /**
     * Holds the last code passed to setFlagResultMessage; printReceipt sets it to 5 when it
     * refuses a zero weight.
     */
    var typeResultMessage = ObservableInteger()


    /**
     * These callbacks are assigned by the host that owns the radio connections; every outgoing
     * request uses a safe call, so a request made while a callback is null does nothing.
     */
    var bleComCallback: BleComCallback? = null
    var bleConnCallback: BleConnCallback? = null

    var actionCallback: ActionCallback? = null
    /*****************************************************************************************************************
    *                                                                                                                *
    *                                               C H E C K    E N G I N E S                                     *
    *                                                                                                                *
    *****************************************************************************************************************/

    var printerBytes: ByteArray = byteArrayOf()
    
    /**
     * Must be true for startPrint to arm printStart; nothing in this class sets it.
     */
    var runWeightReceive: Boolean = false

    /**
     * Set by updateProductItem; printReceipt takes its own product argument and does not read this
     * field.
     */
    var productItem: Goods? = null

    /*****************************************************************************************************************
     *                                                                                                                *
     *                                     V A R I A B L E S    F O R    B L U E T O O T H                            *
     *                                                                                                                *
     *****************************************************************************************************************/

    var bluetoothConnCallback: BluetoothConnCallback? = null

    /**
     * Armed by startPrint and cleared by printReceipt on both the zero-weight path and the compile
     * path, so one startPrint yields at most one compiled receipt.
     */
    var printStart: Boolean = false
    private var isFoundDefaultPrinter = false
    var isBltCheckedInList = false
    /**
     * Only this class changes the connection flags: the remember methods set them, and the
     * disconnect and forget methods clear them.
     */
    var isPrinterConnected = false
        private set
    private var isFoundDefaultScales = false
    var isScalesConnected = false
        private set

    /**
     * Assigned from outside; onCleared interrupts the thread and closes the socket when the view
     * model is destroyed.
     */
    var btStreamReader: Thread? = null
    var bluetoothSocket: BluetoothSocket? = null
    var currentPrinter: BluetoothDevice? = null
    var searchByName = true

    val onScalesConnected: MutableLiveData<Boolean> = MutableLiveData(false)

    /**
     * Observable copies of the saved devices. initUISavedDevices fills them from Settings, and the
     * remember and forget methods update them alongside Settings.
     */
    private val _activeBleScalesData = MutableLiveData<BluetoothData?>()
    private val _activePrinterBluetoothData = MutableLiveData<BluetoothData?>()

    private val _startPrinterBluetoothDiscovery = SingleLiveEvent<Unit>()
    private val _stopPrinterBluetoothDiscovery = SingleLiveEvent<Unit>()
    private val _discoveredBluetoothDevice = MutableLiveData<Intent>()

    private val _discoveredBleDevice = MutableLiveData<BluetoothDevice>()

    private val _showWhetherSearchBluetoothFrame = SingleLiveEvent<Unit>()
    private val _ensureBluetoothStopSearch = SingleLiveEvent<Unit>()
    private val _showProgressDialogEvent = SingleLiveEvent<Unit>()
    private val _showWeightZeroEvent = SingleLiveEvent<Unit>()
    private val _showNoConnectedBTDeviceEvent = SingleLiveEvent<Unit>()

    private val _sendBLTDeviceEvent = MutableLiveData<ByteArray>()

    private val _showScaleStatusEvent = SingleLiveEvent<Boolean>()
    private val _showPrinterStatusEvent = SingleLiveEvent<Boolean>()
    
    /**
     * Tracks whether the UI shows a scan as running; it starts with no value, which
     * switchScanLeDevice treats the same as false.
     */
    private val _scanInUI = MutableLiveData<Boolean>()
    
    /**
     * These are plain MutableLiveData fed with postValue, so they can be triggered from a
     * background thread, and a newly attached observer still receives the last posted value.
     */
    private val _havePrinterEvent = MutableLiveData<Unit>()
    private val _noPrinterEvent = MutableLiveData<Unit>()

    val havePrinterEvent: LiveData<Unit>
        get() = _havePrinterEvent

    val noPrinterEvent: LiveData<Unit>
        get() = _noPrinterEvent

    val activeBleScalesData: LiveData<BluetoothData?>
        get() = _activeBleScalesData

    val activePrinterBluetoothData: LiveData<BluetoothData?>
        get() = _activePrinterBluetoothData

    val startPrinterBluetoothDiscovery: LiveData<Unit>
        get() = _startPrinterBluetoothDiscovery

    val stopPrinterBluetoothDiscovery: LiveData<Unit>
        get() = _stopPrinterBluetoothDiscovery

    val discoveredBluetoothDevice: LiveData<Intent>
        get() = _discoveredBluetoothDevice

    val discoveredBleDevice: LiveData<BluetoothDevice>
        get() = _discoveredBleDevice

    val showWhetherSearchBluetoothFrame: LiveData<Unit>
        get() = _showWhetherSearchBluetoothFrame

    fun showWhetherSearchBluetoothFrame() {
        _showWhetherSearchBluetoothFrame.call()
    }

    val ensureBluetoothStopSearch: LiveData<Unit>
        get() = _ensureBluetoothStopSearch

    fun ensureBluetoothStopSearch() {
        _ensureBluetoothStopSearch.call()
    }

    val showProgressDialogEvent: LiveData<Unit>
        get() = _showProgressDialogEvent

    val showWeightZeroEvent: LiveData<Unit>
        get() = _showWeightZeroEvent

    val showNoConnectedBTDeviceEvent: LiveData<Unit>
        get() = _showNoConnectedBTDeviceEvent

    val sendBLTDeviceEvent: LiveData<ByteArray>
        get() = _sendBLTDeviceEvent

    val showScaleStatusEvent: LiveData<Boolean>
        get() = _showScaleStatusEvent

    val showPrinterStatusEvent: LiveData<Boolean>
        get() = _showPrinterStatusEvent

    /**
     * Any running scan, both the UI flag and the BLE scan, is stopped before the connect request
     * goes to the callback. The ordinal tells the callback which role the device plays:
     * connectScalesBLE passes 0 and connectPrinterBLE passes 1.
     */
    private fun connectLeDevice(address: String, ordinal: Int) {
        stopScanLeDevice(true, true)
        bleConnCallback?.onConnect(address, ordinal)
    }

    private fun disconnectLeDevice(address: String) {
        bleConnCallback?.onDisconnect(address)
    }

    /**
     * Toggles scanning and returns the new state. When _scanInUI is false or unset it starts a
     * scan and returns true; otherwise it stops both the UI flag and the BLE scan and returns
     * false.
     */
    fun switchScanLeDevice(): Boolean {
        if (_scanInUI.value != true) {
            println(":> scan switch on TRUE")
            startScanLeDevice()
            return true
        }
        println(":> scan switch on FALSE")
        stopScanLeDevice(true, true)
        return false
    }

    private fun startScanLeDevice() {
        _scanInUI.value = true
        bleConnCallback?.onScan(true)
    }

    /**
     * The two flags let callers clear the UI indicator and the BLE scan independently, for example
     * stopping only the radio scan while the UI state stays as it is.
     */
    fun stopScanLeDevice(forUi: Boolean, forBle: Boolean) {
        if (forUi) {
            _scanInUI.value = false
        }
        if (forBle) {
            bleConnCallback?.onScan(false)
        }
    }

    val scanInUI: LiveData<Boolean>
        get() = _scanInUI

    /**
     * With saved scales this only requests a BLE connection to the saved address;
     * isScalesConnected is logged but not checked. Without saved scales, message chooses between
     * asking the user to connect scales and simply hiding the progress indicator.
     */
    fun checkDevicesConnectionAndRunWork(message: Boolean) {
        Log.d("BLT", "checkDevicesConnect :: isScalesConnected=$isScalesConnected")
        settings.scalesBleData?.let { scalesBleData ->
            Log.d("BLT", "Known Scales :: $scalesBleData")
            connectScalesBLE(scalesBleData.address)
        } ?: run {
            Log.e("BLT", "No known Scales")
            if (message) {
                actionCallback?.onScalesNeedConnect()
            } else {
                actionCallback?.hideProgress()
            }
        }
    }

    /**
     * Publishes the saved printer and scales so the UI shows them; either may be null when nothing
     * was saved.
     */
    fun initUISavedDevices() {
        Log.d(TAG, "init UI SavedBluetoothDataDevice")
        _activePrinterBluetoothData.value = settings.printDataDevice
        _activeBleScalesData.value = settings.scalesBleData
    }

    /**
     * Persists whether a printer is present and posts the matching event; getPrinterStatus
     * re-posts the same event from the saved flag without changing it.
     */
    fun printerExist(b: Boolean) {
        settings.prefPrinterExistsFlag = b
        if (b) {
            _havePrinterEvent.postValue(Unit)
        } else {
            _noPrinterEvent.postValue(Unit)
        }
    }

    fun getPrinterStatus(): Boolean {
        if (settings.prefPrinterExistsFlag) {
            _havePrinterEvent.postValue(Unit)
        } else {
            _noPrinterEvent.postValue(Unit)
        }
        return settings.prefPrinterExistsFlag
    }

    fun rememberConnectedScalesData(name: String, address: String) {
        // The scales are connected either way; if the same scales are already saved, their data
        // is not written again.
        isScalesConnected = true
        if (settings.scalesBleData?.address == address) {
            _showScaleStatusEvent.value = true
            return
        }
        val data = BluetoothData(name, address)
        settings.scalesBleData = data
        _showScaleStatusEvent.value = true
        // The observable copy changes only when different scales are saved, so reconnecting the
        // same address leaves observers of activeBleScalesData untouched.
        _activeBleScalesData.value = data
    }

    fun scaleStatusConnect() {
        _showScaleStatusEvent.value = true
    }

    fun printerStatus(connect: Boolean) {
        _showPrinterStatusEvent.value = connect
    }

    /**
     * This writes printerBleData, the same stored printer as printDataDevice used by the
     * Bluetooth printer methods.
     */
    fun rememberConnectedPrinterData(name: String, address: String) {
        isPrinterConnected = true
        val data = BluetoothData(name, address)
        settings.printerBleData = data
    }

    /**
     * A null device clears the saved printer. A device without a name is stored under a fixed
     * placeholder name, so the saved BluetoothData gets a name in either case.
     */
    fun rememberPrinterBluetoothData(device: BluetoothDevice?) {
        Log.d(TAG, "saveBluetoothDataInSettings device address=${device?.address} name=${device?.name}")
        var data: BluetoothData? = null
        if (device != null) {
            Log.d(TAG, "saveBluetoothDataInSettings ->> device is NOT NULL")
            val name = if (device.name != null) device.name else "Serial Port Device-null"
            data = BluetoothData(name, device.address)
        }
        settings.printDataDevice = data
        _activePrinterBluetoothData.value = data
    }

    fun isLastConnectedPrinterBluetooth(address: String): Boolean {
        return settings.printDataDevice?.address == address
    }

    fun isLastConnectedScalesBle(address: String): Boolean {
        return settings.scalesBleData?.address == address
    }

    fun getLastConnectedScalesBle(): BluetoothData? {
        return settings.scalesBleData
    }

    /**
     * Unlike forgetDisconnectedScalesData, this keeps the saved scales, so
     * checkDevicesConnectionAndRunWork can still find and reconnect them later.
     */
    fun actionScalesDisconnected() {
        isScalesConnected = false
        _showScaleStatusEvent.value = false
    }

    fun forgetDisconnectedScalesData() {
        settings.scalesBleData = null
        if (_activeBleScalesData.value != null) {
            _activeBleScalesData.value = null
        }
        isScalesConnected = false
        _showScaleStatusEvent.value = false
    }

    fun forgetDisconnectedPrinterData() {
        settings.printerBleData = null
        isPrinterConnected = false
    }

    /**
     * Clears the classic Bluetooth printer record, its observable copy and currentPrinter, so a
     * later removeBond call finds no device and does nothing.
     */
    fun forgetPrinterBluetoothData() {
        Log.d(TAG, "clearDataPrinterBluetooth")
        settings.printDataDevice = null
        _activePrinterBluetoothData.value = null
        currentPrinter = null
        singleEvents?.onDeleteBLTDeviceEvent()
    }

    fun connectScalesBLE(address: String) {
        connectLeDevice(address, 0)
    }

    fun connectPrinterBLE(address: String) {
        connectLeDevice(address, 1)
    }

    /**
     * The printer is saved before the connect request is made, so the saved record does not depend
     * on whether the connection succeeds.
     */
    fun connectPrinterBluetooth(device: BluetoothDevice) {
        rememberPrinterBluetoothData(device)
        bluetoothConnCallback?.onConnect(device)
    }

    /**
     * The BLE disconnect request is sent first, then the saved scales are cleared and the status
     * is reported as disconnected.
     */
    fun disconnectScalesBleAndForget() {
        disconnectLeDevice("")
        forgetDisconnectedScalesData()
    }

    fun startUIBluetoothDiscovery() {
        _startPrinterBluetoothDiscovery.call()
    }

    fun stopUIBluetoothDiscovery() {
        _stopPrinterBluetoothDiscovery.call()
    }

    fun discoveredBluetoothDevice(intent: Intent) {
        _discoveredBluetoothDevice.value = intent
    }

    fun discoveredBleDevice(device: BluetoothDevice) {
        _discoveredBleDevice.value = device
    }

    fun isNullLastScales(): Boolean {
        return settings.scalesBleData == null
    }

    fun isNullLastPrinterBluetooth(): Boolean {
        return settings.printDataDevice == null
    }

    /**
     * Stores the code first. For codes 1 to 6, 11 and 12 it then tells the Events listener to
     * enable the enter button; any other code is only stored.
     */
    fun setFlagResultMessage(type: Int) {
        typeResultMessage.set(type)
        when (type) {
            1, 2, 3, 4, 5, 6, 11, 12 -> events?.onBtnEnterMustBeEnabled()
        }
    }

    /**
     * Arms printing only when runWeightReceive is true; otherwise printStart keeps its current
     * value.
     */
    fun startPrint() {
        Log.e("startPrint", "startPrint4 :: runWeightReceive=$runWeightReceive")
        if (runWeightReceive) {
            printStartTRUE()
        } else {
            Log.e("asdfgt", "erroi")
        }
    }

    fun printStartTRUE() {
        printStart = true
    }

    fun printStartFALSE() {
        printStart = false
    }

    fun updateProductItem(item: Goods) {
        productItem = item
    }

    /**
     * The null check uses the local copy; a failing reflective call is logged and does not
     * propagate.
     */
    fun removeBond() {
        Log.e(TAG, "Removing bond")
        val printer = currentPrinter
        if (printer != null) {
            try {
                // removeBond is a hidden API, so it is called via reflection
                printer.javaClass.getMethod("removeBond").invoke(currentPrinter)
            } catch (e: Exception) {
                Log.e(TAG, "Removing bond has been failed. ${e.message}")
            }
        }
    }

    /**
     * The socket is closed only in the branch where the reader thread is still alive.
     */
    override fun onCleared() {
        val reader = btStreamReader
        if (reader != null && reader.isAlive) {
            reader.interrupt()
            bluetoothSocket?.close()
            bluetoothSocket = null
            Log.e("BTStreamReader:", "CLEARRING...")
        }
        super.onCleared()
    }

    fun getSettingsPrintDataDevice(): BluetoothData? {
        return settings.printDataDevice
    }

    fun isSettingsPrintDataDeviceNull(): Boolean {
        return settings.printDataDevice == null
    }

    /**
     * Returns false and fires the no-device event when no classic Bluetooth printer is saved; it
     * checks only the saved record, not a live connection.
     */
    fun checkPrinterConnection(): Boolean {
        Log.e("asdk1234", "checkPrinterConnection")
        return if (settings.printDataDevice == null) {
            Log.e("asdk1234", "checkPrinterConnection false")
            _showNoConnectedBTDeviceEvent.call()
            false
        } else {
            Log.e("asdk1234", "checkPrinterConnection true")
            true
        }
    }

    /**
     * Both conditions must hold: the printer-exists flag and a saved printer record. With the flag
     * off, a saved record alone still gives false.
     */
    fun isPrinterPairedForPrefs(): Boolean {
        if (!settings.prefPrinterExistsFlag) {
            return false
        }
        return settings.printDataDevice != null
    }

    /**
     * Does nothing for a null product or while printStart is false. The weight check runs first: a
     * weight of "" or "0.0" fires the zero-weight event, sets result code 5 and disarms printing.
     * Otherwise the sum must be positive. With weight "1.25" and sum 30.0, the receipt is compiled
     * using the memberCheck setting and the bytes are published. With a sum of 0.0, printStart
     * stays armed and nothing is published.
     */
    fun printReceipt(productItem: Goods?, receipt: ProductReceipt) {
        if (productItem != null) {
            if (printStart && (receipt.weight.isBlank() || receipt.weight.toDouble() == 0.0)) {
                _showWeightZeroEvent.call()
                setFlagResultMessage(5)
                printStartFALSE()
            } else if (receipt.sum > 0.0 && printStart) {
                Log.d(TAG, "Print :: Product=$productItem, Receipt=$receipt")
                Log.e("asdk1234", "product 4 item printStart \u043d\u0435 null")
                _showProgressDialogEvent.call()
                printStartFALSE()
                val memberCheck = settings.memberCheck
                printerBytes = PrinterMerkuri119F(productItem, receipt).compileCheck(memberCheck, settings.context)
                _sendBLTDeviceEvent.value = printerBytes
            }
        }
    }

    /**
     * Renders each byte as two lowercase hex digits; Java formats a negative Byte with %x as its
     * unsigned value, so bytes 0x0A and -1 give "0aff".
     */
    fun byteArrayToHexString(bytes: ByteArray): String {
        val builder = StringBuilder()
        for (b in bytes) {
            builder.append(String.format("%02x", b and 0xFF.toByte()))
        }
        return builder.toString()
    }

    /**
     * Implemented by the host that owns the BLE connections. This class passes onScan only the
     * enable flag, so searchName and ordinal keep their null defaults here.
     */
    interface BleConnCallback {
        fun onConnect(deviceAddress: String, ordinal: Int)

        fun onDisconnect(deviceAddress: String)

        fun onScan(enable: Boolean, searchName: String? = null, ordinal: Int? = null)
    }

    interface BleComCallback {
        fun onWriteScales(bytes: ByteArray)
    }

    interface BluetoothConnCallback {
        fun onConnect(device: BluetoothDevice)
    }

    /**
     * Called by checkDevicesConnectionAndRunWork only when no scales are saved.
     */
    interface ActionCallback {
        fun hideProgress()

        fun onScalesNeedConnect()
    }

    interface Events {
        fun onBtnEnterMustBeEnabled()
    }

    /**
     * Called by forgetPrinterBluetoothData after the printer record has been cleared.
     */
    interface SingleEvent {
        fun onDeleteBLTDeviceEvent()
    }
}
