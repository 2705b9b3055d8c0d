package com.prinetec.mercuryscales.view.setting.database

/**
 * Same key string the tab fragments read tabPosition from.
 */
private const val ARG_POSITION = "position"
