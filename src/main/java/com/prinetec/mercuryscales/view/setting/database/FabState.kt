package com.prinetec.mercuryscales.view.setting.database

/**
 * What the main FAB shows and does; GONE hides it and fabBack.
 */
enum class FabState {
    GONE, ADD, REMOVE, SAVE
}
