/*
 * Creates one imported session per PDF draft, all inside one database transaction, and returns
 * each new session id paired with its draft name.
 */
package ru.welronia.markscanner

import androidx.room.withTransaction

internal class CreateImportedSessions(private val model: ScannerViewModel, private val drafts: List<PdfDraft>) {
    /**
     * Room's withTransaction rolls back every insert if any one fails; an empty draft list gives
     * an empty result.
     */
    suspend operator fun invoke(): List<Pair<Long, String>> = model.database.withTransaction {
        drafts.map { draft ->
            val id = model.dao.createImportedSession(
                name = draft.name,
                fileCodes = draft.codes,
                duplicatesInFile = draft.duplicates
            )
            id to draft.name
        }
    }
}
