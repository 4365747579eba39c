package ru.welronia.markscanner

import kotlinx.coroutines.flow.emitAll

suspend fun kotlinx.coroutines.flow.FlowCollector<Boolean>.collectHasDemoInformation(sessionId: Long, model: ScannerViewModel) {
    // As with the non-demo flag, session id 0 means a fixed false.
    emitAll(if (sessionId == 0L) kotlinx.coroutines.flow.flowOf(false) else model.chzDao.observeHasDemoInformation(sessionId))
}
