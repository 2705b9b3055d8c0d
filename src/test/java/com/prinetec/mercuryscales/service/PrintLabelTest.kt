package com.prinetec.mercuryscales.service

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.stubs.AppHost
import com.prinetec.mercuryscales.stubs.Devices
import com.prinetec.mercuryscales.stubs.PrinterStandIn
import com.prinetec.mercuryscales.stubs.Ui.addApples
import com.prinetec.mercuryscales.stubs.Ui.await
import com.prinetec.mercuryscales.stubs.Ui.shownText
import com.prinetec.mercuryscales.stubs.Ui.str
import com.prinetec.mercuryscales.stubs.Ui.tapText
import com.prinetec.mercuryscales.stubs.Ui.views
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** J16 printing a label and J17 the printer link, through the app's views and the stand-in printer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class PrintLabelTest {
    @After fun tearDown() = AppHost.stop()

    private val printer get() = Devices.printer!!

    @Test fun printKeyPrintsTheLabelFromTheTemplateAndClearsTheEntry() {
        startWithGoods(0.2)
        tapText("Тара")
        await(5000) { byId(R.id.indicationTare).visibility == View.VISIBLE }
        Devices.scales!!.weightKg = 1.45
        chooseGoods()
        tapText("Печать")
        await(10000) { printer.labels.size == 1 }
        val label = printer.labels[0]
        assertEquals(listOf<String>(), printer.errors) // length and CRC held
        assertTrue(label.file.readText(), label.lines.any { it.trim() == "Яблоки" })
        assertTrue(label.lines.any { it.trim().split(Regex(" +")) == listOf("1.250", "89.9", "112.38") })
        assertEquals(listOf("EAN-13 200000701250"), label.barcodes)
        await(5000) { successShown() }
        assertEquals("", (byId(R.id.editCodeProduct) as TextView).text.toString())
        assertNotEquals(View.VISIBLE, byId(R.id.indicationTare).visibility)
    }

    @Test fun printIsRefusedWithoutGoodsOrWeight() {
        startWithGoods(1.25)
        chooseGoods()
        tapText("✕"); tapText("Печать") // goods dropped just as the key is pressed
        await(5000) { shownText(str(R.string.add_choose_product_for_scaling_str)) }
        tapText(str(android.R.string.yes))
        chooseGoods()
        Devices.scales!!.weightKg = 0.0; tapText("Печать") // goods lifted just as the key is pressed
        await(5000) { shownText("Положите товар на платформу") }
        AppHost.run(1000)
        assertEquals(0, printer.labels.size)
    }

    @Test fun lostPrinterIsShownRefusesPrintingAndIsReconnected() {
        startWithGoods(1.25)
        await(5000) { printerIcon() == true }
        printer.powerOff()
        await(8000) { shownText(str(R.string.no_connect_printer)) && printerIcon() == false }
        chooseGoods()
        tapText("Печать")
        printer.powerOn() // the wait timer's next try
        await(15000) { printerIcon() == true }
        assertFalse(shownText(str(R.string.no_connect_printer)))
        assertEquals(0, printer.labels.size)
        tapText("Печать")
        await(10000) { printer.labels.size == 1 }
    }

    @Test fun printerRepliesAreReportedEachWithItsCode() {
        startWithGoods(1.25)
        await(5000) { printerIcon() == true }
        val fromPrinter = shadowOf(printer.device.createRfcommSocketToServiceRecord(PrinterStandIn.SPP)).inputStreamFeeder
        fun send(vararg b: Byte) { fromPrinter.write(b); fromPrinter.flush() }
        send(*reply(14, 46), *reply(0, 0)) // paper out, at once followed by a success frame
        await(5000) { shownText("Закончилась лента в принтере!") }
        tapText("OK")
        send(5) // an error byte, its code in the next read: cover open
        AppHost.run(300)
        send(6)
        await(5000) { shownText("Открыта крышка принтера!") }
        tapText("OK")
        send(0, 5) // a stray byte, then an error byte ending the read: its code comes next
        AppHost.run(300)
        send(38)
        await(5000) { shownText("Закончилась лента и открыта крышка принтера!") }
        tapText("OK")
        send(5)
        AppHost.run(300)
        send(6, 0) // the code, a stray byte after it
        await(5000) { shownText("Открыта крышка принтера!") }
        tapText("OK")
        send(*reply(0, 0))
        await(5000) { successShown() }
    }

    @Test fun failedReconnectWhileBondingOffersRetryAndGiveUp() {
        startWithGoods(1.25)
        await(5000) { printerIcon() == true }
        printer.powerOff()
        shadowOf(printer.device).setBondState(BluetoothDevice.BOND_BONDING) // being paired again, as the system tells
        AppHost.app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer.device))
        await(12000) { shownText("Повторить") }
        assertNull(printerService().getSocketBLT()) // the failed socket is closed, so the next try connects anew
        tapText("Повторить")
        await(5000) { shownText("Пожалуйста, подождите...") && !shownText("Отмена") }
        await(8000) { !shownText("Пожалуйста, подождите...") }
        await(12000) { shownText("Отмена") }
        tapText("Отмена") // gives up: the next failures report the lost printer
        await(12000) { shownText("Нет соединения с принтером! Проверьте подключение и повторите попытку.") }
    }

    @Test fun printWhileTheLinkIsMarkedDownClosesItsSocket() {
        startWithGoods(1.25)
        await(5000) { printerIcon() == true }
        val socket = printerService().getSocketBLT()!!
        printerService().isBtPrinterConnected = false // marked down while its socket is still open
        printerService().sendBytes(byteArrayOf(2))
        assertFalse(socket.isConnected)
    }

    @Test fun stoppedServiceStopsAtOnceAndTriesThePrinterNoMore() {
        AppHost.start(setUp = true, printer = true)
        val service = Robolectric.buildService(PrinterService::class.java).create()
        service.get().startWaitTimer(true) // retrying, as after a lost printer
        val start = System.currentTimeMillis()
        service.destroy()
        assertTrue(System.currentTimeMillis() - start < 1000)
        AppHost.run(6000)
        assertNull(service.get().getSocketBLT())
    }

    private fun startWithGoods(kg: Double) {
        AppHost.start(setUp = true, printer = true, weightKg = kg)
        addApples()
    }

    /** Types the goods' code 7 and waits until its stable price and cost show. */
    private fun chooseGoods() {
        tapText("7")
        await(5000) { (byId(R.id.textCurPrice) as TextView).text == "89.90" && byId(R.id.textCurCost).isShown }
        AppHost.run(1200)
    }

    /** The toolbar's printer icon as Glide drew it: true "yes", false "no". */
    private fun printerIcon(): Boolean? {
        val d = (byId(R.id.printerStatus) as ImageView).drawable as? BitmapDrawable ?: return null
        val from = shadowOf(d.bitmap).description
        return if ("ic_printer_yes" in from) true else if ("ic_printer_no" in from) false else null
    }

    private fun successShown() = views().any {
        it.id == R.id.imageDialog && it.isShown && shadowOf((it as ImageView).drawable).createdFromResId == R.drawable.print_ready
    } && !views().any { it.id == R.id.messageDialog && it.isShown }

    /** A status frame as the printer sends it: 02 | LEN 8 | A2 | KKT status | result | printer status | CRC. */
    private fun reply(result: Int, status: Int): ByteArray {
        val r = byteArrayOf(2, 8, 0, 0xA2.toByte(), 0, 0, result.toByte(), 0, status.toByte(), 0, 0)
        val crc = PrinterStandIn.crc16(r, 1, 9)
        return r.also { it[9] = crc.toByte(); it[10] = (crc shr 8).toByte() }
    }

    private fun byId(id: Int) = AppHost.activity.findViewById<View>(id)
    private fun printerService() = ReflectionHelpers.getField<PrinterService>(AppHost.activity, "printerService")
}
