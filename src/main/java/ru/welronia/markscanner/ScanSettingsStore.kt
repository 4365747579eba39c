/*
 * Persists the scanner preferences as five typed DataStore keys and exposes them as a stream of
 * ScanSettings. Reads go through settings, which rebuilds a whole ScanSettings on every DataStore
 * emission. Each write goes through the private generic set as its own edit, so a caller changes
 * one field without reading or touching the others.
 */
package ru.welronia.markscanner

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Keeps [ScanSettings] in the app's DataStore ([scanSettingsStore]). A key never written reads as
 * the default of [ScanSettings].
 */
class ScanSettingsStore(context: Context) {
    private val store = context.applicationContext.scanSettingsStore

    val settings: Flow<ScanSettings> = store.data.map { preferences ->
        val defaults = ScanSettings()
        // A fresh default instance supplies each absent key per emission, so changing a default in
        // ScanSettings also changes what unwritten keys read as.
        ScanSettings(
            initialZoom = preferences[INITIAL_ZOOM] ?: defaults.initialZoom,
            framesEnabled = preferences[FRAMES_ENABLED] ?: defaults.framesEnabled,
            soundEnabled = preferences[SOUND_ENABLED] ?: defaults.soundEnabled,
            vibrationEnabled = preferences[VIBRATION_ENABLED] ?: defaults.vibrationEnabled,
            darkThemeEnabled = preferences[DARK_THEME_ENABLED] ?: defaults.darkThemeEnabled,
        )
    }

    suspend fun setInitialZoom(value: Float) = set(INITIAL_ZOOM, value)

    suspend fun setFramesEnabled(value: Boolean) = set(FRAMES_ENABLED, value)

    suspend fun setSoundEnabled(value: Boolean) = set(SOUND_ENABLED, value)

    suspend fun setVibrationEnabled(value: Boolean) = set(VIBRATION_ENABLED, value)

    suspend fun setDarkThemeEnabled(value: Boolean) = set(DARK_THEME_ENABLED, value)

    suspend fun toggleSound() {
        // Read and write happen in one edit block, so the flip works on the value stored at that
        // moment, and an unset key flips from the default.
        store.edit { it[SOUND_ENABLED] = !(it[SOUND_ENABLED] ?: ScanSettings().soundEnabled) }
    }

    private suspend fun <T> set(key: Preferences.Key<T>, value: T) {
        store.edit { it[key] = value }
    }

    private companion object {
        /**
         * These strings are the stored key names, so renaming one leaves the old value unread and
         * that field falls back to its default.
         */
        val INITIAL_ZOOM = floatPreferencesKey("initial_zoom")
        val FRAMES_ENABLED = booleanPreferencesKey("frames_enabled")
        val SOUND_ENABLED = booleanPreferencesKey("sound_enabled")
        val VIBRATION_ENABLED = booleanPreferencesKey("vibration_enabled")
        val DARK_THEME_ENABLED = booleanPreferencesKey("dark_theme_enabled")
    }
}
