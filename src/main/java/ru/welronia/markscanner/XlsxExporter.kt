/*
 * Writes a session's scanned marks to an Excel sheet, one row per code, with optional filtering by
 * a selection. writeXlsxCodes sets up a header row and then reads codes page by page inside one
 * database transaction. For each page it loads the matching CHZ records and writes each selected
 * code's cells through writeXlsxText. certificateColumn spreads certificate fields over three
 * cells. The export fails if a code is not valid text, if a value or the row count is too large
 * for Excel, if nothing was written, or if the selection count does not match.
 */
package ru.welronia.markscanner

import androidx.room.withTransaction
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import org.dhatim.fastexcel.RichText
import org.dhatim.fastexcel.Workbook
import org.dhatim.fastexcel.Worksheet
import java.io.File

/**
 * Position in this list is the sheet column index, and writeXlsxText uses it to name the column in
 * its error message.
 */
private val xlsxHeaders = listOf(
    "№",
    "Полный КМ",
    "КИ",
    "GTIN",
    "ТН ВЭД",
    "Название товара",
    "Статус ЧЗ",
    "Владелец",
    "ИНН владельца",
    "Номер документа",
    "Дата документа",
    "Название документа"
)

suspend fun writeXlsxCodes(
    database: MarkDatabase,
    session: SessionSummary,
    selection: CodeSelection?,
    file: File
) {
    file.outputStream().buffered().use { stream ->
        Workbook(stream, "DMXScan", null).use { workbook ->
            val sheet = workbook.newWorksheet("Сборка").apply {
                // Widths are set per column index and follow the order of xlsxHeaders.
                width(0, 8.0)
                width(1, 60.0)
                width(2, 36.0)
                width(3, 20.0)
                width(4, 18.0)
                width(5, 48.0)
                width(6, 24.0)
                width(7, 42.0)
                width(8, 20.0)
                width(9, 38.0)
                width(10, 22.0)
                width(11, 45.0)
                xlsxHeaders.forEachIndexed { index, header -> inlineString(0, index, header) }
                range(0, 0, 0, xlsxHeaders.lastIndex).style().bold().set()
                // Freezes the panes below row 0 so the header stays visible while scrolling.
                freezePane(0, 1)
            }
            // Every page is read in one transaction, so all pages come from the same state of the
            // database.
            database.withTransaction {
                // index counts every code read, selected or not, and row counts only rows written,
                // with row 0 being the header.
                var lastId = 0L
                var index = 0L
                var row = 0
                while (true) {
                    coroutineContext.ensureActive()
                    val batch = database.scannerDao().exportPage(session.id, lastId)
                    if (batch.isEmpty()) break
                    val selectedBatch = batch.filter { code ->
                        selection == null || selection.contains(code)
                    }
                    // Skips the CHZ query when no code in this page is selected.
                    val chzById = if (selectedBatch.isEmpty()) {
                        emptyMap()
                    } else {
                        database.chzInfoDao().exportForCodes(selectedBatch.map { it.id })
                            .associateBy { it.codeId }
                    }
                    batch.forEachIndexed { offset, code ->
                        coroutineContext.ensureActive()
                        if (selection != null && !selection.contains(code)) return@forEachIndexed
                        // Data rows 1 through 1,048,575 plus the header make Excel's sheet limit
                        // of 1,048,576 rows.
                        if (row >= 1_048_575) {
                            throw IllegalArgumentException("Слишком много строк для одного листа Excel.")
                        }
                        row += 1
                        val info = chzById[code.id]
                        val documents = info?.collectionExportCertificates()
                        // Stored raw bytes come first, then the UTF-8 form of rawValue, then
                        // exportBytes.
                        val bytes = code.rawBytes
                            ?: code.rawValue?.toByteArray(Charsets.UTF_8)
                            ?: code.exportBytes
                        // The number in the message is the code's position among all codes read,
                        // not among selected ones. For example, index 200 and offset 4 give №205.
                        val fullCode = bytes.strictUtf8()
                            ?: throw IllegalArgumentException(
                                "КМ №${index + offset + 1L} содержит нетекстовые байты. " +
                                    "Сохранить их как исходный текст Excel невозможно."
                            )
                        // A failure in chzIdentificationCode leaves the CIS empty and does not
                        // stop the export.
                        val cis = info?.requestedCis?.takeIf { it.isNotBlank() }
                            ?: runCatching { code.chzIdentificationCode() }.getOrNull()
                        // A leading group separator is skipped; AI "01" is followed by the 14-digit GTIN.
                        val gtinFromCode = fullCode.removePrefix("\u001D").takeIf {
                            // For example, "0112345678901234…" gives the GTIN "12345678901234".
                            it.startsWith("01") && it.length >= 16
                        }?.substring(2, 16)?.takeIf { gtin -> gtin.all { it in '0'..'9' } }
                        val gtin = gtinFromCode ?: info?.gtin
                        sheet.value(row, 0, index + offset + 1L)
                        // Each entry is written to column position+1, matching xlsxHeaders.
                        listOf(
                            fullCode,
                            cis,
                            gtin,
                            info?.tnVedEaes,
                            info?.productName,
                            info?.status?.takeIf { it.isNotBlank() }?.let(::chzStatusLabel),
                            info?.ownerName,
                            info?.ownerInn,
                            documents.certificateColumn { it.number },
                            documents.certificateColumn { it.date },
                            documents.certificateColumn { it.type?.let(::certificateType) }
                        ).forEachIndexed { column, value ->
                            sheet.writeXlsxText(row, column + 1, value)
                        }
                        // Marks the code, CIS, GTIN, TN VED, INN and document-number cells as
                        // text.
                        listOf(1, 2, 3, 4, 8, 9).forEach { column ->
                            sheet.style(row, column).format("@").set()
                        }
                    }
                    // The next page continues after the last id read, whatever was selected from
                    // this page.
                    index += batch.size
                    lastId = batch.last().id
                    // Sends the finished rows to the stream after each page.
                    sheet.flush()
                }
                if (row <= 0) {
                    throw IllegalArgumentException("В сборке нет кодов для экспорта.")
                }
                // The number of rows written must equal selection.size exactly.
                if (selection != null && row.toLong() != selection.size) {
                    throw IllegalArgumentException("Не все выбранные коды доступны. Повторите выбор.")
                }
            }
        }
    }
}

private fun Worksheet.writeXlsxText(row: Int, column: Int, value: String?) {
    // Null or empty values leave the cell unwritten.
    if (value.isNullOrEmpty()) return
    // 32767 characters is Excel's cell limit, and longer values abort the export rather than being
    // cut.
    if (value.length > 32767) {
        throw IllegalArgumentException(
            "Строка $row: значение столбца «${xlsxHeaders[column]}» превышает размер ячейки Excel. Данные не усечены."
        )
    }
    inlineString(row, column, RichText.builder().run(escapeXlsxCellText(value)).end().build())
}

/**
 * Puts one line per certificate so the number, date and type cells line up. Blank fields become
 * empty lines, so ["A1", null] gives "A1\n". Returns null when every field is blank.
 */
private fun List<ChzCertificate>?.certificateColumn(value: (ChzCertificate) -> String?): String? {
    val certificates = this ?: return null
    val values = certificates.map { certificate ->
        value(certificate)?.takeIf(String::isNotBlank) ?: ""
    }
    return if (values.all(String::isBlank)) null else values.joinToString("\n")
}
