package ru.welronia.markscanner

// ── Проверка КМ: кандидат кода ───────────────────────────────────────────────

internal data class CheckKmCandidate(
    val identityKey: String?,
    val code: String,
    val frameId: Long,
    val readings: Int,
    val since: Long
)
