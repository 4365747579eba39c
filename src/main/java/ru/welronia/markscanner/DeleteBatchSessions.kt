/*
 * Deletes each session in a batch in turn and fails when a delete does not remove exactly one row.
 */
package ru.welronia.markscanner

internal suspend fun ScannerViewModel.deleteBatchSessions(action: ScannerViewModel.Action.BatchSessions) {
    action.ids.forEach { sessionId ->
        check(dao.deleteSession(sessionId) == 1) { "Одна из сборок не найдена." }
    }
}
