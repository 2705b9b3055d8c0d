/*
 * A bound foreground service that holds one Bluetooth LE link to a scales device. It scans with a
 * ScanCallback the client supplies, connects by address, and discovers services. It then picks out
 * a notify characteristic and a write characteristic by UUID and turns on notifications for the
 * first. Every result reaches the app as a broadcast Intent built by broadcast. Clients bind, take
 * the service from LocalBinder, and scanning has no effect until onBind has fetched the scanner.
 * Connection state lives in mGatt, bluetoothStatus, firstConnect and Ble.SCALES. If the link drops
 * while mGatt is set, a 5-second timer keeps calling connect2 until a successful connect cancels
 * it.
 */
package com.prinetec.mercuryscales.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.DisposableManager
import com.prinetec.mercuryscales.utils.SampleGattAttributes
import com.prinetec.mercuryscales.utils.TAG_D

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap
import java.util.UUID
import java.util.concurrent.Callable

class BleService : Service() {

    /**
     * Set to 2 on STATE_CONNECTED and back to 0 after a reported disconnect; it is only ever
     * compared with 0, and together with firstConnect it decides whether
     * ACTION_GATT_SCALES_DISCONNECTED is broadcast.
     */
    var bluetoothStatus: Int = 0

    /**
     * Becomes true on the first STATE_CONNECTED and is never set back to false in this class;
     * while it is false, every disconnect with a status other than 257 is broadcast.
     */
    var firstConnect = false

    /**
     * Receivers must match these action strings and extra keys exactly; LIST_NAME and LIST_UUID
     * are the keys of the small maps built only for logging services and characteristics.
     */
    companion object {
        const val ACTION_BLE_NOT_ENABLED = "com.example.blexample.bluetooth.le.ACTION_BLE_NOT_ENABLED"
        const val ACTION_COMPLETE_PROGRESS_HIDE = "com.example.blexample.bluetooth.le.ACTION_COMPLETE_PROGRESS_HIDE"
        const val ACTION_GATT_CONNECTED = "com.example.blexample.bluetooth.le.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.example.blexample.bluetooth.le.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_PRINTER_CONNECTED = "com.example.blexample.bluetooth.le.ACTION_GATT_PRINTER_CONNECTED"
        const val ACTION_GATT_PRINTER_DISCONNECTED = "com.example.blexample.bluetooth.le.ACTION_GATT_PRINTER_DISCONNECTED"
        const val ACTION_GATT_PRINTER_SERVICE_HANDLED = "com.example.blexample.bluetooth.le.ACTION_GATT_PRINTER_SERVICE_HANDLED"
        const val ACTION_GATT_SCALES_CHARA_NOTIF_HANDLED = "com.example.blexample.bluetooth.le.ACTION_GATT_SCALES_CHARA_NOTIF_HANDLED"
        const val ACTION_GATT_SCALES_CONNECTED = "com.prinetec.mercuryscales.ACTION_GATT_SCALES_CONNECTED"
        const val ACTION_GATT_SCALES_DISCONNECTED = "com.example.blexample.bluetooth.le.ACTION_GATT_SCALES_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.example.blexample.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_RESULT_CHARA_NOTIFICATION = "com.example.blexample.bluetooth.le.ACTION_RESULT_CHARA_NOTIFICATION"
        const val ACTION_RESULT_CHARA_READ = "com.example.blexample.bluetooth.le.ACTION_RESULT_CHARA_READ"
        const val ACTION_RESULT_CHARA_WRITE = "com.example.blexample.bluetooth.le.ACTION_RESULT_CHARA_WRITE"
        const val EXTRA_DATA = "EXTRA_DATA"
        const val EXTRA_DATA_DEVICE = "EXTRA_DATA_DEVICE"
        const val EXTRA_INTEGER = "EXTRA_INTEGER"
        const val EXTRA_STRING = "EXTRA_STRING"
        const val LIST_NAME = "NAME"
        const val LIST_UUID = "uuid"
        const val TAG = "::BleService:>"
        const val TAG_EGOR = "TAG_DEV"
    }

    /**
     * Holds the name and address of the current connection; as an enum constant, SCALES is
     * process-wide and outlives this service instance unless onUnbind or forget clears it.
     */
    enum class Ble(var naming: String?, var address: String?) {
        SCALES(null, null)
    }

    /**
     * Collects the scan, read and write subscriptions started here, so onUnbind can dispose them
     * all in one call.
     */
    private val disposableManager = DisposableManager()

    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var leScanCallback: ScanCallback? = null
    var bluetoothDevice: BluetoothDevice? = null
    private var leScanner: BluetoothLeScanner? = null
    /**
     * The current GATT handle; while it is non-null, a STATE_DISCONNECTED callback arms the
     * reconnect timer, and forget and disconnectAll set it to null so reconnecting stops.
     */
    var mGatt: BluetoothGatt? = null
    /**
     * Checked by repeatUntil in the read chain and the write chain: while a flag is true the chain
     * issues the request again after each completion, and stopRead or stopWrite ends the loop by
     * setting it to false.
     */
    private var isRepeatRead: Boolean = false
    private var isRepeatWrite: Boolean = false

    /**
     * Filled in during service discovery by handleFoundCharacteristic and cleared by forget;
     * startScalesNotif and stopScalesNotif, and testWrite for the write characteristic, do nothing
     * while these are null.
     */
    private var charaScalesNotif: BluetoothGattCharacteristic? = null
    private var charaWriteEgor: BluetoothGattCharacteristic? = null

    /**
     * Index of the service being handled in the current handleGattServices pass, used only as a
     * prefix in log lines.
     */
    private var countPrintService = 0
    private var listGattCharacteristics = listOf<ArrayList<BluetoothGattCharacteristic>>()


    /**
     * Created lazily by startWaitTimer and reused afterwards; because onFinish starts it again,
     * once running it loops until cancel is called.
     */
    private var countDownTimer: CountDownTimer? = null


    /**
     * The same callback object must reach both startScan and stopScan, so it is stored here and
     * read by both scanning callables.
     */
    fun initCallbacks(leScanCallback: ScanCallback) {
        this.leScanCallback = leScanCallback
        Log.d(TAG, "::ScanCallback was initialized")
    }


    /**
     * Only asks the adapter to switch on and does nothing when there is no adapter; connect2
     * returns right after calling this, so the caller has to call connect again once Bluetooth is
     * on.
     */
    fun bleOnSwitch() {
        bluetoothAdapter?.enable()
    }


    override fun onCreate() {
        // The service enters the foreground as the first step of creation, before the base class
        // onCreate runs.
        startForeground()
        super.onCreate()
    }


    private fun startForeground() {
        // From API 26 a notification needs an existing channel, so one is created first; the
        // resulting notification is ongoing, minimum priority and in the service category.
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(
                    "my_service_ble",
                    "Service BLE"
                )
            } else {
                // If earlier version channel ID is not used
                ""
            }

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        val notification = notificationBuilder.setOngoing(true)
            .setSmallIcon(android.R.mipmap.sym_def_app_icon)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
        startForeground(103, notification)
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // Uses IMPORTANCE_NONE and private lock-screen visibility, and returns the same channel id
        // it was given so that startForeground can pass it to the builder.
        val chan = NotificationChannel(
            channelId,
            channelName, NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)
        return channelId
    }


    /**
     * Runs on an io thread. If leScanner is still null, as it is before onBind, the scan call is
     * skipped and the Completable still completes, so "Scan start success" is logged anyway; any
     * exception thrown here goes to the error consumer in callStartScanLe.
     */
    private val callableStartScanning = Callable<Unit> {
        leScanner?.startScan(leScanCallback)
        Log.d("BLT", "Start scan")
        if (isBluetoothEnabled()) {
            isLocationEnabled()
        }
    }


    /**
     * Must receive the same leScanCallback that was passed to startScan, otherwise the running
     * scan is not matched.
     */
    private val callableStopScanning = Callable<Unit> {
        leScanner?.stopScan(leScanCallback)
    }


    fun callStartScanLe() {
        // The work runs on an io thread and both outcomes are logged on the main thread; the
        // disposable is stored so that onUnbind can cancel a scan start that is still pending.
        val disposable = Completable.fromCallable(callableStartScanning)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Log.d(TAG_D, "Scan start success")
                },
                {
                    Log.e(TAG_D, "Scan start failed. $it")
                }
            )

        disposableManager.add(disposable)
    }


    fun callStopScanLe() {
        val disposable = Completable.fromCallable(callableStopScanning)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Log.d(TAG, "Scan stop success!")
                },
                {
                    Log.e(TAG, "Scan stop failed... $it")
                }
            )
        disposableManager.add(disposable)
    }


    private val binder = LocalBinder()

    override fun onBind(intent: Intent): IBinder {
        // The manager and scanner are looked up on every bind. An adapter already set by connect2
        // or isBluetoothEnabled is kept, and the scanner comes from that adapter.
        bluetoothManager = applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        }

        leScanner = bluetoothAdapter?.bluetoothLeScanner
        return binder
    }


    /**
     * Gives clients in the same process a direct reference to the running service instance.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BleService {
            return this@BleService
        }
    }


    /**
     * Disposes every pending scan, read and write subscription before the connection is closed.
     * The reconnect timer stops and the address is cleared, so nothing reconnects after unbinding.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        disposableManager.clear()
        disconnectAll()
        countDownTimer?.cancel()
        Ble.SCALES.address = null
        return super.onUnbind(intent)
    }


    /**
     * The repeat loops are ended first, then the handle is closed and set to null; the forEach
     * runs once for each Ble entry, and SCALES is the only entry.
     */
    private fun disconnectAll() {
        stopRead()
        stopWrite()

        Ble.values().forEach {
            mGatt?.close()
            mGatt = null
        }
    }


    /**
     * Only mGatt.disconnect is called and mGatt stays set, so the STATE_DISCONNECTED callback
     * finds it non-null and starts the reconnect timer; forget or unbinding is what stops
     * reconnection.
     */
    fun disconnect() {
        stopRead()
        stopWrite()
        mGatt?.disconnect()
    }


    /**
     * Removes the bond, closes and drops the handle, and clears the stored name and address
     * together with the found characteristics. The timer is not cancelled here, but when it fires
     * onFinish finds no address, so it only restarts without connecting.
     */
    fun forget() {
        stopRead()
        stopWrite()
        Log.d("gatr", "disconnect1")
        bluetoothDevice?.let { removeBondPair(it) }
        mGatt?.close()

        Ble.SCALES.address = null

        mGatt = null
        Ble.SCALES.naming = null

        clearScalesVariables()
    }


    /**
     * removeBond is not part of the public BluetoothDevice API, so it is looked up and called by
     * reflection; any failure, such as a missing method or an exception during the call, is logged
     * and swallowed.
     */
    fun removeBondPair(device: BluetoothDevice) {
        try {
            val m = device.javaClass.getMethod("removeBond")
            m.invoke(device)
        } catch (e: Exception) {
            Log.e(TAG, "Removing bond has been failed. ${e.message}")
        }
    }


    private fun clearScalesVariables() {
        charaScalesNotif = null
        charaWriteEgor = null
    }


    /**
     * The adapter is fetched lazily. If Bluetooth is off, an enable request is made and the method
     * returns without connecting. With no adapter at all, `null == false` is false, so the code
     * goes on and the outer let logs a warning. Otherwise connectGatt runs with autoConnect false
     * over LE transport, and on success the name, address and handle are stored; the outcome
     * arrives later in gattCallback.
     */
    fun connect2(address: String, ordinal: Int) {
        Log.d("BLT", "T R Y connect")
        Log.d("BLT", "T R Y connect1")

        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        }

        Log.d("BLT", "T R Y connect2")

        if (bluetoothAdapter?.isEnabled == false) {
            Log.d("BLT", "BLT enabled " + bluetoothAdapter?.isEnabled)
            bleOnSwitch()
            return
        }

        Log.d("BLT", "T R Y connect3")

        bluetoothAdapter?.let {
            try {
                bluetoothDevice = it.getRemoteDevice(address)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG_D, "Device not found with provided address.")
            }
            // A previous attempt's handle is closed before the new one replaces it
            mGatt?.close()
            // connect to the GATT server on the device
            bluetoothDevice?.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)?.let { gatt ->
                Ble.SCALES.naming = bluetoothDevice?.name
                Ble.SCALES.address = address

                mGatt = gatt
            } ?: Log.e(TAG_D, "BLE address not found")
        } ?: Log.w(TAG_D, "BluetoothAdapter not initialized")
    }


    /**
     * Returns at once when no address is stored; otherwise it only logs the address of each bonded
     * device and connects to nothing.
     */
    fun connectedToBondedDevice() {
        Log.d(TAG_D, "pair endere111")

        val address = Ble.SCALES.address
        if (address.isNullOrBlank()) return

        var pairedDevices = bluetoothAdapter?.bondedDevices
        Log.d(TAG_D, "pair endere")

        if (pairedDevices != null) {

            for (bt in pairedDevices) {
                Log.d(TAG_D, "pair for")

                Log.d("bonded", "pair  b o n d e d = ${bt.address} ")
                System.out.print(bt.address)
            }
        }
    }


    /**
     * The timer runs for 5000 ms; its 1000 ms ticks do nothing. When it finishes it calls connect2
     * with the stored address and starts itself again, so a running timer tries to reconnect about
     * every 5 s. true starts it, restarting from the full 5 s if it is already running, and false
     * cancels it.
     */
    fun startWaitTimer(isRun: Boolean) {
        Log.e("it12348", "it startWaitTimer")
        if (countDownTimer == null) {
            countDownTimer = object : CountDownTimer(5000, 1000) {

                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {

                    Log.e("it12348", "it onFinish")
                    var address = Ble.SCALES.address

                    address?.let {
                        connect2(it, 0)
                    }

                    countDownTimer?.start()
                }
            }
        }

        if (countDownTimer != null) {
            if (isRun) {
                countDownTimer?.start()
            } else {
                countDownTimer?.cancel()
            }
        }
    }


    private val gattCallback = object : BluetoothGattCallback() {

        // The status is only logged by the first when; all behaviour depends on newState, except
        // that status 257 suppresses the disconnect broadcast further down.
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {

            Log.d(TAG_D, "G A T T  S T A T U S Connection S t a t e $status")
            when (status) {


                BluetoothGatt.GATT_SUCCESS -> {

                    Log.d(TAG_D, "G A T T  S T A T U S (Connection State Change) :: GATT_SUCCESS")

                }


                BluetoothGatt.GATT_FAILURE -> {

                    Log.e(
                        TAG_D,
                        "G A T T  S T A T U S (Connection State Change) :: GATT_FAILURE"
                    )
                }

                133 -> {

                    Log.e(
                        TAG_D,
                        "G A T T  S T A T U S (Connection State Change) :: 133"
                    )
                }


                else -> {
                    Log.e(
                        TAG_D,
                        "G A T T  S T A T U S (Connection State Change) :: Unknown status GATT_ ... $status .........."
                    )
                }
            }

            when (newState) {

                // The timer is cancelled through the main looper, so it is touched on the main
                // thread. Receivers get the name and address as a String array under
                // EXTRA_DATA_DEVICE, and then discovery starts; its result comes back in
                // onServicesDiscovered.
                BluetoothProfile.STATE_CONNECTED -> {
                    bluetoothStatus = 2
                    val handler = Handler(Looper.getMainLooper())
                    handler.post({
                        startWaitTimer(false)
                    })

                    firstConnect = true
                    println("S U C C E S S connect to S C A L E S = ${Ble.SCALES.address}")
                    broadcast(
                        action = ACTION_GATT_SCALES_CONNECTED,
                        deviceData = arrayOf(Ble.SCALES.naming, Ble.SCALES.address)
                    )
                    Log.d(TAG_D, ":> BluetoothProfile.STATE_CONNECTED")
                    gatt?.discoverServices()
                }

                // The reconnect timer is armed only while mGatt is still set, meaning forget or
                // disconnectAll has not cleared it; the handle passed to this callback is closed
                // in every case.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d(TAG_D, ":> BluetoothProfile.STATE_DISCONNECTED1111")

                    if (mGatt != null) {

                        val handler = Handler(Looper.getMainLooper())
                        handler.post({
                            startWaitTimer(true)
                        })

                    }

                    gatt?.close()
                    // For status 257 the closed handle is not reported: no disconnect broadcast
                    // is sent and bluetoothStatus keeps its value. The reconnect timer posted
                    // above still runs.
                    if (status == BluetoothGatt.GATT_FAILURE) return

                    // Worked cases: a failed first attempt has firstConnect false, so it
                    // broadcasts. A drop after a connection has bluetoothStatus 2, so it
                    // broadcasts and resets the status to 0. Later failed reconnect attempts see 0
                    // and true, so they stay silent until the next successful connect.
                    if (bluetoothStatus != 0 || !firstConnect) {

                        broadcast(
                            action = ACTION_GATT_SCALES_DISCONNECTED
                        )

                    }

                    bluetoothStatus = 0
                }
            }
        }


        // The order matters: handleGattServices must fill charaScalesNotif before startScalesNotif
        // runs, otherwise notifications are never enabled for this connection.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED)
                handleGattServices(Ble.SCALES)
                startScalesNotif()
            } else {
                Log.w(TAG, "onServicesDiscovered received: $status")
            }
        }


        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            // Nothing is sent or logged when the characteristic or its value is null; on success
            // the raw bytes go out under EXTRA_DATA.
            characteristic?.value?.let { data ->
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcast(ACTION_RESULT_CHARA_READ, data = data)
                } else {
                    Log.w(TAG, "onCharacteristicRead received: $status")
                }
            }
        }


        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            Log.d("TAG_DEV", "Chara write STATUS: $status")
            // On success the broadcast carries the bytes currently held in the characteristic
            // object, which writeCharacteristic set just before the write was issued.
            characteristic?.value?.let { data ->
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcast(ACTION_RESULT_CHARA_WRITE, data = data)
                } else {
                    Log.w(TAG, "onCharacteristicWrite received: $status")
                }
            }
        }


        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            // Every notification from the scales characteristic arrives here and is forwarded as
            // raw bytes under EXTRA_DATA; no parsing happens in this service.
            characteristic?.value?.let { data ->
                broadcast(ACTION_RESULT_CHARA_NOTIFICATION, data = data)
            } ?: println(":> notifications chara or data NULL")
        }


        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            // ACTION_COMPLETE_PROGRESS_HIDE is sent whatever the status is, so receivers get it
            // even when the descriptor write failed.
            super.onDescriptorWrite(gatt, descriptor, status)

            if (status == BluetoothGatt.GATT_SUCCESS)
                println(":> SUCCESS onDescriptorWrite")

            broadcast(ACTION_COMPLETE_PROGRESS_HIDE)
        }
    }


    private fun handleGattServices(ble: Ble) {
        // Walks every characteristic of every discovered service, logging each one and passing it
        // to handleFoundCharacteristic; if more than one characteristic matches a UUID, the last
        // one seen is kept.
        val gattServices = mGatt?.getServices()
        countPrintService = 0

        gattServices?.forEach { gattService ->
            countPrintService++
            printServiceData(gattService)

            val gattCharacteristics = mutableListOf<BluetoothGattCharacteristic>()
            listGattCharacteristics = mutableListOf() //clean each Service

            // Loops through available Characteristics.
            gattService?.characteristics?.forEach { characteristic ->
                gattCharacteristics.add(characteristic)
                printCharaData(characteristic)
                printPropsData(characteristic.properties)
                handleFoundCharacteristic(ble, characteristic)
            }
            listGattCharacteristics.plus(gattCharacteristics)
        }
    }


    private fun printServiceData(gattService: BluetoothGattService?) {
        // Builds a two-entry map of the looked-up name, or the unknown-service string, and the
        // UUID text; a null UUID becomes the text "null" because toString on a null receiver is
        // allowed in Kotlin.
        fun HashMap<String, String>.putGattUuid(uuid: UUID?) {
            val unknownServiceString = resources.getString(R.string.unknown_service)
            val currentServiceData = HashMap<String, String>()
            val serviceUuid = uuid.toString()
            val serviceName = SampleGattAttributes.lookup(serviceUuid, unknownServiceString)
            currentServiceData[LIST_NAME] = serviceName
            currentServiceData[LIST_UUID] = serviceUuid
            this.putAll(currentServiceData)
        }

        val map = HashMap<String, String>().apply { putGattUuid(gattService?.uuid)}

        for ((key, value) in map) println("$countPrintService  ::> GATT Service  $key  $value")
    }


    private fun printCharaData(chara: BluetoothGattCharacteristic) {
        fun HashMap<String, String>.putGattUuid(uuid: UUID?) {
            val unknownCharaString = resources.getString(R.string.unknown_characteristic)
            val currentServiceData = HashMap<String, String>()
            val serviceUuid = uuid.toString()
            val serviceName = SampleGattAttributes.lookup(serviceUuid, unknownCharaString)
            currentServiceData[LIST_NAME] = serviceName
            currentServiceData[LIST_UUID] = serviceUuid
            this.putAll(currentServiceData)
        }

        val map = HashMap<String, String>().apply { putGattUuid(chara.uuid) }

        for ((key, value) in map) {
            println("\t::> Characteristic    $key  $value")
        }
    }


    private fun printPropsData(props: Int) {
        // The whole bitmask is compared with single flags, so only a characteristic with exactly
        // one property gets a name; for example READ|NOTIFY, 0x02|0x10 = 18, prints "Unknown".
        val result = when (props) {
            BluetoothGattCharacteristic.PROPERTY_BROADCAST -> "PROPERTY_BROADCAST"
            BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS -> "PROPERTY_EXTENDED_PROPS"
            BluetoothGattCharacteristic.PROPERTY_INDICATE -> "PROPERTY_INDICATE"
            BluetoothGattCharacteristic.PROPERTY_NOTIFY -> "PROPERTY_NOTIFY"
            BluetoothGattCharacteristic.PROPERTY_READ -> "PROPERTY_READ"
            BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE -> "PROPERTY_SIGNED_WRITE"
            BluetoothGattCharacteristic.PROPERTY_WRITE -> "PROPERTY_WRITE"
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE -> "PROPERTY_WRITE_NO_RESPONSE"
            else -> "Unknown"
        }
        println("\t::> props ($props): $result")
    }


    private fun handleFoundCharacteristic(ble: Ble, chara: BluetoothGattCharacteristic) {

        // UUID.toString yields lowercase text, so these literals must stay lowercase to match.
        // Either of the first two sets the notify characteristic and broadcasts, the third sets
        // the write characteristic, and all others are ignored.
        when (chara.uuid.toString()) {

            // notification characteristics of the scales
            "00140000-0001-11e1-ac36-0002a5d5c51b",
            "d973f2e1-b19e-11e2-9e96-0800200c9a66" -> {
                Log.d(TAG_D, "Notif chara found!")
                charaScalesNotif = chara
                broadcast(ACTION_GATT_SCALES_CHARA_NOTIF_HANDLED)
            }

            "d973f2e2-b19e-11e2-9e96-0800200c9a66" -> {
                Log.d("TAG_DEV", "write chara was found !")
                charaWriteEgor = chara
            }

            else -> {}
        }
    }


    fun testWrite(data: ByteArray) {
        // Does nothing until discovery has found the write characteristic; it asks for a write
        // with response, and because repeat is false the write is issued once unless a repeating
        // write has left isRepeatWrite set.
        charaWriteEgor?.let {
            writeCharacteristic(
                ble = Ble.SCALES,
                chara = it,
                repeat = false,
                value = data,
                enableExtendedResultStatus = true
            )
        }
    }


    private fun writeCharacteristic(
        ble: Ble,
        chara: BluetoothGattCharacteristic,
        repeat: Boolean = false,
        value: ByteArray,
        enableExtendedResultStatus: Boolean
    ) {
        // The handle is captured once, so the Rx chain keeps using it even if mGatt changes before
        // the io thread runs.
        val localGatt = mGatt

        if (localGatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized on WRITE:> chara")
            return
        }

        if (repeat) isRepeatWrite = true

        // The value and write type are set on the shared characteristic object before the request;
        // WRITE_TYPE_DEFAULT asks for a response, and WRITE_TYPE_NO_RESPONSE does not.
        chara.value = value
        chara.writeType =
            if (enableExtendedResultStatus) {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            }

        val charaUuid = chara.uuid.toString()
        val unknownChara = resources.getString(R.string.unknown_characteristic)
        val charaName = SampleGattAttributes.lookup(charaUuid, unknownChara)

        // The Boolean logged here only says whether the request was started; the real outcome
        // arrives in onCharacteristicWrite. With repeat set, the write is issued again after each
        // completion until stopWrite is called.
        disposableManager.add(
            Observable.fromCallable { localGatt.writeCharacteristic(chara) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .repeatUntil { !isRepeatWrite }
                .subscribe(
                    {
                        Log.d("TAG_DEV", ":::+WRITE Characteristic::> ${if (it) "SUCCESS" else "FAILED"} ($charaName)")
                    },
                    {
                        Log.e("TAG_DEV", ":::-WRITE Characteristic::> THROWABLE ($charaName): $it")
                    }
                )
        )
    }


    fun isBluetoothEnabled(): Boolean {
        // Fetches the default adapter lazily, the same way connect2 and onBind do.
        if (bluetoothAdapter == null) bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return bluetoothAdapter!!.isEnabled
    }


    fun isLocationEnabled(): Boolean {
        // From API 19 the LOCATION_MODE setting is read, and a missing setting counts as disabled;
        // older versions treat an empty list of allowed providers as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            var locationMode = 0
            try {
                locationMode =
                    Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE)
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
                return false
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF
        } else {
            val locationProviders: String = Settings.Secure.getString(
                contentResolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED
            )
            return !TextUtils.isEmpty(locationProviders)
        }
    }


    fun startScalesNotif() {
        Log.d(TAG, "startScalesNotif :: chara=$charaScalesNotif")
        // Does nothing until discovery has set the notify characteristic.
        charaScalesNotif?.let {
            setCharacteristicNotification(
                ble = Ble.SCALES,
                chara = it,
                enabled = true
            )
        }
    }


    fun stopScalesNotif() {
        Log.d(TAG, "stopScalesNotif :: chara=$charaScalesNotif")
        charaScalesNotif?.let {
            setCharacteristicNotification(
                ble = Ble.SCALES,
                chara = it,
                enabled = false
            )
        }
    }


    private fun setCharacteristicNotification(
        ble: Ble,
        chara: BluetoothGattCharacteristic,
        enabled: Boolean
    ) {
        // Writes the enable or disable value into the descriptor, then sets the local notification
        // flag on the handle. Without the descriptor only the local flag changes. The descriptor
        // result comes back in onDescriptorWrite.
        mGatt?.let {
            var writeDescriptor: Boolean? = null
            // Client Characteristic Configuration descriptor
            val descriptor = chara.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
            descriptor?.let { bluetoothGattDescriptor ->
                bluetoothGattDescriptor.value = if (enabled) {
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                } else {
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                }
                writeDescriptor = it.writeDescriptor(bluetoothGattDescriptor)
            }
            if (writeDescriptor == null) Log.e(TAG, "-------------:> DESCRIPTOR NULL")
            writeDescriptor = it.setCharacteristicNotification(chara, enabled)

        } ?: Log.w(TAG, "--:> BluetoothGatt not initialized")
    }


    // read is not used
    private fun readCharacteristic(ble: Ble, chara: BluetoothGattCharacteristic, repeat: Boolean = false) {
        // Works like writeCharacteristic: the read is issued on an io thread, with repeat set it
        // is issued again after each completion until stopRead, and the values arrive through
        // onCharacteristicRead.
        val localGatt = mGatt
        if (localGatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized on READ:> chara")
            return
        }

        if (repeat) isRepeatRead = true

        val charaUuid = chara.uuid.toString()
        val unknownChara = resources.getString(R.string.unknown_characteristic)
        val charaName = SampleGattAttributes.lookup(charaUuid, unknownChara)

        disposableManager.add(
            Observable.fromCallable { localGatt.readCharacteristic(chara) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .repeatUntil { !isRepeatRead }
                .subscribe(
                    {
                        Log.d(TAG, ":::+READ Characteristic::> ${if (it) "SUCCESS" else "FAILED"} ($charaName)" )
                    },
                    {
                        Log.e(TAG, ":::-READ Characteristic::> THROWABLE ($charaName): $it")
                    }
                )
        )
    }


    fun stopRead() {
        // repeatUntil checks the flag after each completion, so a request already in flight still
        // finishes before the loop stops.
        isRepeatRead = false
    }


    fun stopWrite() {
        isRepeatWrite = false
    }


    private fun broadcast(
        action: String,
        extraString: String? = null,
        extraInteger: Int? = null,
        deviceData: Array<String?>? = null,
        data: ByteArray? = null
    ) {
        // Only non-null extras are added, so receivers must treat each extra as optional; for
        // example, connect broadcasts carry only EXTRA_DATA_DEVICE, and data results carry only
        // EXTRA_DATA.
        val intent = Intent(action)

        extraString?.let { intent.putExtra(EXTRA_STRING, it) }
        extraInteger?.let { intent.putExtra(EXTRA_INTEGER, it) }
        data?.let { intent.putExtra(EXTRA_DATA, it) }
        deviceData?.let { intent.putExtra(EXTRA_DATA_DEVICE, it) }

        sendBroadcast(intent)
    }


}
