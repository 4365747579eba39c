/*
 * Draws the control row shown over the camera preview: a counter column, a play/pause button and a
 * secondary button whose content the caller supplies. The caller owns the count, the scanning flag
 * and the code-added flag. The row only reads them and reports taps through the two click
 * callbacks. Once the count reaches MAX_CODES_PER_SESSION, the play/pause button is disabled and
 * the status label changes. Private helpers format a zoom factor for a label and a spoken
 * description, and flip or clear a zoom-panel flag.
 */
package ru.welronia.markscanner

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Row over the camera preview: the unique code counter, the pause/resume button and a second action button.
@Composable
internal fun CameraCounterRow(
    count: Long,
    isScanning: Boolean,
    activeButtonColor: Color,
    idleButtonColor: Color,
    overlayContentColor: Color,
    onPlayPauseClick: () -> Unit,
    buttonBorder: BorderStroke,
    onSecondaryClick: () -> Unit,
    codeAddedState: MutableState<Boolean>,
    secondaryContent: @Composable RowScope.() -> Unit,
) {
    // The counter column is held to 48–72 dp. Both buttons take weight 1f, so they split the
    // remaining width equally.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier
                .widthIn(min = 48.dp, max = 72.dp)
                .semantics {
                    // The column gets one spoken description that combines the live count with the
                    // fixed total, rather than three separate text nodes.
                    contentDescription = "Уникальных кодов: $count из 30 000"
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The number switches to the primary colour while codeAddedState is true. A single
            // line with an ellipsis keeps a long count inside the 72 dp column.
            Text(
                text = count.toString(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                color = if (codeAddedState.value) MaterialTheme.colorScheme.primary else overlayContentColor,
                maxLines = 1,
            )
            Text(
                text = "/ 30 000",
                style = MaterialTheme.typography.labelSmall,
            )
            // The branches are checked in order, so the limit outranks a fresh addition, and a
            // fresh addition outranks the paused state. For example, a count at the limit with
            // codeAddedState true shows "Лимит", and a paused scanner that just added a code shows
            // "Добавлен".
            Text(
                text = when {
                    count >= MAX_CODES_PER_SESSION -> "Лимит"
                    codeAddedState.value -> "Добавлен"
                    !isScanning -> "На паузе"
                    else -> "Кодов"
                },
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // The button is disabled once the count is at or above the limit. Its disabled look reuses
        // activeButtonColor, with the content at 45% alpha. While enabled, the colours show the
        // active style when scanning and the idle style with onPrimary text when paused.
        FilledTonalButton(
            onClick = onPlayPauseClick,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 52.dp),
            enabled = count < MAX_CODES_PER_SESSION,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = if (isScanning) activeButtonColor else idleButtonColor,
                contentColor = if (isScanning) overlayContentColor else MaterialTheme.colorScheme.onPrimary,
                disabledContainerColor = activeButtonColor,
                disabledContentColor = overlayContentColor.copy(alpha = 0.45f),
            ),
            border = buttonBorder,
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
        ) {
            PlayPauseButtonContent(isScanning = isScanning)
        }

        // This button has no enabled condition, so it stays clickable even at the limit. It shares
        // its shape, border, height and padding with the play/pause button so the two match.
        Button(
            onClick = onSecondaryClick,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = idleButtonColor,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
            border = buttonBorder,
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
            content = secondaryContent,
        )
    }
}

@Composable
private fun PlayPauseButtonContent(isScanning: Boolean) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon and label show the action a tap would perform: Pause while scanning, Play while
        // paused.
        CameraControlIcon(if (isScanning) CameraControl.Pause else CameraControl.Play)
        Text(
            text = if (isScanning) "Пауза" else "Продолжить",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun ZoomButtonContent(zoomState: MutableState<Float>) {
    // The zoom is formatted to one decimal using the default locale, so 2.0f shows as "2.0×" or
    // "2,0×" depending on the device locale.
    Text(text = "%.1f×".format(zoomState.value))
}

private fun SemanticsPropertyReceiver.zoomButtonDescription(zoomState: MutableState<Float>) {
    // This reads the same state as the visible label, so the spoken zoom matches what is on
    // screen.
    contentDescription = "Зум %.1f×, выбрать увеличение".format(zoomState.value)
}

private fun toggleZoomPanel(zoomPanelState: MutableState<Boolean>) {
    // The new value is derived from the current one, so two taps return the panel to its original
    // state.
    zoomPanelState.value = !zoomPanelState.value
}

private fun closeZoomPanel(zoomPanelState: MutableState<Boolean>) {
    // This always sets false, so calling it when the panel is already closed changes nothing.
    zoomPanelState.value = false
}
