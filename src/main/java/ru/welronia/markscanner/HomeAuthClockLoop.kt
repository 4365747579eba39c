/*
 * Publishes the current time into a produceState value until the coroutine is cancelled; with no
 * expiry it publishes once and returns.
 */
package ru.welronia.markscanner

import androidx.compose.runtime.ProduceStateScope
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.clockLoop(expiry: Instant?, state: ProduceStateScope<Instant>) {
    if (expiry == null) {
        state.value = Instant.now()
        return
    }
    while (isActive) {
        val now = Instant.now()
        state.value = now
        // Tick at most once a second before expiry, once a minute after it.
        val delayMs = if (now.isBefore(expiry)) {
            // With 300 ms left it waits 300 ms, and with 5 s left it waits 1000 ms; the floor of 1
            // keeps a sub-millisecond gap from yielding a zero delay.
            Duration.between(now, expiry).toMillis().coerceIn(1, 1000)
        } else {
            60_000L
        }
        delay(delayMs)
    }
}
