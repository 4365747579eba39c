/*
 * Wraps the Material 3 card, buttons, text field and snackbar host in composables that add fixed
 * shape, border and elevation choices from MaterialTheme and TitaniumColors. Screens get one look
 * by calling these wrappers instead of the Material ones. Each wrapper passes its parameters
 * straight through and adds only the shared styling. The snackbar host hands
 * InvertedSnackbar.snackbar to SnackbarHost, so every message shown there uses the inverted
 * colors.
 */
package ru.welronia.markscanner.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Flat white card with a thin Border outline instead of elevation.
 */
@Composable
fun TitaniumCard(
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.medium,
    colors: CardColors = CardDefaults.cardColors(containerColor = TitaniumColors.Surface),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Zero elevation plus a 1 dp Border stroke gives the flat outlined look. The default colors
    // argument replaces only the container color with TitaniumColors.Surface, so the other card
    // colors stay at Material's defaults.
    Card(
        modifier = modifier,
        shape = shape,
        colors = colors,
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, TitaniumColors.Border),
        content = content,
    )
}

/** Primary action: a filled Graphite button. */
@Composable
fun TitaniumButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Only the shape is overridden. Colors and the disabled look when enabled is false come from
    // Button's own defaults.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        content = content,
    )
}

/** Secondary action: an outlined button with the Border outline. */
@Composable
fun TitaniumSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // Uses the same small shape as TitaniumButton, so primary and secondary buttons match. The 1
    // dp Border replaces OutlinedButton's default outline. contentPadding defaults to Material's
    // standard button padding unless a caller passes its own.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        border = BorderStroke(1.dp, TitaniumColors.Border),
        contentPadding = contentPadding,
        content = content,
    )
}

/**
 * maxLines is derived from singleLine: true gives 1, false gives Int.MAX_VALUE, so a multi-line
 * field has no line cap unless the caller sets one.
 */
@Composable
fun TitaniumTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
) {
    // The small theme shape is the only styling added. Every slot (label, placeholder, trailing
    // icon, supporting text) stays null unless the caller gives it.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = label,
        placeholder = placeholder,
        trailingIcon = trailingIcon,
        supportingText = supportingText,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        shape = MaterialTheme.shapes.small,
    )
}

/** SnackbarHost drawing each snackbar with the inverted InvertedSnackbar.snackbar. */
@Composable
fun TitaniumSnackbarHost(hostState: SnackbarHostState) {
    // Every snackbar shown through hostState, with or without an action, is drawn by the shared
    // lambda and reads theme colors at composition.
    SnackbarHost(hostState = hostState, snackbar = InvertedSnackbar.snackbar)
}
