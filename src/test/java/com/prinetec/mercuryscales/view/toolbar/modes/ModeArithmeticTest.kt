/*
 * Checks the arithmetic of four scale modes: each test sets currentWeight and the mode's inputs,
 * calls calc or commit, reads the fields these set, then feeds a refused or edge input and checks
 * what remains.
 */
package com.prinetec.mercuryscales.view.toolbar.modes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModeArithmeticTest {

    @Test
    fun countingRoundsToWholePiecesAndNeverBelowZero() {
        val mode = CountingMode()
        mode.currentWeight = 0.5
        // The single weight becomes 0.5 / 10 = 0.05, the divisor for the counts below.
        mode.makeSingle(10)
        assertEquals(0.05, mode.getSingleWeight(), 1e-9)
        mode.currentWeight = 0.776
        mode.calc()
        // 0.776 / 0.05 = 15.52 gives 16, so the count is rounded, not cut off.
        assertEquals(16, mode.countResult)
        mode.currentWeight = -0.2
        mode.calc()
        // A negative weight gives 0 pieces, not a negative count.
        assertEquals(0, mode.countResult)
        mode.reset()
        mode.calc()
        assertEquals(0, mode.countResult)
    }

    @Test
    fun compareMarksAboveWithinBelowAndRefusesBadBounds() {
        val mode = CompareMode()
        mode.bottomWeight = 1.0
        mode.topWeight = 2.0
        mode.currentWeight = 2.5
        assertTrue(mode.calc())
        assertEquals(listOf(1, 0, 0), listOf(mode.a, mode.b, mode.c))
        mode.currentWeight = 1.0
        mode.calc()
        // A weight equal to bottomWeight counts as within, so the lower bound is inclusive.
        assertEquals(listOf(0, 1, 0), listOf(mode.a, mode.b, mode.c))
        mode.currentWeight = 0.5
        mode.calc()
        assertEquals(listOf(0, 0, 1), listOf(mode.a, mode.b, mode.c))
        mode.bottomWeight = 3.0
        // With the bottom above the top, calc returns false and clears all three marks.
        assertFalse(mode.calc())
        assertEquals(listOf(0, 0, 0), listOf(mode.a, mode.b, mode.c))
        // exactly on the top threshold: neither above nor within; equal thresholds are refused
        mode.bottomWeight = 1.0
        mode.currentWeight = 2.0
        assertTrue(mode.calc())
        assertEquals(listOf(0, 0, 0), listOf(mode.a, mode.b, mode.c))
        mode.bottomWeight = 2.0
        assertFalse(mode.calc())
    }

    @Test
    fun percentOfReferenceAndNoReferenceKeepsResult() {
        val mode = PercentMode()
        mode.itemWeight100 = 0.5
        mode.currentWeight = 0.25
        assertTrue(mode.calc())
        // 0.25 is half of the 0.5 reference, giving 50 percent.
        assertEquals(50.0, mode.countResult, 1e-9)
        mode.itemWeight100 = 0.0
        mode.currentWeight = 1.0
        assertFalse(mode.calc())
        // A zero reference makes calc return false and leaves the earlier 50 in countResult.
        assertEquals(50.0, mode.countResult, 1e-9)
    }

    @Test
    fun accumulativeRefusesZeroWeightOrCost() {
        var changes = 0
        val mode = AccumulativeMode(object : IAccumulative { override fun onChange() { changes++ } })
        assertFalse(mode.commit("a", 0.0, 5.0))
        assertFalse(mode.commit("a", 1.0, 0.0))
        // Neither term can be negative, so a sum of 0 shows that no entry was added and onChange
        // never ran.
        assertEquals(0, mode.priceList.size + changes)
    }
}
