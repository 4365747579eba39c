/*
 * Supplies a snackbar that reverses the usual light look, with a graphite fill and white text and
 * dismiss icon. It reads MaterialTheme, so it needs an enclosing CollectionTheme to get these
 * values.
 */
package ru.welronia.markscanner.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable

/**
 * The lambda has the same type as SnackbarHost's snackbar parameter, so it can be passed there as
 * is.
 */
internal object InvertedSnackbar {
    // Snackbar styled with the theme's shapes and colors.
    val snackbar: @Composable (data: SnackbarData) -> Unit = { data: SnackbarData ->
        Snackbar(
            snackbarData = data,
            shape = MaterialTheme.shapes.medium,
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            dismissActionContentColor = MaterialTheme.colorScheme.onPrimary,
        )
    }
}
