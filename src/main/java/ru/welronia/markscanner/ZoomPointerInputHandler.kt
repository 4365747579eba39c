/*
 * Handles touch gestures on the camera preview: two-finger pinches scale the requested zoom, and a
 * single tap that stays within touch slop starts autofocus and auto-exposure at the tapped point.
 * Each gesture is tracked from the first down until no pointer is pressed, and a pinch at any
 * point in the gesture suppresses tap focus. Zoom changes go through changeZoom with the shared
 * zoom state. Focus uses the camera currently held in cameraHolder and does nothing while none is
 * bound.
 */
package ru.welronia.markscanner

import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ZoomState
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

internal class ZoomPointerInputHandler(
    private val previewView: PreviewView,
    private val mainExecutor: Executor,
    private val requestedZoom: MutableState<Float>,
    private val cameraHolder: MutableState<Camera?>,
    private val zoomState: MutableState<ZoomState?>,
    private val zoomRequestId: MutableState<Long>
): PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Not requiring an unconsumed down lets the gesture start even if another handler
            // already consumed the press.
            val down = awaitFirstDown(requireUnconsumed = false)
            var isTap = true
            var tapPosition = down.position
            var zoomHandled = false
            // Отслеживаем жест до подъема всех пальцев
            var event = awaitPointerEvent()
            while (true) {
                // Only the first pointer decides tap versus drag, and tapPosition follows it to
                // its last reported position.
                val active = event.changes.firstOrNull { it.id == down.id }
                if (active != null) {
                    tapPosition = active.position
                    // For example, with a touch slop of 8 px, a movement of 10 px from the down
                    // position turns the gesture into a non-tap.
                    if ((active.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                        isTap = false
                    }
                }

                // Counting previousPressed keeps a finger that lifts in this event part of the
                // pinch for that event.
                val activeCount = event.changes.count { it.pressed || it.previousPressed }
                if (activeCount >= 2) {
                    // The factor is the change in finger spread, so 1.1 applied to a requested
                    // zoom of 2.0 asks for 2.2; NaN, infinite, non-positive and no-change factors
                    // are skipped.
                    val zoomChange = event.calculateZoom()
                    if (zoomChange.isFinite() && zoomChange > 0f && zoomChange != 1f) {
                        changeZoom(
                            mainExecutor,
                            cameraHolder,
                            zoomState,
                            requestedZoom,
                            zoomRequestId,
                            requestedZoom.value * zoomChange
                        )
                    }
                    // Consuming moved pointers during a pinch keeps other handlers from treating
                    // them as drags.
                    for (change in event.changes) {
                        if (change.positionChanged()) change.consume()
                    }
                    // Жест масштабирования: тап-фокус после него не выполняется
                    zoomHandled = true
                } else if (event.changes.any { change -> change.isConsumed }) {
                    // Меньше двух активных касаний: помеченное изменение отменяет тап
                    isTap = false
                }

                val hasPressedChanges = event.changes.any { change -> change.pressed }
                // The loop ends on the event where the last finger lifts, so tap focus runs only
                // once the gesture is complete.
                if (!hasPressedChanges) {
                    break
                }
                event = awaitPointerEvent()
            }

            // Tap-to-focus: выполняем на финальном Main-событии только если это был одиночный тап
            if (!zoomHandled && isTap) {
                val cam = cameraHolder.value
                if (cam != null) {
                    val uiPoint = previewView.meteringPointFactory.createPoint(
                        tapPosition.x,
                        tapPosition.y
                    )
                    val action = FocusMeteringAction.Builder(uiPoint, FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE)
                        .setAutoCancelDuration(3, TimeUnit.SECONDS)
                        .build()
                    // Starting an unsupported action is skipped entirely rather than attempted.
                    if (cam.cameraInfo.isFocusMeteringSupported(action)) {
                        val future = cam.cameraControl.startFocusAndMetering(action)
                        // The result is read inside runCatching, so failure or cancellation of the
                        // focus request is swallowed instead of thrown.
                        future.addListener({
                            runCatching {
                                future.get()
                            }
                        }, mainExecutor)
                    }
                }
            }
        }
    }
}
