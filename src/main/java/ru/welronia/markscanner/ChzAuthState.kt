/*
 * Immutable authorization state snapshot, starting as loading with no token.
 */
package ru.welronia.markscanner

data class ChzAuthState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val hasToken: Boolean = false,
    val expireDate: String? = null,
    val fingerprint: String? = null,
    val storageError: Boolean = false,
    val error: String? = null,
)
