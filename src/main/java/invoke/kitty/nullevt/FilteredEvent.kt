package invoke.kitty.nullevt

import invoke.kitty.nullevt.api.EventListener
import java.util.function.Predicate
import kotlin.IgnorableReturnValue
import kotlin.jvm.internal.FunctionAdapter
import kotlin.reflect.KFunction

interface FilteredEvent<Context, Listener> : Event<Listener> {
    /**
     * Registers a listener to the event with the given priority and filter.
     *
     * @param priority       the priority of the listener
     * @param filter         the filter the listener is registered with
     * @param listener       the listener to register
     *
     * @return the reference the listener was registered with
     */
    @IgnorableReturnValue
    fun subscribe(priority: Int = Event.DEFAULT_PRIORITY, filter: Predicate<Context>, listener: Listener): Any {
        // Unwraps a function reference, including one wrapped by a FunctionAdapter; any other
        // listener yields null.
        val function = listener as? KFunction<*> ?: (listener as? FunctionAdapter)?.functionDelegate as? KFunction<*>
        // A fresh object per call, so subscribing the same listener twice returns two distinct
        // references.
        val ref = Any()
        // A null or any failure from createDirectListener falls back to createListener.
        val internalListener: EventListener = when {
            function == null -> createListener(ref, listener, priority)
            else -> runCatching { createDirectListener(ref, function, priority) }.getOrNull() ?: createListener(ref, listener, priority)
        }
        addListener(internalListener, filter)
        return ref
    }

    fun addListener(listener: EventListener, filter: Predicate<Context>)

    fun withContext(context: Context): ContextualizedEvent<Context, Listener>
}
