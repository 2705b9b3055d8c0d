// Stand-in for the bonded label printer: serves Robolectric's RFCOMM socket, checks and decodes Merkuri-119F frames into target/printer/label-N.txt, answers status frames.
package com.prinetec.mercuryscales.stubs

import android.bluetooth.*
import android.content.Context
import android.content.Intent
import android.os.*
import com.prinetec.mercuryscales.Contract
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.io.*
import java.util.Collections
import java.util.UUID

/**
 * Plays a bonded Bluetooth label printer. install() starts a main-looper watch that checks every
 * 250 ms: when discovery starts it broadcasts that, plus the device found while powered, then
 * broadcasts discovery finished and cancels discovery after discoveryMs. install() also starts a
 * daemon thread that serves one RFCOMM link at a time. Bytes from a link are buffered, split into
 * frames at byte 2 by their little-endian length, and checked for CRC, command and message length.
 * Good frames are decoded into label-N.txt and labels, bad ones into errors, and each gets a
 * status reply. After powerOff, links end and connects fail until powerOn; stop() ends both loops.
 */
class PrinterStandIn(val context: Context, val address: String = "00:15:83:2C:51:07", var outDir: File = File("target/printer")) {
    companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        /** Reply result codes (bytes 6-7): 0 printed; PrinterService shows the others as 99. */
        const val OK = 0
        const val ERR_FRAME = 1
        const val ERR_COMMAND = 2

        /** As PrinterMerkuri119F.MessageStruct.CRC16: poly 0x1021, init 0xFFFF, MSB first, no final XOR. */
        fun crc16(b: ByteArray, from: Int, to: Int): Int {
            var crc = 0xFFFF
            for (k in from until to) {
                crc = crc xor ((b[k].toInt() and 0xFF) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            }
            return crc and 0xFFFF
        }

        /** PrinterMerkuri119F.sm read backwards (chars it does not map it sends as 0). */
        fun char(v: Int): Char = when (v) {
            in 0x20..0x7E -> v.toChar()
            in 0x80..0xAF -> 'А' + (v - 0x80)
            in 0xE0..0xEF -> 'р' + (v - 0xE0)
            0xF0 -> 'Ё'; 0xF1 -> 'ё'; 0xFB -> '№'
            else -> '?'
        }
    }

    class Label(val lines: List<String>, val barcodes: List<String>, val file: File)

    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    val labels: MutableList<Label> = Collections.synchronizedList(ArrayList())
    val errors: MutableList<String> = Collections.synchronizedList(ArrayList())
    @Volatile private var connected = false
    @Volatile var powered = true
        private set
    var discoveryMs = 12000L

    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var running = false
    @Volatile private var socket: BluetoothSocket? = null
    private var thread: Thread? = null
    private var discovering = false
    private var discoveryEnd = 0L

    // Classic discovery as the system runs it once the app has called startDiscovery()
    private val watch = object : Runnable {
        override fun run() {
            if (!running) return
            if (adapter.isDiscovering && !discovering) {
                broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null)
                if (powered) broadcast(BluetoothDevice.ACTION_FOUND, device)
                discoveryEnd = SystemClock.uptimeMillis() + discoveryMs
            } else if (adapter.isDiscovering && SystemClock.uptimeMillis() >= discoveryEnd) adapter.cancelDiscovery()
            if (discovering && !adapter.isDiscovering) broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null)
            discovering = adapter.isDiscovering
            main.postDelayed(this, 250)
        }
    }

    fun install(): PrinterStandIn {
        Shadow.extract<ShadowBluetoothDevice>(device).apply {
            setName(Contract.POSSIBLE_PRINTER_NAME); setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
            setBondState(BluetoothDevice.BOND_BONDED); setUuids(arrayOf(ParcelUuid(SPP)))
        }
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setBondedDevices((adapter.bondedDevices ?: emptySet()) + device)
        ShadowBluetoothDevice.reset()
        running = true
        main.post(watch)
        thread = Thread({ serve() }, "PrinterStandIn").apply { isDaemon = true; start() }
        return this
    }

    fun stop() { running = false; main.removeCallbacks(watch); thread?.interrupt() }

    /** Off: the link drops (end of stream, ACL_DISCONNECTED), connects fail until [powerOn]. */
    fun powerOff() {
        powered = false
        socket?.let { if (connected) try { Shadow.extract<ShadowBluetoothSocket>(it).inputStreamFeeder.close() } catch (e: IOException) {} }
    }

    fun powerOn() { powered = true }

    /** Waits (real time) until [n] labels are printed. */
    fun awaitLabels(n: Int, timeoutMs: Long = 5000): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (labels.size < n && System.currentTimeMillis() < end) Thread.sleep(10)
        return labels.size >= n
    }

    private fun broadcast(action: String, dev: BluetoothDevice?) {
        val i = Intent(action)
        if (dev != null) i.putExtra(BluetoothDevice.EXTRA_DEVICE, dev).putExtra(BluetoothDevice.EXTRA_NAME, dev.name)
        context.sendBroadcast(i)
    }

    private fun closed(ss: ShadowBluetoothSocket) = ReflectionHelpers.getField<Any>(ss, "state").toString() == "CLOSED"

    // The shadow hands out one static socket until reset(): one per link
    private fun serve() = try {
        while (running) {
            val s = device.createRfcommSocketToServiceRecord(SPP)
            val ss = Shadow.extract<ShadowBluetoothSocket>(s)
            socket = s
            if (powered) {
                ss.blockConnect()
                while (running && powered && !s.isConnected && !closed(ss)) Thread.sleep(10)
            }
            if (!running) break
            if (!powered) {
                ss.setConnectException(IOException("read failed, socket might closed or timeout, read ret: -1"))
                s.close()
                while (running && !powered) Thread.sleep(50)
            } else if (!closed(ss)) {
                connected = true
                broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device) // queued before connect() returns, as the system does
                ss.unblockConnect()
                link(s, ss)
                connected = false
                if (running) broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device)
            }
            ShadowBluetoothDevice.reset()
        }
    } catch (e: InterruptedException) {}

    private fun link(s: BluetoothSocket, ss: ShadowBluetoothSocket) {
        val sink = ss.outputStreamSink
        var data = ByteArray(0)
        var last = System.currentTimeMillis()
        while (running && powered && s.isConnected) {
            val n = try { sink.available() } catch (e: IOException) { return }
            if (n == 0) {
                if (data.isNotEmpty() && System.currentTimeMillis() - last > 300) { reject("short frame", ss); data = ByteArray(0) }
                Thread.sleep(10); continue
            }
            val chunk = ByteArray(n)
            data += chunk.copyOf(sink.read(chunk))
            last = System.currentTimeMillis()
            while (true) {
                val stx = data.indexOf(2.toByte())
                if (stx < 0) { data = ByteArray(0); break }
                data = data.copyOfRange(stx, data.size)
                if (data.size < 3) break
                val total = 3 + u16(data, 1)
                if (data.size < total) break
                frame(data.copyOf(total), ss)
                data = data.copyOfRange(total, data.size)
            }
        }
    }

    private fun u16(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

    // PrinterMerkuri119F.MessageStruct.compile: 02 | LEN u16 (bytes after it) | A2 | 01 00 | MLEN u16 | MESSAGE | CRC u16 of LEN..MESSAGE
    private fun frame(f: ByteArray, ss: ShadowBluetoothSocket) {
        if (f.size < 10) return reject("short frame", ss)
        val crc = crc16(f, 1, f.size - 2)
        if (u16(f, f.size - 2) != crc) return reject("bad CRC", ss)
        if (f[3] != 0xA2.toByte() || u16(f, 4) != 1) return reject("unknown command", ss, ERR_COMMAND)
        if (u16(f, 6) != f.size - 10) return reject("bad message length", ss)
        val m = f.copyOfRange(8, f.size - 2)
        val lines = ArrayList<String>()
        val codes = ArrayList<String>()
        var i = 0
        while (i < m.size) {
            val cmd = if (i + 2 < m.size) (m[i].toInt() shl 8) or m[i + 1].toInt() else 0
            when {
                m[i].toInt() == 0x0A -> { lines.add(""); i++ }
                cmd == 0x1B21 -> { // ESC ! font, text, LF
                    val end = (i + 3 until m.size).firstOrNull { m[it].toInt() == 0x0A } ?: return reject("text without LF", ss, ERR_COMMAND)
                    lines.add(String(CharArray(end - i - 3) { char(m[i + 3 + it].toInt() and 0xFF) }).trimEnd())
                    i = end + 1
                }
                cmd == 0x1B64 -> { lines.add("--- cut ---"); i += 3 } // ESC d n
                cmd == 0x1D6B -> { // GS k type, digits as values 0..9, 00
                    val type = when (m[i + 2].toInt()) { 2 -> "EAN-13"; 3 -> "EAN-8"; 0 -> "UPC-A"; else -> return reject("barcode type", ss, ERR_COMMAND) }
                    var e = i + 3
                    while (e < m.size && m[e] in 0..9) e++
                    val digits = String(CharArray(maxOf(0, e - 1 - (i + 3))) { '0' + m[i + 3 + it].toInt() })
                    val ok = m[e - 1].toInt() == 0 && digits.length in when (type) { "EAN-13" -> 12..13; "EAN-8" -> 7..8; else -> 11..12 }
                    if (!ok) return reject("bad $type digits", ss, ERR_COMMAND)
                    codes.add("$type $digits"); lines.add("[$type $digits]")
                    i = e
                }
                else -> return reject("unknown byte at $i", ss, ERR_COMMAND)
            }
        }
        outDir.mkdirs()
        val file = File(outDir, "label-${labels.size + 1}.txt")
        file.writeText(lines.joinToString("\n", postfix = "\n"))
        labels.add(Label(lines, codes, file))
        reply(OK, ss)
    }

    private fun reject(why: String, ss: ShadowBluetoothSocket, code: Int = ERR_FRAME) { errors.add(why); reply(code, ss) }

    // Read by PrinterService.BTStreamReader: 02 | LEN 8 | A2 | KKT status u16 | result u16 | printer status | CRC u16
    private fun reply(result: Int, ss: ShadowBluetoothSocket) {
        val r = byteArrayOf(2, 8, 0, 0xA2.toByte(), 0, 0, result.toByte(), (result shr 8).toByte(), 0, 0, 0)
        val crc = crc16(r, 1, 9)
        r[9] = crc.toByte(); r[10] = (crc shr 8).toByte()
        try { ss.inputStreamFeeder.apply { write(r); flush() } } catch (e: IOException) { errors.add("reply lost") }
    }
}
