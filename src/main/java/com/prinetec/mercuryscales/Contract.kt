/*
 * Holds app-wide constants: integer ids for settings pages (160–164) and screens (176–181), which
 * do not overlap, plus a placeholder name string and the device-name strings for the scales and
 * printer.
 */
package com.prinetec.mercuryscales

object Contract {
    const val nullName = "null-name"

    /*Settings Page*/
    const val PAGE_SETTINGS_DEVICES = 160
    const val PAGE_SETTINGS_WIFI = 161
    const val PAGE_SETTINGS_DATABASE = 162
    const val PAGE_SETTINGS_CHECK = 163
    const val PAGE_SETTINGS_ROLE = 164

    /*Screens*/
    const val SCREEN_WELCOME = 176
    const val SCREEN_CATEGORIES = 177
    const val SCREEN_PRODUCTS = 178
    const val SCREEN_SETTINGS = 179
    const val SCREEN_PRODUCT_INFO = 180
    const val SCREEN_SEARCH = 181

    const val POSSIBLE_SCALES_NAME = "PrinetecWS"
    const val POSSIBLE_PRINTER_NAME = "Serial Port Device"
}
