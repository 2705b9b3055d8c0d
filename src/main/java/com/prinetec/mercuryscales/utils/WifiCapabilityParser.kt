package com.prinetec.mercuryscales.utils

import java.util.Locale

/**
 * Reads the capabilities string of a Wi-Fi scan result, such as "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]",
 * "[WEP][ESS]" or "[ESS]". Each security block "[scheme-keys-ciphers]" gives one Capability, and
 * the other blocks (ESS, IBSS, WPS ...) are skipped. A string without a security block gives one
 * open Capability. The list is sorted in AuthMethod order, so the strongest scheme comes first.
 */
internal class WifiCapabilityParser {

    private val blockRegex = Regex("\\[([^\\]]*)\\]")

    fun parseCapabilities(capabilities: String): List<Capability> {
        val result = ArrayList<Capability>()
        for (block in blockRegex.findAll(capabilities.uppercase(Locale.ROOT))) {
            parseBlock(block.groupValues[1])?.let { result.add(it) }
        }
        if (result.isEmpty()) {
            result.add(Capability.NONE)
        }
        return result.sortedBy { it.authScheme }
    }

    /**
     * "WPA2-PSK-CCMP" gives WPA2, PSK, CCMP. Keys and ciphers may be joined by '+' or '/', as in
     * "WPA-PSK-TKIP+CCMP" or "WPA2-FT/PSK-CCMP"; the first known key and the strongest cipher count.
     */
    private fun parseBlock(block: String): Capability? {
        val parts = block.split('-')
        val scheme = parts[0]
        if (scheme == "WEP") {
            return Capability.WEP
        }
        if (scheme != "WPA" && scheme != "WPA2" && scheme != "WPA3" && scheme != "RSN") return null

        val keys = parts.getOrNull(1)?.split('+', '/') ?: emptyList()
        val keyManagement = keys.asSequence().mapNotNull { keyOf(it) }.firstOrNull()
        val authScheme = when {
            keys.contains("CCKM") -> AuthMethod.CCKM
            scheme == "WPA3" || keyManagement == KeyManagementAlgorithm.SAE ||
                    keyManagement == KeyManagementAlgorithm.OWE -> AuthMethod.WPA3
            scheme == "WPA" -> AuthMethod.WPA
            else -> AuthMethod.WPA2 // WPA2 and RSN
        }

        val ciphers = if (parts.size > 2) parts.last().split('+') else emptyList()
        val cipherMethod = when {
            ciphers.contains("CCMP") -> CipherMethod.CCMP
            ciphers.contains("TKIP") -> CipherMethod.TKIP
            ciphers.contains("WEP") -> CipherMethod.WEP
            ciphers.contains("NONE") -> CipherMethod.NONE
            else -> null
        }
        return Capability(authScheme, keyManagement, cipherMethod)
    }

    private fun keyOf(key: String): KeyManagementAlgorithm? = when (key) {
        "PSK" -> KeyManagementAlgorithm.PSK
        "SAE" -> KeyManagementAlgorithm.SAE
        "OWE" -> KeyManagementAlgorithm.OWE
        "EAP" -> KeyManagementAlgorithm.EAP
        "IEEE8021X", "CCKM" -> KeyManagementAlgorithm.IEEE8021X
        "NONE" -> KeyManagementAlgorithm.NONE
        else -> null
    }
}
