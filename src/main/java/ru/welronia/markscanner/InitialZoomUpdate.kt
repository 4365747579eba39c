/*
 * Saves the given initial zoom value to the settings store as is.
 */
package ru.welronia.markscanner

internal class InitialZoomUpdate(private val value: Float) {
    suspend operator fun invoke(store: ScanSettingsStore): Unit = store.setInitialZoom(value)
}
