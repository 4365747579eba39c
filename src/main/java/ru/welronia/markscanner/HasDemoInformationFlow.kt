/*
 * Reports whether a session has demo information, emitting false once without querying when
 * session id is zero.
 */
package ru.welronia.markscanner

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun FlowCollector<Boolean>.collectHasDemoInformation(sessionId: Long, model: ScannerViewModel) {
    emitAll(if (sessionId == 0L) flowOf(false) else model.chzDao.observeHasDemoInformation(sessionId))
}
