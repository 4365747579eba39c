/*
 * Adapts a function reference into a suspend callback. invoke reads the packed position from a
 * PositionValue, gets a coroutine scope from the receiver node's scope holder, and starts a
 * PressBody there for that node and position.
 */
package unnamed

import kotlin.jvm.internal.AdaptedFunctionReference

class SuspendLaunchReference(arity: Int,
                             receiver: Any?,
                             owner: Class<*>,
                             name: String,
                             signature: String,
                             flags: Int
) : AdaptedFunctionReference(arity, receiver, owner, name, signature, flags), suspend (Any?) -> Unit {
    override suspend operator fun invoke(o: Any?) {
        val value = (o as PositionValue).packed
        // The receiver must be a PressHandlerNode, or this cast throws.
        val node = receiver as PressHandlerNode
        val r = node.scopeHolder
        val coroutineScope = r.scope()
        kotlinx.coroutines.a.a(
            coroutineScope,
            null,
            null,
            PressBody(node, value, null, 1),
            3,
            null
        )
    }
}
