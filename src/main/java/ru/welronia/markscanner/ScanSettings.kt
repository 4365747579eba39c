package ru.welronia.markscanner

/**
 * Defaults are an initial zoom of 1.5, frames and sound on, and vibration and dark theme off.
 */
data class ScanSettings(
    val initialZoom: Float = 1.5f,
    val framesEnabled: Boolean = true,
    val soundEnabled: Boolean = true,
    val vibrationEnabled: Boolean = false,
    val darkThemeEnabled: Boolean = false,
)
