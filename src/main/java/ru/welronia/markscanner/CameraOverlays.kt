/*
 * Draws the camera screen's Compose overlays (a zoom picker over a scan-area guide, and small
 * stroked control icons) and maps a scan's corner points into preview coordinates for
 * highlighting. ZoomMenuOverlay keeps the camera, zoom state, request id, ratio and menu
 * visibility in remembered holders. It reads the ratio for the button label and for bolding the
 * menu entry, and passes every zoom holder to changeZoom when a level is picked. Corner mapping
 * copies the scan's point array and maps it from the analysis OutputTransform into the
 * PreviewView's transform, returning null whenever a transform is missing or mapping fails.
 */
package ru.welronia.markscanner

import android.util.Base64
import androidx.camera.core.Camera
import androidx.camera.core.ZoomState
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.CoordinateTransform
import androidx.camera.view.transform.OutputTransform
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlin.math.min

@Composable
fun ZoomMenuOverlay(
    modifier: Modifier,
    zoomLimits: ZoomState?,
) {
    val context = LocalContext.current
    // Keyed on context, so the main-thread executor is looked up again only when the context
    // changes.
    val executor = remember(context) { ContextCompat.getMainExecutor(context) }
    // In this file the camera and zoom-state holders start null and are only handed to changeZoom;
    // nothing here assigns them.
    val cameraHolder = remember { mutableStateOf<Camera?>(null) }
    val zoomStateHolder = remember { mutableStateOf<ZoomState?>(null) }
    val zoomRequestIdHolder = remember { mutableStateOf(0L) }
    // Starts at 1f, so the button reads "1×" until the holder's value changes.
    val zoomRatioHolder = remember { mutableStateOf(1f) }
    val zoomMenuVisible = remember { mutableStateOf(false) }

    Box(
        modifier = modifier
    ) {
        ScanAreaGuide()
        // Without zoom limits only the guide is drawn, with no button and no menu.
        if (zoomLimits != null) {
            TextButton(
                onClick = { setZoomMenuVisible(zoomMenuVisible, true) },
                modifier = Modifier.align(Alignment.CenterEnd),
            ) {
                // removeSuffix(".0") shows 2.0 as "2×" but leaves 2.5 as "2.5×".
                Text("${cameraPreviewZoom(zoomRatioHolder).toString().removeSuffix(".0")}×")
            }
            DropdownMenu(
                expanded = zoomMenuVisible.value,
                onDismissRequest = { setZoomMenuVisible(zoomMenuVisible, false) },
            ) {
                // Only offer zoom levels the camera supports, capped at 10×.
                initialZoomOptions
                    .filter {
                        // Both bounds are inclusive; with minZoomRatio 1.0, an option of 0.5 is
                        // dropped while 1.0 stays.
                        it >= zoomLimits.minZoomRatio && it <= min(MAX_SCAN_DISPLAY_ZOOM_FOR_FOV, zoomLimits.maxZoomRatio)
                    }
                    .forEach { zoom ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = "${zoom.toString().removeSuffix(".0")}×",
                                    fontWeight = if (abs(cameraPreviewZoom(zoomRatioHolder) - zoom) < 0.05f) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            },
                            onClick = {
                                changeZoom(executor, cameraHolder, zoomStateHolder, zoomRatioHolder, zoomRequestIdHolder, zoom)
                                setZoomMenuVisible(zoomMenuVisible, false)
                            },
                        )
                    }
            }
        }
    }
}

private fun setZoomMenuVisible(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

/**
 * Reading the holder's value during composition subscribes the caller, so the label and bold entry
 * recompose when the ratio changes.
 */
private fun cameraPreviewZoom(holder: MutableState<Float>): Float = holder.value

@Composable
internal fun CameraControlIcon(
    control: CameraControl,
) {
    // Reading the tint from LocalContentColor makes the icon follow the content color of whatever
    // encloses it.
    val iconTint = LocalContentColor.current
    Canvas(
        modifier = Modifier.size(20.dp),
    ) {
        // Icon paths are defined in a 24×24 viewport and scaled to the canvas.
        val scale = size.minDimension / 24f
        // Coordinates below are in 24-unit viewport space; the whole path is scaled once
        // afterwards.
        val path = Path()
        when (control) {
            // A horizontal shaft plus a separate chevron subpath, joined only at the arrow tip (5,
            // 12).
            CameraControl.Back -> {
                path.moveTo(19f, 12f)
                path.lineTo(5f, 12f)
                path.moveTo(11f, 6f)
                path.lineTo(5f, 12f)
                path.lineTo(11f, 18f)
            }

            // Closed, so the stroke joins the last point back to the start and outlines the bolt.
            CameraControl.Flash -> {
                path.moveTo(13f, 2f)
                path.lineTo(5f, 14f)
                path.lineTo(11f, 14f)
                path.lineTo(10f, 22f)
                path.lineTo(19f, 9f)
                path.lineTo(13f, 9f)
                path.close()
            }

            // Two separate vertical subpaths; moveTo keeps them from being connected.
            CameraControl.Pause -> {
                path.moveTo(8f, 5f)
                path.lineTo(8f, 19f)
                path.moveTo(16f, 5f)
                path.lineTo(16f, 19f)
            }

            CameraControl.Play -> {
                path.moveTo(8f, 4f)
                path.lineTo(20f, 12f)
                path.lineTo(8f, 20f)
                path.close()
            }

            CameraControl.Done -> {
                path.moveTo(4f, 12f)
                path.lineTo(10f, 18f)
                path.lineTo(20f, 6f)
            }
        }
        // At 20.dp and density 2.0 the canvas is 40px, so scale is 40/24 ≈ 1.67 and viewport point
        // 19 lands near 31.7px.
        val pathMatrix = Matrix()
        pathMatrix.scale(scale, scale)
        path.transform(pathMatrix)
        // The stroke width is scaled with the path, so 1.8 units is about 3px at that scale.
        drawPath(
            path = path,
            color = iconTint,
            style = Stroke(
                width = 1.8f * scale,
                cap = StrokeCap.Round,
            ),
        )
    }
}

@Composable
internal fun ScanAreaGuide() {
    Canvas(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        // Half the smaller side, capped at 240dp; for a 1080×1920px area at density 2.75 this is
        // 540px, under the 660px cap.
        val boxSize = min(size.width, size.height)
            .times(0.50f)
            .coerceAtMost(240.dp.toPx())
        // Bracket arm length: for 540px and density 2.75, 20dp is 55px and 16% is 86.4px, so 55px
        // is used.
        val corner = min(20.dp.toPx(), boxSize * 0.16f)
        val centerX = center.x
        val centerY = center.y
        val left = centerX - boxSize / 2f
        val right = centerX + boxSize / 2f
        val top = centerY - boxSize / 2f
        val bottom = centerY + boxSize / 2f
        val path = Path()

        // Each corner is its own L-shaped subpath, so only the four brackets are stroked, not the
        // full square.
        path.moveTo(left, top + corner)
        path.lineTo(left, top)
        path.lineTo(left + corner, top)

        path.moveTo(right - corner, top)
        path.lineTo(right, top)
        path.lineTo(right, top + corner)

        path.moveTo(right, bottom - corner)
        path.lineTo(right, bottom)
        path.lineTo(right - corner, bottom)

        path.moveTo(left + corner, bottom)
        path.lineTo(left, bottom)
        path.lineTo(left, bottom - corner)

        // The wider translucent black stroke goes first so the thinner white stroke on top keeps a
        // dark outline against light backgrounds.
        drawPath(
            path = path,
            color = Color.Black.copy(alpha = 0.4f),
            style = Stroke(
                width = 3.dp.toPx(),
            ),
        )
        drawPath(
            path = path,
            color = Color.White.copy(alpha = 0.8f),
            style = Stroke(
                width = 1.5.dp.toPx(),
            ),
        )
    }
}

internal fun ZxingScan.toHighlight(
    previewView: PreviewView,
    source: OutputTransform?,
): DataMatrixHighlight? {
    // A scan without corners gives no highlight.
    val scanCorners = corners ?: return null
    // The key is the NO_WRAP Base64 text of the raw bytes, so scans with identical bytes share a
    // key.
    return scanCorners.toHighlight(
        previewView = previewView,
        source = source,
        identityKey = Base64.encodeToString(rawBytes, Base64.NO_WRAP),
    )
}

private fun FloatArray.toHighlight(
    previewView: PreviewView,
    source: OutputTransform?,
    identityKey: String? = null,
): DataMatrixHighlight? {
    // Without the preview's output transform there is no target to map into, so no highlight.
    val target = previewView.outputTransform ?: return null
    // mapPoints rewrites its array in place, so a copy keeps the scan's own corners unchanged.
    val rawCoordinates = copyOf()
    val transform = source ?: return null

    // Map the corner points from the analysis image into preview view coordinates.
    val mapped = runCatching {
        CoordinateTransform(transform, target).mapPoints(rawCoordinates)
    }
    // A thrown mapping error or any NaN or infinite coordinate discards the highlight.
    if (mapped.isFailure || rawCoordinates.any { !it.isFinite() }) return null

    // The array is read as four x,y pairs; values past the eighth are ignored, and fewer than
    // eight would throw.
    val corners = (0 until 4).map { index ->
        val x = rawCoordinates[index * 2]
        val y = rawCoordinates[index * 2 + 1]
        Offset(x, y)
    }

    return DataMatrixHighlight(
        identityKey = identityKey,
        corners = corners,
    )
}
