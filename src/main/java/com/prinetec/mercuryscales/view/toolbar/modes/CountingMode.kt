/*
 * Counts pieces. makeSingle divides the current weight by a sample count to get one piece's
 * weight. calc divides the weight by that, rounds to the nearest whole number and floors it at
 * zero.
 */
package com.prinetec.mercuryscales.view.toolbar.modes

class CountingMode() {

    var itemWeight: Double = 0.0
    var count: Int = 0
    var single: Double = 0.0
    var countResult: Int = 0
    var currentWeight: Double = 0.0


    fun makeSingle(newCount: Int) {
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
            // Example: a unit of 2.5 and a weight of 10.4 give 4.16, rounded to 4.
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
