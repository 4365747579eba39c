/*
 * Calls each listener in order through ListenerSupport.runWith, giving each its own EventLambda
 * that wraps the event.
 */
package unnamed

class CallbackDispatcher {
    val listeners = ItemVector<Listener>(arrayOfNulls(16))

    suspend fun dispatch(event: DispatchEvent) {
        val items = listeners.content
        val size = listeners.size
        for (i in 0..<size) {
            val listener = items[i] as Listener
            ListenerSupport.runWith(listener, EventLambda(event, 5))
        }
    }
}
