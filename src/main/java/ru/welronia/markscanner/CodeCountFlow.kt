/*
 * Streams the code count for a session and search query, emitting a single zero when session id is
 * zero.
 */
package ru.welronia.markscanner

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun FlowCollector<Long>.collectCodeCount(pair: Pair<Long, String>, model: ScannerViewModel) {
    val (sessionId, query) = pair
    emitAll(if (sessionId == 0L) flowOf(0L) else model.dao.observeCodeCount(sessionId, query))
}
