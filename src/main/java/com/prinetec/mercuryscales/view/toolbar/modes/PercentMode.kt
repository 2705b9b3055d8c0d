/*
 * Gives the current weight as a percentage of a reference weight. While the reference is zero,
 * calc returns false and keeps the old result.
 */
package com.prinetec.mercuryscales.view.toolbar.modes

class PercentMode() {
    var itemWeight100: Double = 0.0
    var countResult: Double = 0.0
    var currentWeight: Double = 0.0


    fun calc(): Boolean {
        if (itemWeight100 == 0.0) {
            return false
        } else {
            // Example: 50 over 200 gives 25.
            countResult = (currentWeight / itemWeight100) * 100
            return true
        }
    }

    fun reset() {
        itemWeight100 = 0.0
        countResult = 0.0
    }

}
