/*
 * Pairs a file with the MIME type string reported for it.
 */
package ru.welronia.markscanner

import java.io.File

data class ExportFile(val file: File, val mimeType: String)
