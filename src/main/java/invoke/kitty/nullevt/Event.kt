/*
 * Defines an event contract whose subscribe makes a fresh token object, wraps the listener into an
 * EventListener, registers it through addListener and returns the token for unsubscribe. Listeners
 * that resolve to a KFunction first try createDirectListener, which returns null by default, then
 * fall back to createListener.
 */
package invoke.kitty.nullevt

import invoke.kitty.nullevt.api.EventListener

import kotlin.IgnorableReturnValue
import kotlin.jvm.internal.FunctionAdapter
import kotlin.reflect.KFunction

interface Event<Listener> {

    companion object {
        const val HIGHEST_PRIORITY: Int = Int.MIN_VALUE
        const val HIGH_PRIORITY: Int = -100_000
        const val DEFAULT_PRIORITY: Int = 0
        const val LOW_PRIORITY: Int = 100_000
        const val LOWEST_PRIORITY: Int = Int.MAX_VALUE
    }

    val dispatcher: Listener

    fun createListener(ref: Any, listener: Listener, priority: Int): EventListener

    fun createDirectListener(ref: Any, function: KFunction<*>, priority: Int): EventListener? = null

    fun addListener(listener: EventListener)

    fun unsubscribe(ref: Any)

    @IgnorableReturnValue
    fun subscribe(priority: Int = DEFAULT_PRIORITY, listener: Listener): Any {
        // A new bare object is the subscription key, so each call returns a distinct ref, even for
        // the same listener.
        val ref = Any()
        // Takes a KFunction directly, or the one delegated by a FunctionAdapter; anything else
        // yields null.
        val function = listener as? KFunction<*> ?: (listener as? FunctionAdapter)?.functionDelegate as? KFunction<*>
        // Function references may get a direct listener; any failure falls back to the generic one.
        val internalListener = if (function != null) {
            runCatching { createDirectListener(ref, function, priority) }.getOrNull()
                ?: createListener(ref, listener, priority)
        } else {
            createListener(ref, listener, priority)
        }
        addListener(internalListener)
        return ref
    }

    @IgnorableReturnValue
    infix fun calls(listener: Listener): Any {
        return subscribe(listener = listener)
    }

}
