/*
 * Wipes every table of the view model's database through clearAllTables.
 */
package ru.welronia.markscanner

internal fun ScannerViewModel.clearDatabase() {
    database.clearAllTables()
}
