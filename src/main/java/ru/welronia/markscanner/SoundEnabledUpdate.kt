/*
 * Saves the sound setting; turning sound off also calls stopTone on tones, when present.
 */
package ru.welronia.markscanner

internal class SoundEnabledUpdate(private val value: Boolean, private val model: ScannerViewModel) {
    suspend operator fun invoke(store: ScanSettingsStore) {
        store.setSoundEnabled(value)
        if (!value) model.tones?.stopTone()
    }
}
