package ru.welronia.markscanner.ui.theme

import androidx.compose.runtime.Composable

// Both flags are accepted, but the light Titanium scheme is always used.
@Composable
fun MarkScannerTheme(
    darkTheme: Boolean = false,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // System dark mode and dynamic colors therefore never reach content.
    CollectionTheme(content = content)
}
