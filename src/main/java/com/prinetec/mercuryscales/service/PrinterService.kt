/*
 * Keeps a Bluetooth RFCOMM link to a paired printer alive as a foreground service, writes print
 * jobs to it, and turns the printer's reply frames into integer status codes for one bound client.
 * A client binds through LocalBinder, registers PrintServiceCallbacks, then calls connectBt2. The
 * connect runs on a new RxJava thread. On success the socket is stored and a BTStreamReader thread
 * is started; it assembles frames and posts codes to the client through uiHandler. sendBytes
 * writes through the same socket on the io scheduler. Failures arm one message timer, whose type
 * picks the warning shown. Socket and flags are shared by main, connect, write and reader threads.
 */
package com.prinetec.mercuryscales.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.prinetec.mercuryscales.App
import com.prinetec.mercuryscales.provideSettings
import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.model.bluetooth.BluetoothData
import com.prinetec.mercuryscales.utils.DisposableManager

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Also implements ServiceConnection, but both of its callbacks are empty, so binding events reach
 * no logic here.
 */
class PrinterService : Service(), ServiceConnection {

    companion object {
        const val TAG = "PrinterService"
        const val ACTION_NOT_CONNECT_BOND_PRINTER = "com.prinetec.mercuryscales.ACTION_NOT_CONNECT_BOND_PRINTER"
    }

    private val TAG_CONNECT = "BLUETOOTH_CONNECT"
    private val TAG_TIMER = "BLUETOOTH_TIMER"

    /**
     * The same binder is returned from every onBind call, so all clients get this one service
     * instance.
     */
    private val binder = LocalBinder()
    /**
     * Called from the main thread, from the connect thread (onSayPrinterConnectedNow) and directly
     * from the reader thread when it ends, so implementations must tolerate any of these threads.
     */
    var serviceCallbacks: PrintServiceCallbacks? = null
    /**
     * printDataDevice holds the saved printer; connectBt2 uses it to look up the bonded device,
     * and sendBytes refuses to write while it is null.
     */
    val settings: Settings = provideSettings(App.app)

    /**
     * Holds the connect and write subscriptions; onDestroy clears them so no result arrives after
     * the service is gone.
     */
    var disposableManager: DisposableManager = DisposableManager()

    /**
     * Created lazily in readPrinterBytes with the no-arg Handler, so it is bound to the looper of
     * the thread that first starts a reader; in the connect path that is the main thread.
     */
    private var uiHandler: Handler? = null

    /**
     * Null means no open connection. getConnect sets it on the worker thread, onSuccess sets it
     * again, and closeBLTConnection clears it only after a close that does not throw.
     */
    private var socketBLT: BluetoothSocket? = null

    /**
     * Once set, either from the saved settings or by setBLTDevice, connectBt2 keeps reusing it
     * rather than looking it up again.
     */
    var printDevice: BluetoothDevice? = null

    /**
     * Chooses the retry path in the connect error handler; set only through the bondIs functions
     * below.
     */
    var isBonding: Boolean = false

    var isBonded: Boolean = false

    /**
     * Gates both starting the reader after a connect and any write in sendBytes. This class only
     * clears it, so it must already be true when a connect succeeds, or no reader is started.
     */
    var isBtPrinterConnected = false

    /**
     * A one-shot permit: sendBytes writes only while it is true, and a successful write clears it
     * again.
     */
    var printerStart = false

    /**
     * Counts sendBytes calls, for logging only.
     */
    private var testPrintCount = 0

    /**
     * With a non-admin successful connect, triggers onPendingPrinterConnect.
     */
    var isPendingConnection = false

    /**
     * Set by setBLTDevice and consumed by the next successful connect, which then calls
     * successConnectBltActions once.
     */
    var isAdminConnectEvent = false

    /**
     * The repeating 5 s reconnect timer of startWaitTimer; it is separate from currentTimer, so
     * cancelling one leaves the other running.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Set by the reader when its stream throws. It silences the power-off message in sendBytes and
     * makes the next connect failure only close the socket; that failure branch is the only place
     * it is cleared.
     */
    var isBecauseIOException = false

    /**
     * At most one message timer is armed at a time; runReverseAction cancels the previous one
     * before creating a new one.
     */
    private  var currentTimer: CountDownTimer? = null

    /**
     * Holds -1 while no message timer is armed, otherwise its type from 1 to 4.
     */
    private var currentTimerType: Int = -1

    override fun onCreate() {
        // Promotes the service to the foreground as soon as it is created, with a minimal ongoing
        // notification.
        startForeground()

        super.onCreate()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Stopping on unbind ties the service's life to its bound client; returning the default
        // result means onRebind is not used.
        stopSelf()
        Log.e("bluetooth6", "onUnbind")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        Log.e("onDestroy", ":::::::::::::::::::::::::::::::::::::::::::::::::::::::::::onDestroy|onDestroy (PrinterService)")
        // The activity that set the callbacks is gone; the reader's last report must not reach it
        serviceCallbacks = null
        // The retry and message timers and the pending connect end with the service
        countDownTimer?.cancel()
        // Cleanup runs in this order: timers are stopped, subscriptions disposed, the socket
        // closed (which also interrupts the reader), and the notification removed.
        cancelCurrentTimer()
        disposableManager.clear()
        closeBLTConnection()

        removeNotification()
        // closeBLTConnection interrupts the reader only while a socket is held, so the reader is
        // interrupted here too for the case where the socket was already cleared.
        btStreamReader?.interrupt()

        Log.e("bluetooth6", "onDestroy service")
        stopSelf()

        Log.e("bluetooth6", "onDestroy service stopSelf")
    }

    private fun startForeground() {
        // Android 8.0 and later require a notification channel; older versions ignore the channel
        // id, so an empty one is passed.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("my_service", "My Background Service")
        } else {
            ""
        }

        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setOngoing(true)
            .setSmallIcon(android.R.mipmap.sym_def_app_icon)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()

        // 102 is the notification id; removeNotification cancels the same id.
        startForeground(102, notification)
    }

    private fun removeNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(102)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        val chan = NotificationChannel(channelId,
            channelName, NotificationManager.IMPORTANCE_NONE)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }

    /**
     * Incremented as each reader is constructed, giving thread names BTStreamReader_1,
     * BTStreamReader_2 and so on.
     */
    var countThread = 0

    /**
     * Overwritten by every new reader; all readers log this shared field, so the logs show the
     * newest reader's name.
     */
    var memberThreadName = "no_name"

    val printerConnectedStatus = false

    /**
     * Reads from one socket only: its input stream is captured at construction, so it keeps
     * reading that stream even if socketBLT is replaced later.
     */
    inner class BTStreamReader(private val cSocket: BluetoothSocket) : Thread("BTStreamReader_" + (++countThread)) {
        private val inputStream: InputStream?

        init {
            inputStream = cSocket.inputStream
            memberThreadName = name
            Log.e("BTStreamReader", "Init Thread with name: $memberThreadName")
        }

        /**
         * A frame starts with STX 0x02, carries a 16-bit little-endian length in bytes 1 and 2,
         * and is 3 + length bytes long. A short reply is 0x05 followed by one code byte. Reads of
         * up to 11 bytes are gathered into the 32-byte packet. Example: one read of 02 08 00
         * followed by 8 more bytes gives fillSize 11 and fillSizeMax 3 + 8 = 11, so the frame
         * completes at once.
         */
        override fun run() {
            var available: Int
            val packet = ByteArray(32)
            val buffer = ByteArray(11)
            var fillSize = 0
            var fillSizeMax = 0
            var readSTX = 0
            var complete = 0

            Log.e("BTStreamReader:", "StartReading... in Thread: $memberThreadName")

            var errorFlag =  PR_SUCCESS

            try {
                Log.e("BTStreamReader", "inputStream.available() = " + inputStream?.available())
                // read blocks until data arrives; -1 ends the loop normally, while closing the
                // socket makes read throw into the catch below.
                while (inputStream!!.read(buffer).also { available = it } != -1) {
                    Log.e("blue7", "============== BTStreamReader in cycle ==============\t in Thread: $memberThreadName")
                    Log.e("!!BTStreamReader:", "read:$available bytes. ${buffer.toHexString(available)} ")
                    // The code is reset on every read, so a code from an earlier read cannot leak
                    // into the next frame.
                    errorFlag = 0
                    // In search mode, only 0x02 and 0x05 are acted on; any other byte is skipped.
                    if (readSTX == 0) {

                        var i = 0
                        while (i < available) {

                            when (val value: Int = buffer[i].toInt() and 0xFF) {
                                0x02 -> { //поиск начала пакета
                                    println("STX:detect")
                                    // Bytes before the STX are dropped. Example: STX found at i =
                                    // 2 in an 11-byte read gives fillSize 9, copied to the packet
                                    // start.
                                    fillSize = available - i
                                    System.arraycopy(buffer, i, packet, 0, fillSize)
                                    readSTX = 1
                                    // The length field is known only once three bytes are held;
                                    // otherwise fillSizeMax stays 0 and the assembly branch
                                    // computes it later.
                                    if (fillSize >= 3) {
                                        fillSizeMax = 3 + packet.getUint16LE(1)
                                        println("fillSizeMax:$fillSizeMax  fillSize:$fillSize")
                                        if (fillSize >= fillSizeMax) complete = 1
                                    }
                                    break
                                }
                                0x05 -> {
                                    // A 0x05 that ends the read cannot hold its code yet, so the
                                    // reader waits for one more byte (fillSizeMax 2).
                                    if (i == available - 1) {
                                        fillSizeMax = 2
                                        fillSize = 1
                                        readSTX = 1
                                        break
                                    }
                                    // The byte after 0x05 is the code itself. The packet stays
                                    // empty, so every field read from it below is 0.
                                    errorFlag = buffer[i + 1].toInt() and 0xFF
                                    complete = 1
                                    break
                                }
                            }
                            i++
                        }
                    } else { //сборка пакета
                        println("STX:arraycopy")
                        // The packet holds 32 bytes. On overflow the partial frame and this whole
                        // read are discarded, and the read is not searched for a new STX.
                        if (fillSize + available > packet.size) {
                            Log.e("BTStreamReader", "packet overflow: fillSize=$fillSize available=$available, dropping packet")
                            Arrays.fill(packet, 0.toByte())
                            readSTX = 0
                            complete = 0
                            fillSizeMax = 0
                            fillSize = 0
                            continue
                        }
                        System.arraycopy(buffer, 0, packet, fillSize, available)
                        fillSize += available
                        // This covers a frame whose first read held fewer than three bytes, so its
                        // length could not be computed yet.
                        if (fillSizeMax == 0 && fillSize >= 3) {
                            fillSizeMax = 3 + packet.getUint16LE(1)
                            println("fillSizeMax:$fillSizeMax")
                        }
                        // A read running past the frame's end completes it too; the rest is dropped.
                        if (fillSizeMax in 1..fillSize) complete = 1
                        // A lone 0x05 waited for its code: that byte is now packet[1].
                        if (complete == 1 && fillSizeMax == 2) errorFlag = packet.getUint8(1)
                    }
                    if (complete != 0) {
                        // For an STX frame, the code is the 16-bit result field at offset 6;
                        // offset 8 holds the printer status byte.
                        if (errorFlag == 0) errorFlag = packet.getUint16LE(6)

                        val t6 = packet.getUint16LE(6)
                        val t8 = packet.getUint8(8)
                        val prev = errorFlag


                        // Some combinations of result and status are remapped. Example: result 14
                        // with status 6 becomes PR_ERR_CAP (6) and is reported as 3; result 4 with
                        // status 14 becomes 400014 and is reported as 11. Both special values lie
                        // outside 0 to 65535, so they cannot collide with a code read from the
                        // packet.
                        errorFlag = when {
                            t6 == 4 && t8 == 14 && errorFlag == 4 -> PR_ERR_WAIT_BECAUSE_CRUTCH_1
                            t6 == 14 && t8 == 46 && errorFlag == 14 -> PR_ERR_END_TAPE // для особого СТАТУСА
                            t6 == 4 && (t8 == 46 || t8 == 6) && errorFlag == 4 -> PR_ERR_SKIP_MESSAGE_CRUTCH_3 // включаем скип сообщений
                            t6 == 14 && t8 == 6 && errorFlag == 14 ->   PR_ERR_CAP

                            else -> errorFlag
                        }

                        if (prev != errorFlag) {
                            Log.e("Crutch_", "============>>>\terrorFlag was: $prev -- became: $errorFlag\t<<<============")
                        }


                        println("Результат команды:" + packet.getUint16LE(6))
                        println("Длинна сообщения:" + packet.getUint16LE(1))
                        println("Тек статус принтера:" + packet.getUint8(8))
                        println("Тек статус ККТ:" + packet.getUint16LE(4))
                        println("errorFlag$errorFlag")

                        // While skipping is on, every completed frame is reported as 99, until
                        // seeMessages turns skipping off.
                        if (isSkip.get()) {
                            Log.e("isSkip", "ssssssskeeeeeeeeeeeeeeeeeeP!!")
                            errorFlag = PR_ERR_SKIP_MESSAGE_CRUTCH_3
                        }

                        // Callbacks run on the handler's thread, not the reader thread. Every
                        // completed frame first reports PR_SUCCESS (0), then one mapped code: 6→3,
                        // 46→2, 38 or 4→1, 0→-1, 400014→11, anything else→99.
                        // The code is fixed here: the reader resets errorFlag at its next read.
                        val errorFlag = errorFlag
                        // If uiHandler is null, the post is skipped and the frame is not reported.
                        uiHandler?.post(Runnable {
                            serviceCallbacks?.onResMessage(PR_SUCCESS)


                            if (errorFlag == PR_ERR_CAP) {
                                // Kрышка Принтера
                                Log.e("PRINTERe", "Открыта крышка принтера!!")
                                serviceCallbacks?.onResMessage(3)
                            }

                            else if (errorFlag == PR_ERR_END_TAPE) {
                                Log.e("PRINTERe", "закончилась лента в принтере!!")
                                serviceCallbacks?.onResMessage(2)
                            } else if (errorFlag == PR_ERR_END_TAPE_AND_OPEN_CAP || errorFlag == PR_ERR_CAP_AND_TAPE) {
                                serviceCallbacks?.onResMessage(1)
                                Log.e("PRINTERe", "Закончилась лента и открыта крышка принтера!!")
                            } else if (errorFlag == PR_SUCCESS) {
                                Log.e("PRINTERe", "PR_SUCCESS")
                                serviceCallbacks?.onResMessage(-1)
                            } else if (errorFlag == PR_ERR_NOT_NOW) {
                                Log.e("PRINTERe", "PR_ERR_NOT_NOW")
                                serviceCallbacks?.onResMessage(4)
                            }
                            else if (errorFlag == PR_ERR_WAIT_BECAUSE_CRUTCH_1) {
                                Log.e("PRINTERe", "PR_ERR_WAIT_BECAUSE_CRUTCH")
                                serviceCallbacks?.onResMessage(11)
                            }


                            else {
                                Log.e("PRINTERe", "PR_SUCCESS 99")
                                serviceCallbacks?.onResMessage(99)
                            }

                        })






                        // The packet and counters are reset after each report, so the next read
                        // starts searching for a fresh STX.
                        Arrays.fill(packet,
                            0.toByte()
                        )
                        readSTX = 0
                        complete = readSTX
                        fillSizeMax = complete
                        fillSize = fillSizeMax
                    }
                }
                Log.e("BTStreamReader", "--------------------------------after while--------------------------------")
            } catch (e: Exception) {

                Log.e("BTStreamReader", "Exception ==----------------> // BTStreamReader name is: $memberThreadName")
                e.printStackTrace()


                isBecauseIOException = true

                skipMessages()
            } finally {


                Log.e("BTStreamReader:", "=== finally block ===")

                // Closes whatever socket socketBLT holds when this reader ends.
                closeBLTConnection()
            }

            // This call is made directly on the reader thread, not through the handler, once the
            // reader ends by either path.
            serviceCallbacks?.onResMessage(99)

            Log.e("BTStreamReader:", "End Stream")
        }
    }

    /**
     * The low byte comes first. Example: bytes 2C 01 give 0x012C = 300. An index past the end
     * yields 0, not an exception.
     */
    fun ByteArray.getUint16LE(index: Int): Int {
        if (index + 2 > size) return 0
        return (this[index + 1].toInt() shl 8 and 0x0000FF00 or (this[index].toInt() and 0x000000FF))
    }

    /**
     * Returns the byte as an unsigned 0 to 255 value, and 0 past the end.
     */
    fun ByteArray.getUint8(index: Int): Int {
        if (index + 1 > size) return 0
        return this[index].toInt() and 0x000000FF
    }

    /**
     * Each byte becomes three characters ("xx "), then the first max bytes are kept without the
     * trailing space. Example: max 2 gives "02 08". max must be from 1 to size, or substring
     * throws.
     */
    fun ByteArray.toHexString(max: Int): String {
        return joinToString("") {
            String.format("%02x ", it)
        }.substring(0, max * 3 - 1)
    }

    /**
     * The current reader thread; readPrinterBytes replaces it only once it is no longer alive.
     */
    var btStreamReader: BTStreamReader? = null

    /**
     * Interrupts the reader, then closes the input stream, the output stream and the socket, each
     * in its own try so that one failure does not stop the rest. With no socket it returns at
     * once, and the reader is not interrupted.
     */
    fun closeBLTConnection() {
        Log.e("BLTConnection", "fun closeBLTConnection() is called")

        if (socketBLT == null) {
            Log.e("BLTConnection", "in closeBLTConnection() case socketBLT == null    return")
            return
        } else Log.e("BLTConnection", "----------- socketBLT is NOT NULL ")

        if (btStreamReader != null) {
            Log.e("BLTConnection", "case btStreamReader != null  -->  btStreamReader.interrupt()")
            btStreamReader!!.interrupt()
        } else Log.e("BLTConnection", "btStreamReader IS NULL -----------")

        if (socketBLT?.inputStream != null) {
            try {
                Log.e("BLTConnection", "TRY  --->  try close() socketBLT.inputStream")
                socketBLT!!.inputStream.close()
            } catch (e2: Exception) {
                Log.e("BLTConnection", "CATCH  --->  try close() socketBLT.inputStream")
                e2.printStackTrace()
            } finally {
                Log.e("BLTConnection", "FINALLY  --->  try close() socketBLT.inputStream")
            }
        } else Log.e("BLTConnection", "socketBLT.inputStream IS NULL ------------")

        if (socketBLT?.outputStream != null) {
            try {
                Log.e("BLTConnection", "TRY  --->  try close() socketBLT.outputStream")
                socketBLT!!.outputStream.close()
            } catch (e2: Exception) {
                Log.e("BLTConnection", "CATCH  --->  try close() socketBLT.outputStream")
                e2.printStackTrace()
            } finally {
                Log.e("BLTConnection", "FINALLY  --->  try close() socketBLT.outputStream")
            }
        }

        try {
            Log.e("BLTConnection", "TRY  ----->  try close() socketBLT")

            socketBLT?.close()
            Log.e("BLTConnection", "socketBLT isConnected? --> " + socketBLT?.isConnected)

            // Reached only if close did not throw; after a failed close the field keeps the old
            // socket.
            socketBLT = null

        } catch (e2: Exception) {
            Log.e("BLTConnection", "CATCH  ----->  try close() socketBLT")
            e2.printStackTrace()
        } finally {
            Log.e("BLTConnection", "FINALLY  ----->  try close() socketBLT")
        }

    }

    /**
     * Starts and immediately cancels discovery on the default adapter, so no scan is left running
     * when connectBt2 goes on to connect.
     */
    private fun feintBluetoothDeviceDiscovery() {
        val bltAdapter = BluetoothAdapter.getDefaultAdapter()
        bltAdapter.startDiscovery()
        bltAdapter.cancelDiscovery()
    }

    /**
     * The timer is built once and reused. Its onFinish calls connectBt2(true) and restarts itself,
     * so once started it retries every 5 s until startWaitTimer(false) cancels it.
     */
    fun startWaitTimer(isRun: Boolean) {

        Log.e("CLASSIC1234", "it startWaitTimer")
        if (countDownTimer == null)
            countDownTimer = object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    Log.e("it12348", "printer connect onFinish")

                    connectBt2(true)
                    countDownTimer?.start()
                }
            }

        countDownTimer?.let {
            if (isRun) countDownTimer?.start()
            else countDownTimer?.cancel()
        }
    }

    /**
     * With an existing socket, a call only tears it down, tells the client to wait, and arms a 4 s
     * lost-printer timer; the new connection is made by a later call. Otherwise it finds the
     * device and connects. With no device found, nothing happens and no callback fires.
     */
    fun connectBt2(isAdmin: Boolean) {
        Log.e(TAG_CONNECT,
            "'',;::::: ::::: :::: ::: :: : . . C O N N E C T  ::: \t" +
                    "isAdmin? >$isAdmin<" + "\n" +
                    "socketBLT\t>$socketBLT< \n" +
                    "isConnected\t>${socketBLT?.isConnected}< \n" +
                    "printDevice\t>$printDevice< \n" +
                    "settings.printDataDevice\t>${settings.printDataDevice}<")

        feintBluetoothDeviceDiscovery()

        if (socketBLT != null) {
            Log.e(TAG_CONNECT, "socketBLT >>>>> NOT null +")
            serviceCallbacks?.onWait()
            closeBLTConnection()
            runReverseAction(4000, 2)
        } else {
            if (printDevice == null) {
                val printDataDevice = settings.printDataDevice
                if (printDataDevice != null) {
                    printDevice = getBondedBtDevice(printDataDevice)
                    if (printDevice == null) Log.e(TAG_CONNECT, "printDevice still NULL............")
                    else Log.e(TAG_CONNECT, "printDevice init DONE!")
                }
            }
            if (printDevice != null) {
                // The blocking connect runs on a fresh thread, and results are observed on the
                // main thread.
                disposableManager.add(getConnect(printDevice!!)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ socketBLT: BluetoothSocket ->

                        Log.e(TAG_CONNECT, "subscribe connect socket")

                        if (isAdminConnectEvent) {
                            serviceCallbacks?.successConnectBltActions()
                            isAdminConnectEvent = false
                            Log.e(TAG_CONNECT, "isAdminConnectEvent ---- D O N E")
                        }




                        // A non-admin success cancels any pending message timer; connects driven
                        // by the wait timer pass isAdmin true and leave it armed.
                        if (!isAdmin) cancelCurrentTimer()


                        this.socketBLT = socketBLT

                        Log.e(TAG_CONNECT, "success 38 --- BLTconnected >"  + isBtPrinterConnected + "< [MUST TRUE]")


                        // The reader starts only if the connected flag is already true at this
                        // point.
                        if (isBtPrinterConnected) {

                            readPrinterBytes()

                            if (isPendingConnection && !isAdmin ) {

                                Log.e(TAG_CONNECT, "pending ENTER OPERATOR MODE")
                                serviceCallbacks?.onPendingPrinterConnect()
                            }
                        }

                        Log.e(TAG_CONNECT, "S U C C E S S connect to P R I N T E R")

                    }, { throwable: Throwable ->

                        Log.e(TAG_CONNECT, "Throwable connect socket ---> ,,,,,,,isBecauseIOException >$isBecauseIOException<")

                        // The broadcast is sent only when the printer had counted as connected, so
                        // repeated failures do not rebroadcast.
                        if (isBtPrinterConnected) broadcast(ACTION_NOT_CONNECT_BOND_PRINTER)


                        isBtPrinterConnected = false

                        cancelCurrentTimer()

                        throwable.printStackTrace()

                        // A failure after a stream exception just releases the socket. During
                        // bonding it is released too and the UI is asked to offer a retry. Otherwise
                        // the lost-printer message follows after 2 s.
                        if (isBecauseIOException) {
                            isBecauseIOException = false
                            closeBLTConnection()

                        } else if (isBonding) {
                            Log.e(TAG_CONNECT, ">>>>>>>>on throwable RETRY to connect<<<<<<<<")
                            closeBLTConnection()
                            printDevice?.let {
                                if (serviceCallbacks != null) {
                                    serviceCallbacks?.onMessageRetryPrinterConnection(it.address)
                                }
                            }
                        } else {

                            Log.e(TAG_CONNECT, "NOT isBonding.")

                            closeBLTConnection()
                            runReverseAction(2000, 1)
                        }

                    }))
            }


        }
    }

    /**
     * bondIsNone, bondIsBonding and bondIsBonded set isBonding and isBonded to one of three
     * states, never both true; bondIsFalse is the same as bondIsNone.
     */
    fun bondIsNone() {
        Log.e("bluetoothbond", "fun bondIsNone() called")
        isBonding = false
        isBonded = false
    }

    fun bondIsBonding() {
        Log.e("bluetoothbond", "fun bondIsBonding() called")
        isBonding = true
        isBonded = false
    }

    fun bondIsBonded() {
        Log.e("bluetoothbond", "fun bondIsBonded() called")
        isBonding = false
        isBonded = true
    }

    fun bondIsFalse() {
        Log.e("bluetoothbond", "fun bondIsFalse() called")
        bondIsNone()
    }

    /**
     * Arms a one-shot timer whose type picks the message shown when it finishes: 1 and 2 show lost
     * printer, 3 power off, 4 broken pairing. Types outside 1..4 are ignored. Example: a connect
     * failure arms type 1 for 2000 ms, so the lost-printer message appears after 2 s unless a
     * non-admin success cancels it first.
     */
    private fun runReverseAction(milsec: Int, type: Int) {

        if (type !in 1..4) {
            Log.e(TAG_TIMER, ">>: CREATE TIMER ERROR :: [type >$type<] so return")
            return
        }

        Log.e(TAG_TIMER, ">>: CREATE :: [type >$type<] :: [milsec >$milsec<]")

        cancelCurrentTimer()

        currentTimerType = type

        currentTimer = object : CountDownTimer(milsec.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.e(TAG_TIMER, ">>: TICK [type >$type<] :: [seconds remaining >${(millisUntilFinished / 1000).toDouble()}<]")
            }
            override fun onFinish() {

                Log.e(TAG_TIMER, ">>: FINISH [type >$type<]")

                when (type) {
                    1, 2 -> serviceCallbacks?.onShowMessageLostPrinter()
                    3 -> serviceCallbacks?.onShowMessagePrinterPowerOff()
                    4 -> serviceCallbacks?.onBrokenBLTPair()
                }

            }
        }

        Log.e(TAG_TIMER, ">>: START [type >$type<]")

        currentTimer?.start()
    }

    private fun cancelCurrentTimer() {

        // The type check makes a second cancel a no-op, since the type is reset to -1.
        if (currentTimerType in 1..4) {
            Log.e(TAG_TIMER, ">>: CANCEL [type >$currentTimerType<]")

            currentTimer?.cancel()
            currentTimerType = -1
        }


    }

    private fun getConnect(device: BluetoothDevice): Single<BluetoothSocket> {
        // The socket is created and connected only when subscribed, on the subscribeOn thread, and
        // connect() blocks until it succeeds or throws. A thrown exception becomes onError. If no
        // socket is created, nothing is emitted. connect() is skipped when printDevice is null.
        return Single.create { subscriber: SingleEmitter<BluetoothSocket> ->
            try {
                Log.e(TAG_CONNECT, "before conn")

                socketBLT = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
                if (socketBLT == null) Log.e("bluetooth", "////////////////////socketBLT is null............................")


                else if (!socketBLT!!.isConnected && printDevice != null) {

                    Log.e(TAG_CONNECT, "-->> before connect " + socketBLT!!.connectionType)

                    socketBLT?.connect()
                    Log.e(TAG_CONNECT, "----- after connect()")
                }

                if (socketBLT != null) {
                    Log.e(TAG_CONNECT, "onSayPrinterConnectedNow \u043fow")
                    // This callback runs on the connecting thread, before the main-thread
                    // onSuccess handler.
                    serviceCallbacks?.onSayPrinterConnectedNow()
                    subscriber.onSuccess(socketBLT!!)
                }
            } catch (e: Exception) {
                Log.e(TAG_CONNECT, "fun getConnect() --> CATCH ->> subscriber.onError(e)")
                subscriber.onError(e)
            }
        }
    }

    fun getSocketBLT() = socketBLT

    /**
     * Replaces the socket field without closing the previous socket.
     */
    fun setSocketBLT(socketBLT: BluetoothSocket?) {
        this.socketBLT = socketBLT
    }

    /**
     * Marks the next successful connect as an admin event, so it ends with
     * successConnectBltActions.
     */
    fun setBLTDevice(device: BluetoothDevice) {
        isAdminConnectEvent = true
        printDevice = device
    }

    /**
     * Returns the first bonded device whose address and name both match the saved data, or null if
     * none matches.
     */
    fun getBondedBtDevice(deviceData: BluetoothData): BluetoothDevice? {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices = adapter?.bondedDevices
        if (pairedDevices!!.size > 0) {
            for (device in pairedDevices) {
                if (device.address == deviceData.address) {
                    if (device.name == deviceData.name) {
                        device.uuids
                        return device
                    }
                }
            }
        }
        return null
    }

    /**
     * When not connected, it forces the power-off state (blocking the caller for 2 s) and shows
     * the power-off message unless the loss came from a stream exception. Otherwise it writes only
     * while printerStart is set and a device is saved. A write failure reports status 12 through
     * onResMessage.
     */
    fun sendBytes(printerBytes: ByteArray) {
        Log.e("Bluetooth", "testPrintCount = " + (++testPrintCount))
        Log.e("Bluetooth", "blConnected = $isBtPrinterConnected")

        if (!isBtPrinterConnected) {
            printerPowerOff()

            if (!isBecauseIOException) serviceCallbacks?.onShowMessagePrinterPowerOff()

            Log.e("connectinsocket", "==sendBytes===if-!BLTconnected===> printerPowerOff() & returnToLoginAndShowMessagePrinterPowerOff()")
            return
        }

        if (printerStart) {
            Log.e("Bluetooth", "writed bytes = ")
            if (settings.printDataDevice == null) {
                Log.e("Bluetooth", "NO connect DEVICE")
            } else {
                Log.e("bluettoth", "else to connect2")
                disposableManager.add(writeBytes(printerBytes).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            printerStart = false
                            Log.e("qwerty", "success writeBytes: $printerBytes")
                        }
                    ) { throwable: Throwable? ->
                        Log.e("qwerty", "error writeBytes ------------------------")
                        throwable!!.printStackTrace()
                        serviceCallbacks?.onResMessage(12)
                    }
                )
            }
        }
    }

    /**
     * The output stream is fetched when the Completable is subscribed, on the io thread. A missing
     * stream is turned into an IOException so it reaches onError like a failed write.
     */
    private fun writeBytes(bytes: ByteArray): Completable {
        return Completable.create { subscriber: CompletableEmitter ->
            val outputStream: OutputStream? = socketBLT?.outputStream
            try {
                if (outputStream == null) {
                    throw IOException(")_+)_+)_+)_+)_+)_+ outputStream = null )_+)_+)_+)_+)_+)_+")
                }
                outputStream.write(bytes)
                outputStream.flush()
                subscriber.onComplete()
            } catch (e: IOException) {

                Log.e("WriteBytes:", "eRRor writeBytes to printer")
                subscriber.onError(e)
            }
        }
    }

    /**
     * Starts at most one reader per call, and only when there is a socket and no live reader
     * already exists.
     */
    private fun readPrinterBytes() {
        Log.e("blue", " --- readPrinterBytes() function called... --- ")

        if (settings.printDataDevice == null) Log.e("blue3", "settings.printDataDevice IS NULL --------")
        else Log.e("blue3", "settings.printDataDevice = " + settings.printDataDevice?.address)

        if (socketBLT == null) Log.e("blue3", "socketBLT IS NULL --------")

        if (socketBLT != null) {
            Log.e("bluetooth", "....readPrinterBytes")
            if (socketBLT == null) Log.e("bluetooth", "....bluetoothSocket NUll")
            if (uiHandler == null) {
                Log.e("blue", "uiHandler = null. creating")
                // Handler() binds to the calling thread's looper; here that is the main thread, so
                // posted reports reach callbacks on the main thread.
                uiHandler = Handler()
            }
            if (btStreamReader == null) {
                Log.e("bluetooth6", "btStreamReader is null. creating")
                btStreamReader = BTStreamReader(socketBLT!!)
                Log.e("bluetooth6", "btStreamReader?.start() (1)")
                btStreamReader?.start()
                Log.e("bluetooth6", "btStreamReader?.start() (11)")
            } else if (!btStreamReader!!.isAlive) {
                Log.e("bluetooth6", "btStreamReader is dead. creating")
                btStreamReader = BTStreamReader(socketBLT!!)
                Log.e("bluetooth6", "btStreamReader?.start() (2)")
                btStreamReader?.start()
                Log.e("bluetooth6", "btStreamReader?.start() (22)")
            }
        }
    }


    /**
     * Clears the connected and start flags, blocks the calling thread for 2 s, then closes the
     * socket.
     */
    fun printerPowerOff() {

        Log.e("printerPowerOff", "printerPowerOff")

        isBtPrinterConnected = false
        printerStart = false



        Thread.sleep(2000)
        // The socket is closed, not only dropped, so it and its streams do not stay open
        closeBLTConnection()
        socketBLT = null
    }

    /**
     * Atomic because the reader thread sets it and other threads clear it through seeMessages.
     */
    private val isSkip = AtomicBoolean(false)

    private fun skipMessages() {
        Log.e("isSkip", "Skip messages")
        isSkip.set(true)
    }

    fun seeMessages() {
        Log.e("isSkip", "See messages")
        isSkip.set(false)
    }

    // Интерфейс
    interface PrintServiceCallbacks {
        fun onSayPrinterConnectedNow()
        fun onPendingPrinterConnect()
        fun onRetryPrinterConnection()
        fun onMessageRetryPrinterConnection(deviceAddress: String)
        fun onResMessage(status: Int)
        fun successConnectBltActions()
        fun onShowMessagePrinterPowerOff()
        fun onBrokenBLTPair()
        fun onPrinterLost()
        fun onShowMessageLostPrinter()
        fun onWait()
    }

    /**
     * Hands bound clients the service instance itself, so it only works for clients in the same
     * process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): PrinterService { // Возвращаем текущий инстанс сервиса чтобы имёть доступ из активити
            return this@PrinterService
        }
    }

    /**
     * Only one listener is kept; a new registration replaces the old one.
     */
    fun setCallbacks(callbacks: PrintServiceCallbacks) { // Регистрируем наш интерфейс
        serviceCallbacks = callbacks
    }

    /**
     * Sends an implicit broadcast with just the action and no extras.
     */
    private fun broadcast(action: String) { // Метод посылающий Broadcast
        val intent = Intent(action)
        sendBroadcast(intent)
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {

    }

    override fun onServiceDisconnected(name: ComponentName) {

    }

    /**
     * Status codes for errorFlag. Positive ones match values read from the packet; the special
     * codes ±400014 lie outside the 16-bit range a packet field can hold.
     */
    val PR_SUCCESS = 0 // все ок
    val PR_ERR_CAP = 6
    val PR_ERR_CAP_AND_TAPE = 4
    val PR_ERR_NOT_NOW = 4



    val PR_ERR_WAIT_BECAUSE_CRUTCH_1 = 400014
    val PR_ERR_SKIP_MESSAGE_CRUTCH_3 =  -400014

    val PR_ERR_END_TAPE = 46
    val PR_ERR_END_TAPE_AND_OPEN_CAP = 38

}
