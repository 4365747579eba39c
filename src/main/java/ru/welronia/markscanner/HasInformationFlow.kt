/*
 * Reports whether a session has information; session id zero gives a single false with no query.
 */
package ru.welronia.markscanner

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun FlowCollector<Boolean>.collectHasInformation(sessionId: Long, model: ScannerViewModel) {
    emitAll(if (sessionId == 0L) flowOf(false) else model.chzDao.observeHasInformation(sessionId))
}
