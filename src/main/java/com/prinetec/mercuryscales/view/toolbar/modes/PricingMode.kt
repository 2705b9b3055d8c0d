/*
 * Works out a piece count from a unit weight. makeSingle stores the current weight divided by the
 * sample count. calc sets countResult to the rounded, non-negative count, or to zero if no unit
 * weight is set.
 */
package com.prinetec.mercuryscales.view.toolbar.modes

class PricingMode() {

    var itemWeight: Double = 0.0
    var count: Int = 0
    var single: Double = 0.0
    var countResult: Int = 0
    var currentWeight: Double = 0.0


    fun makeSingle(newCount: Int) {
        // Example: 12.0 over 4 pieces stores 3.0.
        single = currentWeight / newCount
        count = newCount
    }

    fun getSingleWeight(): Double {
        return single
    }

    fun calc(): Boolean {
        if (single == 0.0) {
            countResult = 0
            return true
        } else {
            countResult = Math.max(Math.rint(currentWeight / single).toInt(), 0)
            return true
        }
    }

    fun reset() {
        itemWeight = 0.0
        count = 0
        single = 0.0
    }

}
