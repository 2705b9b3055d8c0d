package com.prinetec.mercuryscales.utils

/**
 * Fields are mutable and feed equals/hashCode, so changing an instance used as a hash key breaks
 * lookups.
 */
internal data class Capability(
        var authScheme: AuthMethod? = null,
        var keyManagementAlgorithm: KeyManagementAlgorithm? = null,
        var cipherMethod: CipherMethod? = null
)
