package com.prinetec.mercuryscales.view.setting.checkeditor

import com.prinetec.mercuryscales.data.check.CheckItem
import com.prinetec.mercuryscales.data.check.CheckLine
import com.prinetec.mercuryscales.data.check.CheckObject
import com.prinetec.mercuryscales.data.goods.Goods
import com.prinetec.mercuryscales.model.receipt.ProductReceipt
import com.prinetec.mercuryscales.stubs.PrinterStandIn
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Merkuri-119F label frame as PrinterMerkuri119F builds it from a template. */
@RunWith(RobolectricTestRunner::class)
class PrinterMerkuri119FTest {

    /**
     * Goods coded 42 at 79.0, weighed at 0.198 and summed to 15.64, laid out with the given
     * template lines.
     */
    private fun frame(name: String, vararg lines: CheckLine) =
        PrinterMerkuri119F(Goods(0, name, 1, "", 0, 42, 79.0, 0, -1), ProductReceipt(weight = "0.198", sum = 15.64))
            .compileCheck(CheckObject("t", "", arrayListOf(*lines)), RuntimeEnvironment.getApplication())

    /**
     * Low byte at i, high byte at i + 1.
     */
    private fun u16(f: ByteArray, i: Int) = (f[i].toInt() and 0xFF) or ((f[i + 1].toInt() and 0xFF) shl 8)
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * One text line with a single block. Each read gives a new CheckLine.
     */
    private val nameLine get() = CheckLine("1", 0, 0, 0, 0, 0, arrayListOf(CheckItem("", "Название продукта", 1, 0)))

    /**
     * Frames are built for names N0, N1 and so on until some CRC falls below 0x10, or until 100000
     * frames. Every frame's header and CRC must check out, including those whose CRC needs only
     * one hex digit.
     */
    @Test fun frameHoldsLengthAndCrcDownToCrcsOfOneHexDigit() {
        var lowest = 0xFFFF
        var n = 0
        while (lowest >= 0x10 && n < 100000) {
            val f = frame("N${n++}", nameLine)
            assertEquals(2, f[0].toInt())
            // The length field counts every byte but the first three.
            assertEquals(f.size - 3, u16(f, 1))
            assertEquals(0xA2, f[3].toInt() and 0xFF)
            assertEquals(1, u16(f, 4))
            // The message length leaves out the 8 header bytes and the 2 CRC bytes.
            assertEquals(f.size - 10, u16(f, 6))
            val crc = u16(f, f.size - 2)
            // The message names the frame's name, so a failing name can be rebuilt.
            assertEquals("frame of N${n - 1}", PrinterStandIn.crc16(f, 1, f.size - 2), crc)
            lowest = minOf(lowest, crc)
        }
        assertTrue(lowest < 0x10)
    }

    @Test fun messageCarriesFontCodePagePaddingAndBarcodeDigits() {
        val f = frame("Ёж №5 ß", nameLine,
            CheckLine("1", 0, 0, 1, 1, 1, arrayListOf(CheckItem("Ab", "", 0, 2))),
            CheckLine("1", 1, 1, 0, 0, 0, arrayListOf(CheckItem())),
            CheckLine("1", 1, 2, 0, 0, 0, arrayListOf(CheckItem())))
        val digits = bytes(2, 0, 0, 0, 0, 4, 2, 0, 0, 1, 9, 8) // "2" + code 000042 + 00198 g
        val expected = bytes(0x1B, 0x21, 1, 0xF0, 0xA6, 0x20, 0xFB, 0x35, 0x20, 0) + ByteArray(33) { 0x20 } + bytes(0x0A) +
            bytes(0x1B, 0x21, 0x30) + ByteArray(12) { 0x20 } + bytes(0x41, 0x62, 0x0A) +
            bytes(0x1D, 0x6B, 3) + digits + bytes(0) + bytes(0x1D, 0x6B, 0) + digits + bytes(0) +
            bytes(0x0A, 0x0A, 0x0A, 0x1B, 0x64, 0x30)
        // The message part starts at offset 8 and ends before the two CRC bytes.
        assertArrayEquals(expected, f.copyOfRange(8, f.size - 2))
    }

    @Test fun textWiderThanItsCellIsPrintedWholeInEveryAlignment() {
        // 15 blocks in a line of 14 double-width symbols: cells of width 0, left, centre and right
        val f = frame("N", CheckLine("1", 0, 0, 1, 0, 1, ArrayList((0 until 15).map { CheckItem("x", "", 0, it % 3) })))
        // Each of the 15 blocks still prints its one 'x', even in a cell of width 0.
        assertEquals(15, f.copyOfRange(8, f.size - 2).count { it == 'x'.code.toByte() })
    }
}
