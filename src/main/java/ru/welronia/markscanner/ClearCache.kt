/*
 * Removes the exports entry and imported PDF copies from the app cache, reporting overall success.
 */
package ru.welronia.markscanner

import android.app.Application

internal fun ScannerViewModel.clearCache(): Boolean {
    val root = getApplication<Application>().cacheDir
    val children = root.listFiles { file ->
        file.name == "exports" || (file.name.startsWith("dmx-import-") && file.extension == "pdf")
    }
    // A null listing counts as success only if the cache directory is absent.
    return if (children == null) {
        !root.exists()
    } else {
        // Every entry is deleted, even after a failure
        children.map { it.deleteRecursively() }.all { it }
    }
}
