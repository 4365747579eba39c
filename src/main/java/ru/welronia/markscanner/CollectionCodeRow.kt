/*
 * Holds one scanned code, its number and optional chz info.
 */
package ru.welronia.markscanner

data class CollectionCodeRow(
    val code: ScannedCode,
    val codeNumber: Long,
    val chz: ChzCodeInfo?
)
