/*
 * Resumes a suspended call of StateOwner.execute: invokeSuspend saves the incoming result, marks
 * flags and re-enters execute, passing this object as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl

class SuspendStateMachine(
    val owner: StateOwner,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {

    var scope: ContinuationScope? = null
    var lastValue: Any? = null
    var stateIndex: Int = 0
    var result: Any? = null
    var depth: Int = 0
    var flags: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        lastValue = value
        // High bit marks a resumed call
        flags = flags or Int.MIN_VALUE
        return owner.execute(null, null, this)
    }
}
