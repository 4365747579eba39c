/*
 * Writes a session's scanned codes to a file, either as XLSX through writeXlsxCodes or as UTF-8
 * text with one code per line, inside a fresh cache subdirectory. forEachSelectedPage walks a
 * CodeSelection in pages, and exportCodes pages through the session by id inside a Room
 * transaction. With a destination Uri, the file is copied there, the temporary copy is deleted and
 * null is returned. Otherwise the cached file is returned as an ExportFile. On any failure the
 * temporary file and directory are removed and the error is rethrown.
 */
package ru.welronia.markscanner

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import java.io.BufferedOutputStream
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun ScannerDao.forEachSelectedPage(
    selection: CodeSelection,
    consume: suspend (List<ScannedCode>) -> Unit
) {
    // A non-null allBeforeId means the whole session is paged and each row is tested with
    // contains. Otherwise only the explicit includedIds are fetched.
    if (selection.allBeforeId != null) {
        var afterId = 0L
        var page = exportPage(selection.sessionId, afterId)
        while (page.isNotEmpty()) {
            consume(page.filter(selection::contains))
            // The cursor advances past the last row of the unfiltered page, so rows that fail the
            // filter still move the cursor forward.
            afterId = page.last().id
            page = exportPage(selection.sessionId, afterId)
        }
    } else {
        // Sorted ids are fetched in groups of at most 500. For example, 1200 ids become queries of
        // 500, 500 and 200.
        selection.includedIds.sorted().chunked(500).forEach { chunk ->
            consume(codesByIds(selection.sessionId, chunk))
        }
    }
}

fun exportFileName(sessionName: String, format: ExportFormat): String {
    // The second trimEnd is needed because take(60) can leave a trailing space or underscore. A
    // name with no usable characters becomes "export".
    val safeName = sessionName
        .map { if (it.isLetterOrDigit() || it in " -_") it else '_' }
        .joinToString("")
        .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
        .trim(' ', '_')
        .take(60)
        .trimEnd(' ', '_')
        .ifBlank { "export" }
    return "${safeName}_${LocalDate.now()}.${format.extension}"
}

suspend fun exportCodes(
    context: Context,
    database: MarkDatabase,
    session: SessionSummary,
    format: ExportFormat,
    destination: Uri?,
    selection: CodeSelection? = null
): ExportFile? = withContext(Dispatchers.IO) {
    // A random subdirectory per call keeps concurrent exports of the same session from sharing a
    // file.
    val directory = File(context.cacheDir, "exports/${UUID.randomUUID()}")
    check(directory.isDirectory || directory.mkdirs()) {
        "Не удалось создать папку экспорта."
    }
    val temporaryFile = File(directory, exportFileName(session.name, format))

    try {
        if (format == ExportFormat.XLSX) {
            writeXlsxCodes(database, session, selection, temporaryFile)
        } else {
            val output = BufferedOutputStream(temporaryFile.outputStream())
            output.use {
                // Running all page queries in one transaction gives the paging loop a consistent
                // view of the rows.
                database.withTransaction {
                    val dao = database.scannerDao()
                    var afterId = 0L
                    var totalRows = 0
                    var page = dao.exportPage(session.id, afterId)
                    while (page.isNotEmpty()) {
                        page.forEach { code ->
                            this@withContext.coroutineContext.ensureActive()
                            if (selection != null && code !in selection) return@forEach
                            val value = code.exportBytes.strictUtf8()
                                ?: throw IllegalArgumentException(
                                    "Код содержит данные, которые нельзя представить текстом UTF-8."
                                )
                            // Only one leading GS character is removed.
                            val normalized = value.removePrefix("\u001D")
                            require(normalized.isNotEmpty()) {
                                "После удаления начального GS код пуст."
                            }
                            // Codes are separated by newlines, so an embedded CR or LF would split
                            // one code into two rows.
                            require('\r' !in normalized && '\n' !in normalized) {
                                "Код содержит перевод строки: экспорт по одному коду на строку невозможен."
                            }
                            // A separator goes before every row except the first, so the file has
                            // no trailing newline.
                            if (totalRows > 0) output.write('\n'.code)
                            output.write(normalized.toByteArray(Charsets.UTF_8))
                            totalRows += 1
                        }
                        afterId = page.last().id
                        page = dao.exportPage(session.id, afterId)
                    }
                    require(totalRows > 0) { "В сессии нет кодов для экспорта." }
                    // Fewer written rows than selected means some selected codes are no longer in
                    // the session.
                    require(selection == null || totalRows.toLong() == selection.size) {
                        "Не все выбранные коды доступны. Повторите выбор."
                    }
                }
            }
        }

        if (destination != null) {
            // The "wt" mode truncates any existing content at the destination.
            context.contentResolver.openOutputStream(destination, "wt")?.use { resolverOutput ->
                temporaryFile.inputStream().use { input -> input.copyTo(resolverOutput) }
            } ?: error("Не удалось открыть выбранный файл.")
            // The file is deleted first because delete on a directory only succeeds when it is
            // empty.
            temporaryFile.delete()
            directory.delete()
            return@withContext null
        }
        ExportFile(temporaryFile, format.mimeType)
    } catch (cause: Throwable) {
        temporaryFile.delete()
        directory.delete()
        throw cause
    }
}
