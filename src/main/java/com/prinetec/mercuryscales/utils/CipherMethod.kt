/*
 * Lists the cipher methods a Wi-Fi capability entry can name, including none.
 */
package com.prinetec.mercuryscales.utils

internal enum class CipherMethod {
    WEP,
    TKIP,
    CCMP,
    NONE;
}
