/*
 * Plain JUnit tests on CheckLine's symbol-width arithmetic and on a new CheckItem's defaults.
 */
package com.prinetec.mercuryscales.data.check

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CheckLineTest {

    @Test
    fun lineWidthFollowsFontWidthAndItemCount() {
        val line = CheckLine()
        // Default line: 40; double width halves this to 20; the 14x30 font with double width gives
        // 14 for the parser and 28 from getMaxSymbols.
        assertEquals(40, CheckLine.getMaxSymbolsParser(line))
        line.font_width = CheckLine.FONT_WIDTH_DOUBLE
        assertEquals(20, CheckLine.getMaxSymbolsParser(line))
        line.font = CheckLine.FONT_SIZE_14X30
        assertEquals(14, CheckLine.getMaxSymbolsParser(line))
        assertEquals(28, CheckLine.getMaxSymbols(line))
        line.font_width = CheckLine.FONT_WIDTH_NORMAL
        line.items = arrayListOf(CheckItem(), CheckItem(), CheckItem())
        // Three items in a 14x30 normal-width line get 9 symbols each.
        assertEquals(9, CheckLine.getMaxSymbolsEdit(line))
    }

    @Test
    fun newItemIsCenteredText() {
        val item = CheckItem()
        assertEquals(CheckItem.ITEM_TYPE_TEXT, item.type)
        assertEquals(CheckItem.ALIGN_CENTER, item.align)
    }

    @Test
    fun blocksClippedToTheEditWidthFitThePrintedLine() {
        // Covers all 16 combinations of font, width and item count from 1 to 4.
        for (font in 0..1) for (width in 0..1) for (n in 1..4) {
            val line = CheckLine(font = font, font_width = width, items = ArrayList(List(n) { CheckItem() }))
            val edit = CheckLine.getMaxSymbolsEdit(line)
            assertTrue(edit * n <= CheckLine.getMaxSymbolsParser(line))
            // A 41-character string is clipped to exactly the edit width.
            assertEquals(edit, ClippedString.create("x".repeat(41), edit).textStart.length)
        }
        assertEquals(40, CheckLine.getMaxSymbols(CheckLine(font_width = CheckLine.FONT_WIDTH_DOUBLE)))
    }
}
