package ru.welronia.markscanner

import java.util.concurrent.CancellationException

/**
 * Applies one settings update to [ScanSettingsStore].
 *
 * A failure sets the visible status message; cancellation is passed on.
 */
internal class ApplySettingsUpdate(private val update: suspend (ScanSettingsStore) -> Unit, private val model: ScannerViewModel) {
    suspend operator fun invoke() {
        try {
            update(model.settingsStore)
            // Only a previous save-failure message is replaced, so any other status stays visible.
            if (model.message.value.startsWith("Не удалось сохранить настройки")) {
                model.message.value = "Настройки сохранены."
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            model.message.value = "Не удалось сохранить настройки. Повторите попытку."
        }
    }
}
