package ru.welronia.markscanner

import kotlinx.coroutines.delay

suspend fun kotlinx.coroutines.CoroutineScope.runPdfImportTimer(model: ScannerViewModel, startedAt: Long) {
    delay(1000L)
    while (true) {
        val flow = model.mutablePdfImport
        var current: PdfImportStatus?
        var status: PdfImportStatus?
        do {
            current = flow.value
            status = current
        } while (!flow.compareAndSet(current, status?.copy(seconds = elapsedSeconds(startedAt))))
        delay(1000L)
    }
}
