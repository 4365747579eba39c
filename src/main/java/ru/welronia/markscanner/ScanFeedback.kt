/*
 * Outcome for one scanned code in a session, timestamped on creation with the monotonic
 * elapsed-realtime clock.
 */
package ru.welronia.markscanner

import android.os.SystemClock

data class ScanFeedback(
    val sessionId: Long,
    val identityKey: String,
    val saved: Boolean,
    val timestamp: Long = SystemClock.elapsedRealtime(),
)
