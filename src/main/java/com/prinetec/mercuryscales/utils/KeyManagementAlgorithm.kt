/*
 * Key-management schemes that a wireless network may use.
 */
package com.prinetec.mercuryscales.utils

enum class KeyManagementAlgorithm
{
    IEEE8021X,
    EAP,
    PSK,
    WEP,
    SAE,
    OWE,
    NONE
}
