/*
 * Visibility states for the delete button; changeButtonDeleteState maps each state onto the view.
 */
package com.prinetec.mercuryscales.view.setting.database

enum class ButtonDeleteState {
    GONE,
    VISIBLE_INACTIVE,
    VISIBLE_ACTIVE
}
