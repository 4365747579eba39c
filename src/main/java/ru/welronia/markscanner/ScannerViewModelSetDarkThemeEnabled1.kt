package ru.welronia.markscanner

internal class ScannerViewModelSetDarkThemeEnabled1(private val value: Boolean) {
    /**
     * Writes the dark-theme flag; a store failure propagates to the caller.
     */
    suspend operator fun invoke(store: ScanSettingsStore): Unit = store.setDarkThemeEnabled(value)
}
