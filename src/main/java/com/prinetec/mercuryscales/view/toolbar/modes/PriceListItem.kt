/*
 * One accumulated entry: a title with its weight and cost.
 */
package com.prinetec.mercuryscales.view.toolbar.modes

data class PriceListItem(
    var title: String,
    var weight: Double,
    var cost: Double
)
