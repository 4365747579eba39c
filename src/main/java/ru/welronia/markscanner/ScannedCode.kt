/*
 * Records one scanned code within a session, keeping the optional raw value and bytes beside the
 * required export bytes.
 */
package ru.welronia.markscanner

/**
 * If not given, id defaults to 0 and scannedAt to the wall-clock time when the object is built.
 */
data class ScannedCode(
    val id: Long = 0,
    val sessionId: Long,
    val scannedAt: Long = System.currentTimeMillis(),
    val rawValue: String?,
    val rawBytes: ByteArray?,
    val exportBytes: ByteArray,
    val identityKey: String,
    val decoder: String = "ML Kit Barcode Scanning 17.3.0 / DataMatrix",
    val normalizationRule: String
)
