/*
 * Replaces an error in a HomeStatistics flow with default-constructed statistics, but rethrows
 * cancellation.
 */
package ru.welronia.markscanner

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<HomeStatistics>.onHomeStatisticsError(error: Throwable) {
    if (error is CancellationException) throw error
    emit(HomeStatistics())
}
