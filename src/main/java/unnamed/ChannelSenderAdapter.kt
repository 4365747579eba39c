/*
 * Flow collector that forwards each value to sender.channel with send, so emission suspends while
 * the channel cannot take the value.
 */
package unnamed

import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.flow.FlowCollector

class ChannelSenderAdapter(val sender: ChannelProducer) :
    FlowCollector<androidx.paging.m>,
    FunctionAdapter {

    override suspend fun emit(value: androidx.paging.m) {
        sender.channel.send(value)
    }

    override fun equals(other: Any?): Boolean {
        // Equality and hashing both go through a fresh function reference to sender's send, so
        // adapters built on the same sender compare equal.
        return other is FlowCollector<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun getFunctionDelegate(): Function<*> {
        return FunctionReferenceImpl(2, sender, ChannelProducer::class.java, "send", "send(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0)
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
