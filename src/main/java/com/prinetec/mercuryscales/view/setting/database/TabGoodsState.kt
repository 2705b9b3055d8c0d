/*
 * Marks the goods tab as either ACTIVE or INACTIVE.
 */
package com.prinetec.mercuryscales.view.setting.database

enum class TabGoodsState {
    ACTIVE, INACTIVE
}
