package ru.welronia.markscanner

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/**
 * Shows the text as a long snackbar with a dismiss button, suspending until it is dismissed or
 * times out.
 */
internal suspend fun showChzSnackbar(
    chzSnackbar: SnackbarHostState,
    text: String
) {
    chzSnackbar.showSnackbar(
        message = text,
        withDismissAction = true,
        duration = SnackbarDuration.Long
    )
}
