package ru.welronia.markscanner

/**
 * Camera screen controls, drawn by CameraControlIcon.
 */
internal enum class CameraControl {
    Back,
    Flash,
    Pause,
    Play,
    Done
}
