/*
 * Draws a four-sided outline over a detected code on a Canvas. In live mode it follows the current
 * detection directly, moving the corners smoothly for small shifts or jumping for large ones, and
 * drawing a white stroke. Otherwise a selection lags behind the detection, so brief drop-outs and
 * quick switches do not flicker. Scan feedback fills a map from identity key to a saved flag. The
 * chosen highlight drives the corner animation, the selection drives a fade of the opacity, and
 * the Canvas draws the outline green, red or white from that map.
 */
package ru.welronia.markscanner

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Length of the opacity fade-out in the non-live path, in milliseconds.
 */
private const val FADE_OUT_DURATION_MS = 120

/**
 * Length of the opacity fade-in in the non-live path, in milliseconds.
 */
const val BOX_FADE_IN_DURATION_MS = 80

/**
 * Length of the hold after a save, in milliseconds: greenUntil is set to
 * SystemClock.elapsedRealtime() plus this value, and selection changes wait until that time.
 */
private const val SAVED_COLOR_HOLD_MS = 300L

/**
 * Once knownCodes has more entries than this, each feedback event removes at most one key.
 */
private const val MAX_KNOWN_CODES = 64

@Composable
internal fun DataMatrixOutline(
    detection: State<DataMatrixHighlight?>,
    feedback: ScanFeedback?,
    live: Boolean = false
) {
    // Live mode skips selection, feedback colours and fading: the outline follows the current
    // detection and vanishes in the same frame when it becomes null.
    if (live) {
        val detected = detection.value ?: return

        // Reset corner positions when the code changes.
        val positions = remember(detected.identityKey) {
            // Each Animatable starts at its detected corner, so the first frame does not slide in
            // from the origin.
            List(4) { index ->
                Animatable(detected.corners[index], Offset.VectorConverter)
            }
        }
        val path = remember { Path() }

        // A move larger than 35% of the diagonal (at least 24 px) jumps to the new
        // corners instead of gliding toward them.
        LaunchedEffect(detected.identityKey, detected.corners) {
            // Largest distance any single corner still has to travel; for example, corners 10 px
            // and 30 px off give 30.
            val geometryDelta = positions.indices.maxOf { index ->
                (positions[index].value - detected.corners[index]).getDistance()
            }
            val edgeSize = (detected.corners[0] - detected.corners[2]).getDistance()
            // Example: a 100 px diagonal gives max(35, 24) = 35, so a 30 px move animates and a 40
            // px move snaps.
            val threshold = max(edgeSize * 0.35f, 24f)
            val jump = geometryDelta > threshold
            // coroutineScope waits for all four corner launches; a new key or corner list cancels
            // this effect, and the launches with it.
            coroutineScope {
                positions.forEachIndexed { index, corner ->
                    launch {
                        if (jump) {
                            corner.snapTo(detected.corners[index])
                        } else {
                            corner.animateTo(detected.corners[index])
                        }
                    }
                }
            }
        }

        // Reading corner.value inside the draw block redraws the outline on every animation frame.
        Canvas(modifier = Modifier.fillMaxWidth()) {
            path.reset()
            positions.forEachIndexed { index, corner ->
                val point = corner.value
                if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
            }
            path.close()
            drawPath(path, color = Color.White, style = Stroke(width = 3.dp.toPx()))
        }
        return
    }

    val target = detection.value
    val latestTarget by rememberUpdatedState(target)
    // The corners start at zero, and hasGeometry stops the Canvas from drawing them until the
    // first snap.
    val corners = remember {
        List(4) {
            Animatable(Offset.Zero, Offset.VectorConverter)
        }
    }
    val opacity = remember { Animatable(0f) }
    val path = remember { Path() }
    // Maps an identity key to true after a saved feedback matched the shown code, and to false
    // otherwise; a key with no entry draws white.
    val knownCodes = remember { mutableStateMapOf<String, Boolean>() }
    var selected by remember { mutableStateOf<DataMatrixHighlight?>(null) }
    var drawnKey by remember { mutableStateOf<String?>(null) }
    var hasGeometry by remember { mutableStateOf(false) }
    // Deadline in elapsed-realtime milliseconds; 0 means there is no hold.
    var greenUntil by remember { mutableStateOf(0L) }

    LaunchedEffect(feedback) {
        if (feedback != null) {
            // Report the event key against the snapshot shown before this scan feedback
            // is consumed.
            val reported = latestTarget
                ?.takeIf { it.identityKey == feedback.identityKey }
                ?: selected?.takeIf { it.identityKey == feedback.identityKey }

            if (feedback.saved) {
                // A save counts as matched only when its key equals the current target or the
                // current selection.
                val matched = reported != null
                knownCodes[feedback.identityKey] = matched
                if (matched) {
                    selected = reported
                    greenUntil = SystemClock.elapsedRealtime() + SAVED_COLOR_HOLD_MS
                }
            } else {
                knownCodes[feedback.identityKey] = false
            }

            // Drop only a different cached key.
            if (knownCodes.size > MAX_KNOWN_CODES) {
                // The key just reported and the selected key are never removed; if no other key
                // exists, nothing is removed and the map stays over the limit.
                val evictedKey = knownCodes.keys.firstOrNull { it != feedback.identityKey && it != selected?.identityKey }
                if (evictedKey != null) knownCodes.remove(evictedKey)
            }
        }
    }

    // Hold the saved colour for a short time while the selected code is known as saved.
    val selectedKey = selected?.identityKey
    val saved = selectedKey?.let { knownCodes[it] }
    LaunchedEffect(selectedKey, saved) {
        // Restarts the hold whenever the selected key or its saved flag changes, and clears it to
        // 0 when the code is not known as saved.
        greenUntil = if (saved == true) SystemClock.elapsedRealtime() + SAVED_COLOR_HOLD_MS else 0L
    }

    // Select the current target after a short delay, or clear the selection once the
    // detection is gone, but never before the saved colour hold is over.
    LaunchedEffect(target?.identityKey, target != null, greenUntil, feedback) {
        val targetKey = target?.identityKey
        // Nothing to do when the target is already selected.
        if (selected != null && targetKey == selected?.identityKey && target != null) {
            return@LaunchedEffect
        }
        // Time left in the hold, never negative: a deadline 500 ms away gives 500, a passed one
        // gives 0.
        val remainingSavedHoldMs = (greenUntil - SystemClock.elapsedRealtime())
            .coerceAtLeast(0L)
        if (target != null) {
            // Switching from one selection to another waits at least 120 ms; the first selection
            // waits only for any remaining hold.
            val displayTimeoutMs = if (selected != null) 120L else 0L
            delay(max(displayTimeoutMs, remainingSavedHoldMs))
            // latestTarget is read again after the delay, so a target that changed or vanished
            // during the wait is not selected.
            val fresh = latestTarget
            if (fresh != null && fresh.identityKey == targetKey) {
                selected = fresh
            }
        } else {
            // Clearing waits at least 100 ms, so a detection lost for a single frame does not hide
            // the outline.
            delay(max(100L, remainingSavedHoldMs))
            if (latestTarget == null) {
                selected = null
            }
        }
    }

    // While the target has the selected key, its newer corners are shown; otherwise the last
    // selected snapshot stays.
    val displayed = target?.takeIf { it.identityKey == selectedKey } ?: selected

    // Alpha animator independent from the displayed payload.
    val visible = selected != null

    LaunchedEffect(visible) {
        if (visible) {
            opacity.animateTo(1f, tween(BOX_FADE_IN_DURATION_MS))
        } else {
            // This fade can be cancelled when visible turns true again; the geometry is cleared
            // only if the fade ran to the end and nothing was selected meanwhile.
            opacity.animateTo(0f, tween(FADE_OUT_DURATION_MS))
            // Clear old geometry only after fade completes.
            if (selected == null) {
                // A key that is being faded out loses its green flag, so it is drawn red if it
                // appears again.
                drawnKey?.let { key ->
                    if (knownCodes.containsKey(key)) knownCodes[key] = false
                }
                hasGeometry = false
            }
        }
    }

    LaunchedEffect(displayed) {
        val shown = displayed ?: return@LaunchedEffect

        // Snap when there is no geometry yet or a different code is shown; glide only when the
        // same code moves.
        val jump = !(hasGeometry && drawnKey == shown.identityKey)
        if (drawnKey != shown.identityKey) {
            // The previously drawn code is set to false only if it is still in the map; it is not
            // added again.
            drawnKey?.let { key ->
                if (knownCodes.containsKey(key)) knownCodes[key] = false
            }
        }
        drawnKey = shown.identityKey
        hasGeometry = true
        // Writing selected keeps the selection in step with the newest corners of the same code.
        selected = shown
        coroutineScope {
            corners.forEachIndexed { index, corner ->
                launch {
                    if (jump) {
                        corner.snapTo(shown.corners[index])
                    } else {
                        corner.animateTo(shown.corners[index])
                    }
                }
            }
        }
    }

    Canvas(modifier = Modifier.fillMaxWidth()) {
        // Nothing is drawn before the first geometry or after a finished fade-out has cleared it.
        if (!hasGeometry) return@Canvas
        path.reset()
        corners.forEachIndexed { index, corner ->
            val point = corner.value
            if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
        }
        path.close()
        val color = when (drawnKey?.let { knownCodes[it] }) {
            true -> Color.Green
            false -> Color.Red
            null -> Color.White
        }
        // The stroke alpha comes from the opacity animation, which fades the outline in and out.
        drawPath(path, color = color, alpha = opacity.value, style = Stroke(width = 3.dp.toPx()))
    }
}
