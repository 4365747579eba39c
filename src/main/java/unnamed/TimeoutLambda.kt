/*
 * Suspend callback whose behaviour depends on kind, which is set by the constructor used. Kind 0,
 * from a TimeoutHolder, waits timeoutMillis and then fails the holder's pending continuation. Kind
 * 1, from a TextLayoutState, waits for an update and runs a text action for the current text and
 * range. owner is cast back to the matching type.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.Result

class TimeoutLambda : suspend (Any?) -> Unit {
    val kind: Byte
    var timeoutMillis: Long
    val owner: Any

    constructor(
        timeoutMillis: Long,
        owner: TimeoutHolder
    ) {
        kind = 0
        this.timeoutMillis = timeoutMillis
        this.owner = owner
    }

    constructor(owner: TextLayoutState) {
        this.kind = 1
        this.timeoutMillis = 0L
        this.owner = owner
    }

    override suspend fun invoke(argument: Any?) {
        val mode = kind
        if (mode == 0.toByte()) {
            // Wait out the timeout, then fail the pending continuation
            delay(timeoutMillis - 8L)
            delay(8L)
            (owner as TimeoutHolder).pendingContinuation
                ?.resumeWith(
                    Result.failure(
                        TimeoutElapsedException(
                            timeoutMillis
                        )
                    )
                )
            return
        }
        // Run the text action for the current text and range, if any
        val al = owner as TextLayoutState
        al.awaitUpdate()

        // No text and range, or no handler, ends the call quietly.
        val (t, offsets) = al.textAndRange() ?: return
        val range = offsets.packedValue
        val kr = al.handler as TextActionRunner? ?: return
        // Nothing runs for empty text or an empty packed range.
        if (t.length != 0 && !PackedOffsets.isEmpty(range)) {
            val zlTask = RunnerTaskLambda(range, kr, t, null)
            withContext(kr.context, RunnerCallLambda(kr, zlTask, null))
        }
    }
}
