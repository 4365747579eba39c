/*
 * Pointer-input handler that runs a first press and possibly a second one. Each press launches a
 * job and passes it to later f.f calls carrying channel updates, plus PressCallbackLambda unless
 * onDrag is f.a_3. With onTapDown set, each press awaits a long-press outcome; otherwise it awaits
 * up or cancel. The outcome decides whether onTapDown, onTapUp or onCancel receives a position.
 */
package unnamed

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.functions.Function3

class PointerGestureLambda(
    val coroutineScope: CoroutineScope,
    val onDrag: Function3<Any?, Any?, Any?, Any?>,
    val onTapDown: PositionCallback?,
    val onTapUp: PositionCallback?,
    val onCancel: (Offset) -> Unit,
    val channel: TapPressScope
) : suspend (AwaitPointerEventScope) -> Unit {

    override suspend fun invoke(scope: AwaitPointerEventScope) {
        val down = scope.awaitFirstDown()
        down.consume()

        // Starts undispatched, so it runs up to its first suspension before the next line.
        // resetJob is then handed to every later f.f call for this press.
        val resetJob = coroutineScope.launch(
            start = CoroutineStart.UNDISPATCHED,
            block = PressResetLambda(channel, null, 1)
        )

        // Skipped when onDrag is the very instance f.a_3.
        if (onDrag !== androidx.compose.foundation.gestures.f.a_3) {
            androidx.compose.foundation.gestures.f.f(coroutineScope, resetJob, PressCallbackLambda(onDrag, channel, down, null, 1))
        }

        // First press: either a long press or the matching up / cancel
        val up: PointerInputChange?
        if (onTapDown != null) {
            // A long-press outcome is awaited only when onTapDown is set. Success fires onTapDown
            // at the original down position and ends the gesture with no second press.
            when (val result = androidx.compose.foundation.gestures.f.g(scope, PointerEventPass.Main) as LongPressOutcome) {
                LongPressSucceeded -> {
                    onTapDown.invoke(down.position)
                    androidx.compose.foundation.gestures.f.d(scope)
                    androidx.compose.foundation.gestures.f.f(coroutineScope, resetJob, PressStateLambda(channel, null, 2))
                    return
                }
                is LongPressReleased -> up = result.finalChange
                is LongPressCanceled -> up = null
            }
        } else {
            up = scope.waitForUpOrCancellation(PointerEventPass.Main)
        }

        val releaseJob: Job
        // A canceled first press still sends its channel update, with code 3 instead of 4, before
        // returning.
        if (up == null) {
            releaseJob = androidx.compose.foundation.gestures.f.f(coroutineScope, resetJob, PressStateLambda(channel, null, 3))
        } else {
            up.consume()
            releaseJob = androidx.compose.foundation.gestures.f.f(coroutineScope, resetJob, PressStateLambda(channel, null, 4))
        }
        if (up == null) {
            return
        }
        // Without onTapUp there is no second-press phase, so the release position goes to
        // onCancel.
        if (onTapUp == null) {
            onCancel(up.position)
            return
        }

        // Wait for a second press within the timeout
        val secondDown = scope.withTimeoutOrNull(
            scope.viewConfiguration.doubleTapTimeoutMillis,
            SecondDownLambda(up, null)
        ) as PointerInputChange?
        if (secondDown == null) {
            // withTimeoutOrNull returns null once doubleTapTimeoutMillis passes without a second
            // down. In that case the first release is reported to onCancel.
            onCancel(up.position)
            return
        }

        // The second press gets its own job, chained on releaseJob, and repeats the first press's
        // steps using secondDown.
        val secondJob = coroutineScope.launch(
            start = CoroutineStart.UNDISPATCHED,
            block = ChainedLambda(releaseJob, channel, null, 5)
        )
        if (onDrag !== androidx.compose.foundation.gestures.f.a_3) {
            androidx.compose.foundation.gestures.f.f(coroutineScope, secondJob, PressCallbackLambda(onDrag, channel, secondDown, null, 2))
        }

        val secondUp: PointerInputChange?
        if (onTapDown != null) {
            when (val result = androidx.compose.foundation.gestures.f.g(scope, PointerEventPass.Main) as LongPressOutcome) {
                LongPressSucceeded -> {
                    onTapDown.invoke(secondDown.position)
                    androidx.compose.foundation.gestures.f.d(scope)
                    androidx.compose.foundation.gestures.f.f(coroutineScope, secondJob, PressStateLambda(channel, null, 7))
                    return
                }
                is LongPressReleased -> secondUp = result.finalChange
                is LongPressCanceled -> secondUp = null
            }
        } else {
            secondUp = scope.waitForUpOrCancellation(PointerEventPass.Main)
        }

        // Only a released second press reaches onTapUp, with the second release position. A
        // canceled one falls back to onCancel with the first release position.
        if (secondUp != null) {
            secondUp.consume()
            androidx.compose.foundation.gestures.f.f(coroutineScope, secondJob, PressStateLambda(channel, null, 5))
            onTapUp.invoke(secondUp.position)
        } else {
            androidx.compose.foundation.gestures.f.f(coroutineScope, secondJob, PressStateLambda(channel, null, 6))
            onCancel(up.position)
        }
    }
}
