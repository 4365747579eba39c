/*
 * Carries the outcome of a check: product info, an error message and an optional HTTP status, each
 * null by default.
 */
package ru.welronia.markscanner

data class CheckKmResult(
    val info: CheckKmInfo? = null,
    val error: String? = null,
    val httpStatus: Int? = null,
)
