/*
 * Named scan session; id defaults to zero and creation time to wall-clock milliseconds.
 */
package ru.welronia.markscanner

data class ScanSession(
    val id: Long = 0,
    val name: String,
    val createdAt: Long = System.currentTimeMillis(),
    val duplicateCount: Long = 0,
)
