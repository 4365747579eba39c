/*
 * Scanner preferences with their defaults, a Preferences DataStore named scan_settings, and the
 * fixed zoom levels offered.
 */
package ru.welronia.markscanner

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

data class ScanSettings(
    val initialZoom: Float = 1.5f,
    val framesEnabled: Boolean = true,
    val soundEnabled: Boolean = true,
    val vibrationEnabled: Boolean = false,
    val darkThemeEnabled: Boolean = false,
)

internal val Context.scanSettingsStore by preferencesDataStore(name = "scan_settings")
/**
 * The default initialZoom of 1.5f is one of these options.
 */
internal val initialZoomOptions = listOf(1f, 1.5f, 2f, 3f, 5f)
