package ru.welronia.markscanner

import androidx.camera.core.b0
import androidx.camera.core.e
import androidx.camera.core.j
import androidx.camera.view.d
import androidx.compose.runtime.r
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.c
import androidx.compose.ui.input.pointer.g

import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Handles one gesture per loop. Two or more pressed pointers pinch-zoom. A single press that stays
 * within the threshold focuses where the pointer was last seen.
 */
internal class ZoomPointerInputHandler(
    private val previewView: d,
    private val mainExecutor: Executor,
    private val requestedZoom: r<Float>,
    private val cameraState: androidx.compose.runtime.r<e?>,
    private val zoomState: androidx.compose.runtime.r<b0?>,
    private val zoomRequestId: r<Long>
): PointerInputEventHandler {
    override suspend fun invoke(scope: g) {
        androidx.compose.foundation.gestures.d.c(scope) {
            val down = androidx.compose.foundation.gestures.f.b(this, false)
            var isTap = true
            var tapPosition = down.c()
            var zoomHandled = false
            // Отслеживаем жест до подъема всех пальцев
            var event = L()
            while (true) {
                // Only the pointer that went down first decides the tap position and whether the
                // gesture is still a tap.
                val active = event.a().firstOrNull { androidx.compose.ui.input.pointer.e.a(it.b(), down.b()) }
                if (active != null) {
                    tapPosition = active.c()
                    if (androidx.compose.ui.geometry.a.f(androidx.compose.ui.geometry.a.h(active.c(), down.c())) > b().f()) {
                        isTap = false
                    }
                }

                val activeCount = event.a().count { it.d() || it.e() }
                if (activeCount >= 2) {
                    val zoomChange = androidx.compose.foundation.gestures.g.b(event)
                    // Non-finite, non-positive or exactly 1 changes are skipped. The target scales
                    // the last requested zoom, e.g. requested 2.0 with change 1.1 gives 2.2.
                    if (zoomChange.isFinite() && zoomChange > 0f && zoomChange != 1f) {
                        changeZoom(
                            mainExecutor,
                            cameraState,
                            zoomState,
                            requestedZoom,
                            zoomRequestId,
                            requestedZoom.value * zoomChange
                        )
                    }
                    for (change in event.a()) {
                        if (c.g(change)) change.a()
                    }
                    // Жест масштабирования: тап-фокус после него не выполняется
                    zoomHandled = true
                } else if (event.a().any { change -> change.g() }) {
                    // Меньше двух активных касаний: помеченное изменение отменяет тап
                    isTap = false
                }

                val hasPressedChanges = event.a().any { change -> change.d() }
                // The loop ends only when no pointer is pressed, so focus runs after the last
                // finger lifts.
                if (!hasPressedChanges) {
                    break
                }
                event = L()
            }

            // Tap-to-focus: выполняем на финальном Main-событии только если это был одиночный тап
            if (!zoomHandled && isTap) {
                val cam = cameraState.value
                if (cam != null) {
                    // tapPosition packs two floats, x in the high 32 bits and y in the low 32
                    // bits. They are read back by bit reinterpretation, not numeric conversion.
                    val uiPoint = previewView.meteringPointFactory.b(
                        Float.fromBits((tapPosition shr 32).toInt()),
                        Float.fromBits((tapPosition and 0xFFFFFFFFL).toInt())
                    )
                    // The focus action auto-cancels after 3 seconds.
                    val action = j.a(uiPoint, 3)
                        .b(3, TimeUnit.SECONDS)
                        .a()
                    if (cam.c().f(action)) {
                        val future = cam.a().j(action)
                        future.addListener({
                            // A failed or cancelled focus action is ignored and does not surface
                            // as an error.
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
