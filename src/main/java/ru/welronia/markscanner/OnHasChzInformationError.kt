/*
 * Recovers a Boolean flow from an error by emitting false, while cancellation still propagates.
 */
package ru.welronia.markscanner

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Boolean>.onHasChzInformationError(error: Throwable) {
    // Rethrowing cancellation keeps a cancelled coroutine from being turned into a false result.
    if (error is CancellationException) throw error
    emit(false)
}
