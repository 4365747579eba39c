package ru.welronia.markscanner

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore instance per file name, as DataStore requires.
 */
internal val Context.scanSettingsStore by preferencesDataStore(name = "scan_settings")
internal val initialZoomOptions = listOf(1f, 1.5f, 2f, 3f, 5f)
