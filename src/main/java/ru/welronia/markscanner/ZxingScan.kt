/*
 * Holds one decoded symbol: its text, raw bytes and optional corners.
 */
package ru.welronia.markscanner

data class ZxingScan(
    val rawValue: String?,
    val rawBytes: ByteArray,
    val corners: FloatArray?,
)
