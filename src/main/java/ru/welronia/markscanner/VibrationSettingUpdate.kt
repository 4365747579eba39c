/*
 * Stores the vibration flag; turning it off also cancels the vibrator, ignoring any failure.
 */
package ru.welronia.markscanner

suspend fun ScanSettingsStore.applyVibrationSetting(value: Boolean, model: ScannerViewModel) {
    setVibrationEnabled(value)
    if (!value) {
        runCatching { model.scanVibrator()?.cancel() }
    }
}
