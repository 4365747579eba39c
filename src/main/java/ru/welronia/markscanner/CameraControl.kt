package ru.welronia.markscanner

/**
 * Camera screen controls; private, so visible only in this file.
 */
private enum class CameraControl {
    Back,
    Flash,
    Pause,
    Play,
    Done
}
