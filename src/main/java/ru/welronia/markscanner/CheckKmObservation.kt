/*
 * Pairs a code read from a scan with its highlight geometry and the time it was seen.
 */
package ru.welronia.markscanner

internal data class CheckKmObservation(
    val geometry: DataMatrixHighlight,
    val code: String,
    val seenAt: Long,
)
