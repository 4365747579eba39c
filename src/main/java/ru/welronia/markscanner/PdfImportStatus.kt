/*
 * Immutable snapshot of a PDF import's progress: file and page counters, found, unique, duplicate
 * and error tallies, per-file problems, and running, saving and limit flags.
 */
package ru.welronia.markscanner

/**
 * Defaults describe a run just started: running is true, every counter is zero, and saving is not
 * yet allowed.
 */
data class PdfImportStatus(
    val totalFiles: Int = 0,
    val filesProcessed: Int = 0,
    val fileName: String? = null,
    val filePage: Int = 0,
    val filePages: Int = 0,
    val totalPages: Int = 0,
    val pagesProcessed: Int = 0,
    val found: Int = 0,
    val unique: Int = 0,
    val duplicates: Int = 0,
    val errors: Int = 0,
    val elapsedSeconds: Long = 0,
    val problems: List<PdfFileProblem> = emptyList(),
    val running: Boolean = true,
    val saving: Boolean = false,
    val canSave: Boolean = false,
    val limitReached: Boolean = false,
    val message: String? = null,
    val results: List<Pair<Long, String>> = emptyList(),
)
