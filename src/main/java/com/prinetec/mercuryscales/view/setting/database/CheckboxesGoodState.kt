/*
 * Whether goods rows show selectable checkboxes, switched on in delete mode.
 */
package com.prinetec.mercuryscales.view.setting.database

enum class CheckboxesGoodState {
    UNCHECKABLE,
    CHECKABLE
}
