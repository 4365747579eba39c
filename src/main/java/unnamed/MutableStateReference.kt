/*
 * Presents a MutableState as a Kotlin mutable property reference. get reads the state's value and
 * set writes it, and receiver must be a MutableState or the cast throws.
 */
package unnamed

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.MutablePropertyReference0Impl

class MutableStateReference(
    receiver: Any?,
    klass: Class<*>?,
    property: String?,
    type: String?,
    code: Int
) : MutablePropertyReference0Impl(receiver, klass, property, type, code) {
    override fun get(): Any? = (receiver as MutableState<Any?>).value

    override fun set(value: Any?) {
        (receiver as MutableState<Any?>).value = value
    }
}
