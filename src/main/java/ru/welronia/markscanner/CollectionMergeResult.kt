/*
 * Pairs a session id with a count of removed duplicates.
 */
package ru.welronia.markscanner

data class CollectionMergeResult(
    val sessionId: Long,
    val duplicatesRemoved: Int,
)
