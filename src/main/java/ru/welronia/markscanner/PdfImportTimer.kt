package ru.welronia.markscanner

import android.os.SystemClock
import kotlinx.coroutines.delay

suspend fun kotlinx.coroutines.CoroutineScope.runPdfImportTimer(model: ScannerViewModel, startedAt: Long) {
    delay(1000L)
    while (true) {
        val flow = model.pdfImport
        var current: PdfImportStatus?
        var status: PdfImportStatus?
        do {
            current = flow.value
            status = current
        } while (!flow.compareAndSet(current, status?.copy(elapsedSeconds = elapsedSeconds(startedAt))))
        delay(1000L)
    }
}

private fun elapsedSeconds(startedAt: Long): Long = (SystemClock.elapsedRealtime() - startedAt) / 1_000
