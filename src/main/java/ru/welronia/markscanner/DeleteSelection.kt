package ru.welronia.markscanner

import androidx.room.withTransaction

/**
 * Runs deleteSelectionRows in one Room transaction, so a failure inside it rolls back all its changes.
 */
internal suspend fun ScannerViewModel.deleteSelection(selection: CodeSelection): Long =
    database.withTransaction { deleteSelectionRows(selection) }
