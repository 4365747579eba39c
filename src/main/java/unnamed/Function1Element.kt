/*
 * Node element that builds a Function1Node holding handler. On update it swaps in the new handler
 * and, once the node is attached, passes it to the wrapped coordinator's updateLayerBlock.
 */
package unnamed

internal class Function1Element(
    val handler: (Any?) -> Unit
) : NodeElement<Function1Node>() {

    override fun create(): Function1Node = Function1Node(handler)

    override fun update(node: Function1Node) {
        val handler = handler
        node.handler = handler
        if (node.coordinator.isAttached) {
            NodeUtils.requireCoordinator(node, 2).wrapped?.updateLayerBlock(handler, true)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Function1Element) return false
        // Compares by identity, so a new lambda instance counts as a change.
        return handler === other.handler
    }

    override fun hashCode(): Int {
        return handler.hashCode()
    }
}
