package com.prinetec.mercuryscales.view.setting.database

/**
 * Screen modes: OFF views only, EDIT adds and updates, DELETE selects rows.
 */
enum class EditMode {
    OFF,
    EDIT,
    DELETE
}
