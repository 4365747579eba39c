/*
 * Tells whether a token exists, with its optional expiry and fingerprint.
 */
package ru.welronia.markscanner

data class ChzAuthMetadata(
    val hasToken: Boolean,
    val expireDate: String? = null,
    val fingerprint: String? = null
)
