/*
 * Holds one session's id, name, creation time and two counts.
 */
package ru.welronia.markscanner

data class SessionSummary(
    val id: Long,
    val name: String,
    val createdAt: Long,
    val duplicateCount: Long,
    val codeCount: Long,
)
