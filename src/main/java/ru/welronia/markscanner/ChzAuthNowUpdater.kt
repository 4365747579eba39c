/*
 * Writes the current instant into a Compose produced state about once per second, until the given
 * scope stops being active.
 */
package ru.welronia.markscanner

import androidx.compose.runtime.ProduceStateScope

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun ProduceStateScope<Instant>.updateNow(scope: CoroutineScope) {
    while (scope.isActive) {
        value = Instant.now()
        delay(1000)
    }
}
