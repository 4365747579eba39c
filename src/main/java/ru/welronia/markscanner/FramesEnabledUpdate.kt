/*
 * Saves whether frames are enabled to the settings store, unchanged.
 */
package ru.welronia.markscanner

internal class FramesEnabledUpdate(private val value: Boolean) {
    suspend operator fun invoke(store: ScanSettingsStore): Unit = store.setFramesEnabled(value)
}
