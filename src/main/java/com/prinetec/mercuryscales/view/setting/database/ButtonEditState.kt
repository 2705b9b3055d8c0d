/*
 * Five looks of the edit button; the CLOSE variants show a close icon instead of the pen.
 */
package com.prinetec.mercuryscales.view.setting.database

enum class ButtonEditState {
    GONE,
    VISIBLE_INACTIVE,
    VISIBLE_INACTIVE_CLOSE,
    VISIBLE_ACTIVE,
    VISIBLE_ACTIVE_CLOSE,
}
