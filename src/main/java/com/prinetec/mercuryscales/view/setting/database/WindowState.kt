/*
 * Lists screen modes: default, creating or updating a category or good, and showing a good.
 */
package com.prinetec.mercuryscales.view.setting.database

enum class WindowState {
    DEFAULT,
    CATEGORY_CREATE,
    GOOD_CREATE,
    CATEGORY_UPDATE,
    GOOD_UPDATE,
    GOOD_SHOW
}
