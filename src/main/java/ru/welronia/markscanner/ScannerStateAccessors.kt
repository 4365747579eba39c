/*
 * Draws outlines of detected codes on a Compose canvas and wraps reads and writes of Compose state
 * holders in small named functions. drawOutline traces every tracked corner, while
 * drawAnimatedOutline traces exactly four corners, fades with an animation value and picks its
 * colour from a per-label boolean result. The remaining helpers only get or set the value of the
 * State or MutableState passed in, so callers share data through those holders.
 */
package ru.welronia.markscanner

import android.content.Context

import androidx.camera.core.Camera
import androidx.camera.core.ZoomState
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.OutputTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp

// Plain outline through all tracked corner points: a faint fill plus a 3 dp border.
private fun DrawScope.drawOutline(
    path: Path,
    points: List<Animatable<Offset, *>>
) {
    val outlineColor = Color(0xFF93CBA5)
    path.reset()
    // Reading index 0 needs a non-empty list; an empty one throws before anything is drawn.
    path.moveTo(points[0].value.x, points[0].value.y)
    for (point in points.drop(1)) {
        path.lineTo(point.value.x, point.value.y)
    }
    // close() adds the edge from the last point back to the first, so the border forms a closed
    // loop.
    path.close()
    // clipRect with default bounds limits drawing to this scope's size, so corners that run off
    // the canvas are cut at its edge.
    clipRect {
        drawPath(path, outlineColor.copy(alpha = 0.08f))
        drawPath(
            path,
            outlineColor,
            style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
        )
    }
}

private fun DrawScope.drawAnimatedOutline(
    animationProgress: Animatable<Float, *>,
    path: Path,
    points: List<Animatable<Offset, *>>,
    flash: MutableState<Boolean>,
    highlight: MutableState<String?>,
    labelRotations: Map<String, Boolean>
) {
    val progress = animationProgress.value
    // Nothing is drawn while the animation sits at or below zero or the flash flag is off.
    if (progress <= 0f || !isVisible(flash)) return
    val label = textValue(highlight)
    // No result recorded for the label yet: nothing to flash.
    val fillColor = when (if (label != null) labelRotations[label] else null) {
        true -> Color(0xFF6CE9B0)
        false -> Color(0xFFD6BE8C)
        null -> return
    }
    path.reset()
    val firstPoint = points[0].value
    path.moveTo(firstPoint.x, firstPoint.y)
    // Only indices 0 to 3 are used, so this needs at least four points and ignores any extras,
    // unlike drawOutline.
    for (index in 1 until 4) {
        val point = points[index].value
        path.lineTo(point.x, point.y)
    }
    path.close()
    clipRect {
        // Both alphas scale with progress: at 0.5 the fill alpha is 0.04 and the border alpha 0.5.
        drawPath(path, fillColor.copy(alpha = progress * 0.08f))
        drawPath(
            path,
            fillColor.copy(alpha = progress),
            style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
        )
    }
}

private fun highlightValue(state: MutableState<DataMatrixHighlight?>): DataMatrixHighlight? = state.value

private fun setHighlightValue(state: MutableState<DataMatrixHighlight?>, value: DataMatrixHighlight?) {
    state.value = value
}

private fun currentHighlight(state: State<DataMatrixHighlight?>): DataMatrixHighlight? = state.value

private fun textValue(state: MutableState<String?>): String? = state.value

internal fun setStatusText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun isVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun timestampValue(state: MutableState<Long>): Long = state.value

private fun setTimestampValue(state: MutableState<Long>, value: Long) {
    state.value = value
}

/**
 * Reading value inside composition or a snapshot observer subscribes the caller to later changes.
 */
internal fun readIsScanning(state: State<Boolean>): Boolean = state.value

internal fun readIsHighlighting(state: State<Boolean>): Boolean = state.value

internal fun readOnScanCallback(state: State<(String?, ByteArray) -> Unit>): (String?, ByteArray) -> Unit = state.value

/**
 * The batch callback may be null, so callers must check before invoking it.
 */
internal fun readOnBatchCallback(
    state: State<((List<ZxingScan>, PreviewView, OutputTransform?, Long, Long) -> Unit)?>,
): ((List<ZxingScan>, PreviewView, OutputTransform?, Long, Long) -> Unit)? = state.value

private fun setZoomState(state: MutableState<ZoomState?>, value: ZoomState?) {
    state.value = value
}

private fun setCamera(state: MutableState<Camera?>, value: Camera?) {
    state.value = value
}

private fun setScanName(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Writing value notifies every composition that read this holder.
 */
internal fun setErrorText(state: MutableState<String?>, value: String?) {
    state.value = value
}

// The view is created once outside the factory and handed back as is.
private fun provideIdentityView(value: PreviewView, context: Context): PreviewView = value
