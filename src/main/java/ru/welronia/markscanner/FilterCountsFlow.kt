/*
 * Streams per-filter code counts for a session and query; session id zero yields a single default
 * CollectionFilterCounts without querying chzDao.
 */
package ru.welronia.markscanner

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun FlowCollector<CollectionFilterCounts>.collectFilterCounts(pair: Pair<Long, String>, model: ScannerViewModel) {
    val (sessionId, query) = pair
    emitAll(
        if (sessionId == 0L) {
            flowOf(CollectionFilterCounts())
        } else {
            model.chzDao.observeFilterCounts(sessionId, query)
        }
    )
}
