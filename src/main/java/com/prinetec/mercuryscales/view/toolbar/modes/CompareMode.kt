/*
 * Places the current weight against a bottom and a top limit by setting at most one of the flags
 * a, b, c. calc returns false and clears every flag when both limits are zero or the bottom is not
 * below the top. Otherwise it returns true. reset clears the limits and countResult but keeps the
 * flags and the current weight.
 */
package com.prinetec.mercuryscales.view.toolbar.modes

class CompareMode {

    var topWeight: Double = 0.0
    var bottomWeight: Double = 0.0
    var currentWeight: Double = 0.0
    var countResult: Int = 0
    var isStableWeight: Boolean = false
    var isSound: Boolean = false

    // a: above the top weight, b: within the range, c: below the bottom weight
    var a = 0
    var b = 0
    var c = 0


    fun calc(): Boolean {
        if (topWeight == 0.0 && bottomWeight == 0.0) {
            clearRanges()
            return false
        } else if (bottomWeight >= topWeight || (topWeight == 0.0 && bottomWeight > 0.0)) {
            clearRanges()
            return false
        } else if (currentWeight >= bottomWeight && currentWeight < topWeight) {
            a = 0
            b = 1
            c = 0
        } else if (currentWeight > topWeight){
            a = 1
            b = 0
            c = 0
        } else if (currentWeight < bottomWeight) {
            a = 0
            b = 0
            c = 1
        } else {
            clearRanges()
        }
        return true
    }

    private fun clearRanges() {
        a = 0
        b = 0
        c = 0
    }
    fun reset() {
        topWeight = 0.0
        bottomWeight = 0.0
        countResult = 0
    }
}
