package ru.welronia.markscanner

/**
 * File formats a collection can be exported to, with the file extension and MIME type of each.
 */
enum class ExportFormat(val extension: String, val mimeType: String) {
    XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    TXT("txt", "text/plain"),
}
