package ru.welronia.markscanner

/**
 * Progress of one ЧЗ / demo update of a collection. The defaults describe no update, so
 * ChzUpdateProgress() is the idle state. demo marks a run of the 5-code check without a token.
 */
data class ChzUpdateProgress(
    val sessionId: Long = 0L,
    val running: Boolean = false,
    val total: Long = 0L,
    val processed: Long = 0L,
    val received: Long = 0L,
    val errors: Long = 0L,
    val message: String? = null,
    val demo: Boolean = false,
)
