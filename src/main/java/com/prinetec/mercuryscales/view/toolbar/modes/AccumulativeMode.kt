/*
 * Keeps a list of weighed items and their total cost. commit and remove change the list, recompute
 * result as the sum of costs and notify the IAccumulative listener. reset clears both and notifies
 * it.
 */
package com.prinetec.mercuryscales.view.toolbar.modes

class AccumulativeMode(
    val events: IAccumulative
) {

    val priceList = ArrayList<PriceListItem>()
    var result: Double = 0.0

    fun commit(title: String, weight: Double, cost: Double): Boolean {
        // Zero or negative weight or cost is rejected without notifying anyone.
        if (weight <= 0.0 || cost <= 0.0) return false
        priceList.add(PriceListItem(title, weight, cost))
        calc()
        events.onChange()
        return true
    }

    fun remove(itemIndex: Int) {
        priceList.removeAt(itemIndex)
        calc()
        events.onChange()
    }

    fun calc() {
        result = 0.0
        priceList.forEach {
            result += it.cost
        }
    }

    fun reset() {
        result = 0.0
        priceList.clear()
        events.onChange()
    }

}
