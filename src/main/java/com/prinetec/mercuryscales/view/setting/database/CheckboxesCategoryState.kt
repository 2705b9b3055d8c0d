/*
 * Whether category rows show selectable checkboxes, switched on in delete mode.
 */
package com.prinetec.mercuryscales.view.setting.database

enum class CheckboxesCategoryState {
    UNCHECKABLE,
    CHECKABLE
}
