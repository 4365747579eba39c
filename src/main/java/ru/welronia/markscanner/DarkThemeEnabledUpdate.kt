/*
 * Saves the dark theme on or off choice to the settings store.
 */
package ru.welronia.markscanner

internal class DarkThemeEnabledUpdate(private val value: Boolean) {
    suspend operator fun invoke(store: ScanSettingsStore): Unit = store.setDarkThemeEnabled(value)
}
