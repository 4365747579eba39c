/*
 * Continuation used when a suspended emit resumes. It stores the resume result and sets the sign
 * bit of stateBits. It then calls collector.emit again, passing null as the value and itself as
 * the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class FlowEmitContinuation(
    val collector: EmittingCollector,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {
    var result: Result<Any?> = Result.success(null)
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Mark the call as resumed
        stateBits = stateBits or Int.MIN_VALUE
        return collector.emit(null, this)
    }
}
