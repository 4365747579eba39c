package ru.welronia.markscanner

import kotlinx.coroutines.flow.emitAll

suspend fun kotlinx.coroutines.flow.FlowCollector<Boolean>.collectHasInformation(sessionId: Long, model: ScannerViewModel) {
    // Session id 0 emits false once and never observes the DAO.
    emitAll(if (sessionId == 0L) kotlinx.coroutines.flow.flowOf(false) else model.chzDao.observeHasInformation(sessionId))
}
