/*
 * Lists the authentication schemes a Wi-Fi capability entry can name.
 */
package com.prinetec.mercuryscales.utils

internal enum class AuthMethod {
    WPA3,
    WPA2,
    WPA,
    OTHER,
    CCKM,
    OPEN;
}
