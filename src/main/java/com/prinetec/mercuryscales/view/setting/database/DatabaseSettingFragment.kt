package com.prinetec.mercuryscales.view.setting.database

/**
 * Request code for the photo picker result, matched when the result returns.
 */
private const val CODE_PICK_PHOTO = 711
