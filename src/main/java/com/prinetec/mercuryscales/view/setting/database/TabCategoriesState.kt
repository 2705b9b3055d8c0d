/*
 * Marks the categories tab as either ACTIVE or INACTIVE.
 */
package com.prinetec.mercuryscales.view.setting.database

enum class TabCategoriesState {
    ACTIVE, INACTIVE
}
