/*
 * Builds clipboard text for a selection in one database transaction, joining each code's text with
 * CRLF and returning it with the count. Throws when a code has no text, the size limit is
 * exceeded, or the count no longer matches the selection.
 */
package ru.welronia.markscanner

import androidx.room.withTransaction

internal suspend fun ScannerViewModel.selectionClipText(
    action: ScannerViewModel.Action.CopySelected
): Pair<String, Long> = database.withTransaction {
    val buffer = StringBuilder()
    var copied = 0L

    dao.forEachSelectedPage(action.selection) { page ->
        page.forEach { code ->
            val text = code.rawBytes?.strictUtf8()
                ?: code.rawValue
                ?: code.exportBytes.strictUtf8()
                ?: throw IllegalArgumentException("Один из кодов недоступен в текстовом виде.")
            val clean = text.removePrefix("\u001D")
            val separator = if (copied == 0L) 0 else 2
            // The limit is 131072 chars, including the two-char separator. For example, with
            // 131000 chars already buffered, a 71-char code fails.
            if (clean.length > 131072 - buffer.length - separator) {
                throw IllegalArgumentException("Выбранные коды превышают лимит буфера 256 КБ. Используйте экспорт или поделитесь файлом.")
            }
            if (separator > 0) buffer.append("\r\n")
            buffer.append(clean)
            copied++
        }
    }

    if (copied <= 0L || copied != action.selection.size) {
        throw IllegalArgumentException("Состав выбранных кодов изменился. Повторите выбор.")
    }
    buffer.toString() to copied
}
