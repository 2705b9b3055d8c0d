// Stand-in for the BLE scales: advertises Contract.POSSIBLE_SCALES_NAME, answers connectGatt through Robolectric's GATT shadows, notifies 8-byte weight packets.
package com.prinetec.mercuryscales.stubs

import android.bluetooth.*
import android.bluetooth.BluetoothGattCharacteristic as Chara
import android.bluetooth.le.*
import android.os.*
import com.prinetec.mercuryscales.Contract
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.util.UUID

class ScalesStandIn(val address: String = "C8:FD:19:4A:70:01") {
    companion object {
        // BleService.handleFoundCharacteristic looks for these two; the service UUID (not checked) is their family's base
        val SERVICE: UUID = UUID.fromString("d973f2e0-b19e-11e2-9e96-0800200c9a66")
        val NOTIFY: UUID = UUID.fromString("d973f2e1-b19e-11e2-9e96-0800200c9a66")
        val WRITE: UUID = UUID.fromString("d973f2e2-b19e-11e2-9e96-0800200c9a66")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /** Gross load on the platter in kg (1 raw unit = 0.1 g) and the stable flag. */
    @Volatile var weightKg = 0.0
    @Volatile var stable = true
    /** Battery in mV (the toolbar shows (mV - 3200) / 10 %), mains power, charger, ADC overload. */
    @Volatile var batteryMv = 4000
    @Volatile var powerConnected = false
    @Volatile var charger = false
    @Volatile var adcOverload = false
    /** Period of notifications on the main looper; 0: only on [send]. */
    var periodMs = 200L
    var powered = true
        private set
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    var gatt: BluetoothGatt? = null
        private set

    private var chara: Chara? = null
    private var cccd: BluetoothGattDescriptor? = null
    private val main = Handler(Looper.getMainLooper())
    private var lastAdvert = 0L
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            if (!linked() && SystemClock.uptimeMillis() - lastAdvert >= 1000) advertise()
            if (periodMs > 0) send()
            main.postDelayed(this, if (periodMs in 1..999) periodMs else 1000)
        }
    }

    fun install(): ScalesStandIn {
        Shadow.extract<ShadowBluetoothDevice>(device).apply {
            setName(Contract.POSSIBLE_SCALES_NAME); setType(BluetoothDevice.DEVICE_TYPE_LE)
            setGattConnectionInterceptor { g -> onConnect(g) }
        }
        running = true
        main.post(tick)
        return this
    }

    fun stop() { running = false; main.removeCallbacks(tick) }

    /** Notifies one packet now if the link is up and the app has enabled notifications (CCCD). */
    fun send(): Boolean {
        val g = gatt ?: return false
        val c = chara ?: return false
        if (!powered || !linked() || cccd?.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) != true) return false
        val p = packet()
        c.value = p
        Shadow.extract<ShadowBluetoothGatt>(g).gattCallback.onCharacteristicChanged(g, c, p)
        return true
    }

    /** As WorkspaceViewModel.parseByProtocol reads it: LE16 battery mV, LE32 raw weight, status flags, calibration flags. */
    fun packet(): ByteArray {
        val raw = Math.round(weightKg * 10000).toInt()
        val f = (if (stable) 1 else 0) or (if (raw in -10..10) 2 else 0) or (if (powerConnected) 0x10 else 0) or
            (if (charger) 0x20 else 0) or (if (adcOverload) 0x40 else 0)
        return byteArrayOf(batteryMv.toByte(), (batteryMv shr 8).toByte(),
            raw.toByte(), (raw shr 8).toByte(), (raw shr 16).toByte(), (raw shr 24).toByte(), f.toByte(), 0)
    }

    /** Off: the link drops (STATE_DISCONNECTED), connects go unanswered until [powerOn]. */
    fun powerOff() {
        powered = false
        if (linked()) Shadow.extract<ShadowBluetoothGatt>(gatt!!).notifyDisconnection(address)
    }

    fun powerOn() { powered = true }

    private fun linked() = gatt?.let { val s = Shadow.extract<ShadowBluetoothGatt>(it); s.isConnected && !s.isClosed } == true

    private fun onConnect(g: BluetoothGatt) {
        if (!powered) return // BleService's own 5 s timer tries again
        val c = Chara(NOTIFY, Chara.PROPERTY_NOTIFY or Chara.PROPERTY_READ, Chara.PERMISSION_READ)
        val d = BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)
        c.addDescriptor(d)
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(c)
        service.addCharacteristic(Chara(WRITE, Chara.PROPERTY_WRITE or Chara.PROPERTY_WRITE_NO_RESPONSE, Chara.PERMISSION_WRITE))
        val sg = Shadow.extract<ShadowBluetoothGatt>(g)
        sg.addDiscoverableService(service) // discoverServices() answers with it; writeDescriptor() is acknowledged by the shadow
        sg.allowCharacteristicNotification(c)
        gatt = g; chara = c; cccd = d
        // connectGatt returns (BleService keeps the handle), then the link comes up
        main.post { if (gatt === g && powered && !sg.isClosed) sg.notifyConnection(address) }
    }

    // To the scans the app started (kept by ShadowBluetoothLeScanner), on the main looper as on a device
    private fun advertise() {
        lastAdvert = SystemClock.uptimeMillis()
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        if (!powered || scanner == null) return
        val n = Contract.POSSIBLE_SCALES_NAME.toByteArray()
        val u = ByteArray(16) { i -> ((if (i < 8) SERVICE.leastSignificantBits else SERVICE.mostSignificantBits) shr (8 * (i % 8))).toByte() }
        val adv = byteArrayOf(2, 1, 6, (n.size + 1).toByte(), 9) + n + byteArrayOf(17, 7) + u
        val result = ScanResult(device, ScanRecord.parseFromBytes(adv), -58, SystemClock.elapsedRealtimeNanos())
        val scans = try { Shadow.extract<ShadowBluetoothLeScanner>(scanner).activeScans.toList() } catch (e: ConcurrentModificationException) { return }
        for (s in scans) {
            val f = s.scanFilters()
            if (f.isNullOrEmpty() || f.any { it.matches(result) }) s.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }
}
