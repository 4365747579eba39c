/*
 * Gives Compose screens tap-to-dismiss text selection and a set of stroked line icons.
 * CheckKmSelectionArea watches every gesture in the Initial pass without consuming it. On a short,
 * still, single-finger tap it hides the text toolbar, clears focus and increments an epoch that it
 * publishes through a composition local. CheckKmSelectableText keys its SelectionContainer on that
 * epoch, so each increment throws away the container along with its selection. CheckKmGlyph draws
 * one of several outline icons, chosen by a string and scaled from a 24-unit grid to the canvas
 * width.
 */
package ru.welronia.markscanner

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.unit.dp

/**
 * The default of 0 means a CheckKmSelectableText placed outside any CheckKmSelectionArea never
 * changes key and is never reset by taps.
 */
private val LocalCheckKmSelectionEpoch = compositionLocalOf { 0 }

@Composable
fun CheckKmSelectionArea(
    content: @Composable () -> Unit
) {
    // Only a change in this counter matters; its value carries no other meaning.
    var selectionEpoch by remember { mutableStateOf(0) }
    val toolbar = LocalTextToolbar.current
    val currentFocusManager = LocalFocusManager.current

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(toolbar, currentFocusManager) {
                // Each pass of this block handles one gesture, from the first down until every
                // pointer is up.
                awaitEachGesture {
                    // The Initial pass with requireUnconsumed = false lets the area see taps
                    // before its children do, even taps they consume. Nothing here consumes
                    // events, so the children still receive them.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    var moved = false
                    // Tracks the time of the last event seen for the first pointer, which is its
                    // release time once the loop ends.
                    var upTimeMillis = down.uptimeMillis

                    do {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        event.changes
                            .firstOrNull { change -> change.id == down.id }
                            ?.let { change ->
                                upTimeMillis = change.uptimeMillis
                                // Moving past touch slop from the down point, as when scrolling or
                                // dragging a selection handle, marks the gesture as not a tap.
                                if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                                    moved = true
                                }
                            }

                        // Counting pointers pressed now or in the previous event still catches a
                        // second finger that lifts in the same event; any multi-touch rules out
                        // dismissal.
                        val pointerCount = event.changes.count { change -> change.pressed || change.previousPressed }
                        if (pointerCount > 1) {
                            moved = true
                        }
                    } while (event.changes.any { change -> change.pressed })

                    // A short tap without movement dismisses the selection: bumping the epoch
                    // recreates every selectable text below this area.
                    if (!moved && upTimeMillis - down.uptimeMillis < viewConfiguration.longPressTimeoutMillis) {
                        toolbar.hide()
                        // The comparison above also requires release before the long-press
                        // timeout. With a 400 ms timeout, a release 200 ms after down dismisses
                        // but one at 500 ms does not, which leaves a long press free to start a
                        // selection.
                        currentFocusManager.clearFocus(force = true)
                        selectionEpoch += 1
                    }
                }
            }
    ) {
        // Passing the epoch through a local rather than a parameter lets selectable text at any
        // depth inside content pick up the bump.
        CompositionLocalProvider(LocalCheckKmSelectionEpoch provides selectionEpoch) {
            content()
        }
    }
}

@Composable
fun CheckKmSelectableText(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val selectionEpoch = LocalCheckKmSelectionEpoch.current

    // When the epoch changes, key disposes the old SelectionContainer and its selection state and
    // composes a fresh one with the same content; this is the only way a tap clears the selection.
    key(selectionEpoch) {
        SelectionContainer(modifier = modifier, content = content)
    }
}

@Composable
fun CheckKmGlyph(
    kind: String,
    modifier: Modifier = Modifier.size(20.dp),
) {
    // Strokes take the surrounding content colour, so the glyph is tinted the same way as nearby
    // text.
    val color = LocalContentColor.current

    Canvas(modifier) {
        // Glyph coordinates are given on a 24x24 grid.
        val scale = size.width / 24f
        val iconPath = Path().apply {
            // Any unmatched kind, including an empty string, falls through to the else glyph
            // instead of failing.
            when (kind) {
                "check" -> {
                    moveTo(12f, 3f)
                    lineTo(20f, 6f)
                    lineTo(19f, 14f)
                    quadraticTo(17f, 19f, 12f, 21f)
                    quadraticTo(7f, 19f, 5f, 14f)
                    lineTo(4f, 6f)
                    close()
                    // These segments are left open rather than closed, so they are stroked as a
                    // mark inside the closed outline.
                    moveTo(8f, 12f)
                    lineTo(11f, 15f)
                    lineTo(16f, 9f)
                }

                "alert" -> {
                    moveTo(12f, 3f)
                    lineTo(22f, 21f)
                    lineTo(2f, 21f)
                    close()
                    moveTo(12f, 9f)
                    lineTo(12f, 14f)
                    moveTo(12f, 17f)
                    // This 0.2-unit segment is drawn with round caps, so it shows as a dot below
                    // the vertical bar.
                    lineTo(12f, 17.2f)
                }

                "copy" -> {
                    moveTo(9f, 8f)
                    lineTo(20f, 8f)
                    lineTo(20f, 21f)
                    lineTo(9f, 21f)
                    close()
                    moveTo(15f, 5f)
                    lineTo(15f, 3f)
                    lineTo(4f, 3f)
                    lineTo(4f, 16f)
                    lineTo(6f, 16f)
                }

                "back" -> {
                    moveTo(19f, 12f)
                    lineTo(5f, 12f)
                    moveTo(11f, 6f)
                    lineTo(5f, 12f)
                    lineTo(11f, 18f)
                }

                "ready" -> {
                    moveTo(5f, 12f)
                    lineTo(10f, 17f)
                    lineTo(19f, 7f)
                }

                "product" -> {
                    moveTo(4f, 7f)
                    lineTo(12f, 3f)
                    lineTo(20f, 7f)
                    lineTo(20f, 17f)
                    lineTo(12f, 21f)
                    lineTo(4f, 17f)
                    close()
                    moveTo(4f, 7f)
                    lineTo(12f, 11f)
                    lineTo(20f, 7f)
                    moveTo(12f, 11f)
                    lineTo(12f, 21f)
                    moveTo(8f, 5f)
                    lineTo(16f, 9f)
                }

                "production" -> {
                    moveTo(4f, 21f)
                    lineTo(4f, 10f)
                    lineTo(10f, 7f)
                    lineTo(10f, 12f)
                    lineTo(16f, 9f)
                    lineTo(16f, 4f)
                    lineTo(20f, 4f)
                    lineTo(20f, 21f)
                    close()
                    moveTo(8f, 16f)
                    lineTo(8f, 18f)
                    moveTo(12f, 16f)
                    lineTo(12f, 18f)
                    moveTo(16f, 16f)
                    lineTo(16f, 18f)
                }

                "documents" -> {
                    moveTo(6f, 3f)
                    lineTo(15f, 3f)
                    lineTo(20f, 8f)
                    lineTo(20f, 21f)
                    lineTo(6f, 21f)
                    close()
                    moveTo(15f, 3f)
                    lineTo(15f, 8f)
                    lineTo(20f, 8f)
                    moveTo(10f, 12f)
                    lineTo(16f, 12f)
                    moveTo(10f, 16f)
                    lineTo(16f, 16f)
                }

                "characteristics" -> {
                    moveTo(4f, 6f)
                    lineTo(20f, 6f)
                    moveTo(4f, 12f)
                    lineTo(20f, 12f)
                    moveTo(4f, 18f)
                    lineTo(20f, 18f)
                    moveTo(8f, 4f)
                    lineTo(8f, 8f)
                    moveTo(16f, 10f)
                    lineTo(16f, 14f)
                    moveTo(11f, 16f)
                    lineTo(11f, 20f)
                }

                else -> {
                    moveTo(4f, 9f)
                    lineTo(4f, 4f)
                    lineTo(9f, 4f)
                    moveTo(15f, 4f)
                    lineTo(20f, 4f)
                    lineTo(20f, 9f)
                    moveTo(20f, 15f)
                    lineTo(20f, 20f)
                    lineTo(15f, 20f)
                    moveTo(9f, 20f)
                    lineTo(4f, 20f)
                    lineTo(4f, 15f)
                    moveTo(9f, 9f)
                    lineTo(15f, 9f)
                    lineTo(15f, 15f)
                    lineTo(9f, 15f)
                    close()
                }
            }
        }

        // The path is built in grid units and scaled once here. The scale comes from the width
        // only, so on a canvas taller or shorter than it is wide, the icon ignores the extra
        // height or spills past it. A canvas 48 px wide gives a scale of 2, so the grid point (12,
        // 3) lands at (24, 6).
        val matrix = Matrix()
        matrix.scale(scale, scale)
        iconPath.transform(matrix)

        // The stroke stays 1.7 grid units wide at any size, for example 3.4 px at a scale of 2.
        // Round caps and joins keep very short segments visible and soften corners.
        val strokeWidth = scale * 1.7f
        drawPath(
            path = iconPath,
            color = color,
            style = Stroke(
                width = strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
    }
}
