/*
 * Runs selectCodes in one Room transaction, so its reads come from one database state.
 */
package ru.welronia.markscanner

import androidx.room.withTransaction

internal suspend fun ScannerViewModel.selectCodesInTransaction(action: ScannerViewModel.Action.SelectAll): CodeSelection =
    database.withTransaction { selectCodes(action) }
