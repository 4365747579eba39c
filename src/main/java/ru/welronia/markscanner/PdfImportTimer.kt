/*
 * Refreshes the PDF import's elapsed seconds once a second until cancelled, leaving a null import
 * state untouched.
 */
package ru.welronia.markscanner

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

suspend fun CoroutineScope.runPdfImportTimer(model: ScannerViewModel, startedAt: Long) {
    delay(1000L)
    while (true) {
        model.pdfImport.update { it?.copy(elapsedSeconds = elapsedSeconds(startedAt)) }
        delay(1000L)
    }
}

/**
 * startedAt must come from elapsedRealtime; 2500 ms elapsed gives 2 seconds.
 */
private fun elapsedSeconds(startedAt: Long): Long = (SystemClock.elapsedRealtime() - startedAt) / 1_000
