/*
 * Holds the details of one checked code; text fields may be null, overview defaults to empty and
 * photo URL to null.
 */
package ru.welronia.markscanner

data class CheckKmInfo(
    val productName: String?,
    val gtin: String?,
    val status: String?,
    val ownerName: String?,
    val ownerInn: String?,
    val overview: List<CheckKmOverviewSection> = emptyList(),
    val photoUrl: String? = null,
)
