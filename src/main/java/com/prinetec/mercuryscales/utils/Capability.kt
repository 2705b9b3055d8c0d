/*
 * Describes a Wi-Fi network's security as an auth method, a key management algorithm and a cipher.
 * The presets and helpers classify a scan-result capability string by parsing it with
 * WifiCapabilityParser and testing the parsed entries.
 */
package com.prinetec.mercuryscales.utils

internal data class Capability(
        var authScheme: AuthMethod? = null,
        var keyManagementAlgorithm: KeyManagementAlgorithm? = null,
        var cipherMethod: CipherMethod? = null
) {
    companion object {
        val WPA2 = Capability(AuthMethod.WPA2, KeyManagementAlgorithm.PSK, CipherMethod.CCMP)
        val WEP = Capability(AuthMethod.OTHER, KeyManagementAlgorithm.WEP, CipherMethod.WEP)
        val NONE = Capability(AuthMethod.OPEN, KeyManagementAlgorithm.NONE, CipherMethod.NONE)

        /** True when the scan result's capabilities name no security at all, e.g. "[ESS]". */
        fun hasCapabilityNone(capabilities: String): Boolean =
                WifiCapabilityParser().parseCapabilities(capabilities).all { it.authScheme == AuthMethod.OPEN }

        /**
         * One parsed entry with WPA2 auth is enough. An empty parse gives false here, whereas
         * hasCapabilityNone gives true.
         */
        fun hasCapabilityWpa2(capabilities: String): Boolean =
                WifiCapabilityParser().parseCapabilities(capabilities).any { it.authScheme == AuthMethod.WPA2 }

        fun hasCapabilityWep(capabilities: String): Boolean =
                WifiCapabilityParser().parseCapabilities(capabilities).any { it.keyManagementAlgorithm == KeyManagementAlgorithm.WEP }
    }
}
