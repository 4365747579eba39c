/*
 * Pairs a session id with a JSON string of code ids.
 */
package ru.welronia.markscanner

data class CollectionDemoQuota(
    val sessionId: Long,
    val codeIdsJson: String
)
