/*
 * Wraps the camera preview to follow Data Matrix codes frame by frame and report the one nearest
 * the preview center through onSelection, as RECOGNIZING or READY. Each frame's scans become
 * observations keyed by identity key and are merged into a short-lived memory. Codes missing from
 * a frame are moved by the median motion of the codes that were seen. A candidate collects
 * readings across distinct frames until it is ready. Two timed effects, keyed on observedAt and
 * confirmedAt, clear tracking after the code is lost and reset a READY selection after a hold.
 */
package ru.welronia.markscanner

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay

/**
 * How long after the latest ready frame the hold effect force-publishes the default selection.
 */
private const val CHECK_KM_CONFIRMED_HOLD_MS = 3000L
/**
 * Serves as both the maximum age of a remembered observation and the quiet period after the last
 * sighting before tracking is cleared.
 */
private const val CHECK_KM_LOSS_GRACE_MS = 500L

@Composable
fun CheckKmCamera(
    lifecycleOwner: LifecycleOwner,
    modifier: Modifier,
    initialZoom: Float,
    drawFrames: Boolean,
    onBack: () -> Unit,
    onSelection: (CheckKmSelection) -> Unit,
) {
    // Lets the frame callback and the effects call the latest onSelection without restarting.
    val currentOnSelection by rememberUpdatedState(onSelection)
    var selection by remember { mutableStateOf(CheckKmSelection()) }
    val detected = remember { mutableStateOf<DataMatrixHighlight?>(null) }
    var candidate by remember { mutableStateOf<CheckKmCandidate?>(null) }
    var observedAt by remember { mutableStateOf(0L) }
    var confirmedAt by remember { mutableStateOf(0L) }
    // Maps identity key to the latest observation. Keys missing from the current frame keep a
    // shifted, estimated geometry.
    val recent = remember { LinkedHashMap<String, CheckKmObservation>() }

    // A READY selection is only replaced by another READY one, unless forced.
    fun publish(
        nextSelection: CheckKmSelection = CheckKmSelection(),
        notifyWhileReady: Boolean = false,
    ) {
        // Example: the current selection is READY with code A. A non-forced RECOGNIZING B is
        // skipped, while READY B is published. An equal selection never notifies twice.
        if (
            (
                notifyWhileReady ||
                    selection.state != CheckKmFocusState.READY ||
                    nextSelection.state == CheckKmFocusState.READY
                ) &&
            selection != nextSelection
        ) {
            selection = nextSelection
            currentOnSelection(nextSelection)
        }
    }

    // A non-forced clear keeps confirmedAt, so a pending hold still runs, and its publish cannot
    // downgrade READY.
    fun clear(force: Boolean = false) {
        detected.value = null
        candidate = null
        recent.clear()
        if (force) confirmedAt = 0L
        publish(notifyWhileReady = force)
    }

    // Each new confirmedAt cancels and restarts this wait. coerceAtLeast keeps the delay positive
    // if the deadline has already passed.
    LaunchedEffect(confirmedAt) {
        if (confirmedAt == 0L) return@LaunchedEffect
        delay((confirmedAt + CHECK_KM_CONFIRMED_HOLD_MS - SystemClock.elapsedRealtime()).coerceAtLeast(1L))
        publish(notifyWhileReady = true)
        confirmedAt = 0L
    }

    // Each change of observedAt cancels the pending clear. Tracking is cleared only if it stays
    // unchanged for the grace period.
    LaunchedEffect(observedAt) {
        if (observedAt == 0L) return@LaunchedEffect
        delay((observedAt + CHECK_KM_LOSS_GRACE_MS - SystemClock.elapsedRealtime()).coerceAtLeast(1L))
        clear()
    }

    CameraPreview(
        lifecycleOwner = lifecycleOwner,
        modifier = modifier,
        scanEnabled = true,
        collectionName = "Проверить КМ",
        codeCount = 0L,
        scanFeedback = null,
        statusMessage = "",
        initialZoom = initialZoom,
        framesEnabled = true,
        onBack = onBack,
        onTogglePause = {},
        onCheckFrame = frame@{ scans, previewView, transform, frameTimeMs, frameId ->
            // Center of the code, as the mean of its corners.
            fun position(highlight: DataMatrixHighlight): Offset =
                highlight.corners.reduce { sum, corner -> sum + corner } / 4f

            fun visible(highlight: DataMatrixHighlight): Boolean {
                val position = position(highlight)
                return position.x in 0f..previewView.width.toFloat() &&
                    position.y in 0f..previewView.height.toFloat()
            }

            // A frame id of Long.MIN_VALUE drops all tracking state.
            if (frameId == Long.MIN_VALUE) {
                clear(true)
                return@frame
            }
            // Frames more than 450 ms old are ignored and leave all state untouched.
            if (SystemClock.elapsedRealtime() - frameTimeMs > 450L) {
                return@frame
            }

            val center = Offset(previewView.width / 2f, previewView.height / 2f)
            val seenAt = SystemClock.elapsedRealtime()
            recent.entries.removeAll { seenAt - it.value.seenAt >= CHECK_KM_LOSS_GRACE_MS }

            // A scan is kept only if it has a highlight and an identity key, its center lies
            // inside the preview, and it has a non-empty code. If keys repeat, the last one wins
            // in toMap.
            val currentByKey = scans.mapNotNull { scan ->
                val highlight = scan.toHighlight(previewView = previewView, source = transform)
                    ?: return@mapNotNull null
                val key = highlight.identityKey ?: return@mapNotNull null
                if (!visible(highlight)) return@mapNotNull null
                val code = scan.rawBytes.strictUtf8() ?: scan.rawValue
                if (code.isNullOrEmpty()) return@mapNotNull null
                key to CheckKmObservation(
                    geometry = highlight,
                    code = code,
                    seenAt = seenAt,
                )
            }.toMap()

            // Center displacement of each key seen both now and in memory.
            val motions = currentByKey.mapNotNull { (key, observation) ->
                recent[key]?.let { previous -> position(observation.geometry) - position(previous.geometry) }
            }
            if (motions.isNotEmpty()) {
                // The median per axis, taking the upper middle for even counts. For example, x
                // moves of [9,2,5] sort to [2,5,9], giving 5, and [1,4] gives 4.
                val shift = Offset(
                    x = motions.map { it.x }.sorted()[motions.size / 2],
                    y = motions.map { it.y }.sorted()[motions.size / 2],
                )
                // Remembered codes unseen in this frame are moved by the common shift, as if the
                // whole view had moved.
                recent.forEach { (key, observation) ->
                    if (!currentByKey.containsKey(key)) {
                        recent[key] = observation.copy(
                            geometry = observation.geometry.copy(
                                corners = observation.geometry.corners.map { corner -> corner + shift },
                            ),
                        )
                    }
                }
            }
            recent.putAll(currentByKey)
            // Drops entries whose center, possibly after shifting, now lies outside the preview.
            recent.entries.removeAll { !visible(it.value.geometry) }

            // Picks the observation closest to the center, breaking ties by identity key. An empty
            // memory clears tracking.
            val selected = recent.values.minWithOrNull(
                compareBy(
                    { (position(it.geometry) - center).getDistance() },
                    { it.geometry.identityKey },
                ),
            ) ?: run {
                clear()
                return@frame
            }

            detected.value = selected.geometry
            observedAt = selected.seenAt
            // Null when the chosen code is only remembered and not seen in this frame.
            val currentSelected = selected.geometry.identityKey?.let { key -> currentByKey[key] }
            if (currentSelected == null) {
                // While the same code and candidate are briefly unseen, the current state is left
                // as it is.
                if (
                    selection.code == selected.code &&
                    candidate?.identityKey == selected.geometry.identityKey
                ) {
                    return@frame
                }
                candidate = null
                publish(
                    CheckKmSelection(
                        state = CheckKmFocusState.RECOGNIZING,
                        code = selected.code,
                    ),
                )
                return@frame
            }

            val geometry = currentSelected.geometry
            val code = currentSelected.code
            val previousCandidate = candidate
            // The same key and code continue the candidate. A repeated frameId adds no reading, so
            // each frame counts once. Any change starts over at 1 reading with since = seenAt.
            val nextCandidate = if (
                previousCandidate != null &&
                previousCandidate.identityKey == geometry.identityKey &&
                previousCandidate.code == code
            ) {
                previousCandidate.copy(
                    frameId = frameId,
                    readings = previousCandidate.readings +
                        if (previousCandidate.frameId == frameId) 0 else 1,
                )
            } else {
                CheckKmCandidate(
                    identityKey = geometry.identityKey,
                    code = code,
                    frameId = frameId,
                    readings = 1,
                    since = seenAt,
                )
            }
            candidate = nextCandidate

            // Ready after at least two distinct frames spanning 160 ms.
            val isReady = nextCandidate.readings >= 2 &&
                seenAt - nextCandidate.since >= 160L
            // Each ready frame moves confirmedAt forward, restarting the hold.
            if (isReady) confirmedAt = seenAt
            publish(
                CheckKmSelection(
                    state = if (isReady) CheckKmFocusState.READY else CheckKmFocusState.RECOGNIZING,
                    code = code,
                ),
            )
        },
        checkOverlay = {
            if (drawFrames) {
                // Draws the geometry held in detected, and only when drawFrames is set.
                DataMatrixOutline(
                    detection = detected,
                    feedback = null,
                    live = true,
                )
            }
        },
        onBarcode = { _, _ -> },
    )
}
