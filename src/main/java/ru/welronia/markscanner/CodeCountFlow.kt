package ru.welronia.markscanner

import kotlinx.coroutines.flow.emitAll

suspend fun kotlinx.coroutines.flow.FlowCollector<Long>.collectCodeCount(pair: Pair<Long, String>, model: ScannerViewModel) {
    val (sessionId, query) = pair
    // Session id 0 yields a single zero count and no query.
    emitAll(if (sessionId == 0L) kotlinx.coroutines.flow.flowOf(0L) else model.dao.observeCodeCount(sessionId, query))
}
