package ru.welronia.markscanner

import androidx.room.withTransaction

/**
 * Runs deleteBlock in one Room transaction, so a failure inside it rolls back all its changes.
 */
private suspend fun ScannerViewModel.deleteSelection(selection: CodeSelection): Long =
    database.withTransaction { deleteBlock(selection) }
