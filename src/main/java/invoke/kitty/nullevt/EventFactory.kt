package invoke.kitty.nullevt

import invoke.kitty.nullevt.api.CancellationStrategy
import invoke.kitty.nullevt.impl.KtIndySafeInline
import invoke.kitty.nullevt.impl.proxy.CustomProxyClassEventImpl
import invoke.kitty.nullevt.impl.proxy.FunctionProxyClassEventImpl
import java.lang.invoke.MethodHandles
import kotlin.reflect.typeOf

/**
 * Constructs a new event instance with the specified listener type and synchronization behavior.
 *
 * @param threadSafety            the thread-safety provider, defining how synchronized (or not), the event will be
 * @return a new event instance
 */
@KtIndySafeInline
inline fun <reified Listener: Function<Unit>> newEvent(
    threadSafety: ThreadSafety = ThreadSafety.SYNCHRONIZED
): Event<Listener> = FunctionProxyClassEventImpl<Any, Listener, Unit>(
    typeOf<Listener>(),
    MethodHandles.lookup(),
    Unit,
    null,
    threadSafety = threadSafety,
    contextualizedEventRetention = null
)

/**
 * Constructs a new event instance with the specified listener type and cancellation strategy.
 *
 * @param cancellationStrategy    how to determine if the event has been cancelled
 * @param threadSafety            the thread-safety provider, defining how synchronized (or not), the event will be
 * @return a new event instance
 */
@KtIndySafeInline
inline fun <reified Listener : Function<R>, R> newEvent(
    defaultValue: R,
    cancellationStrategy: CancellationStrategy<in R>? = null,
    threadSafety: ThreadSafety = ThreadSafety.SYNCHRONIZED
): Event<Listener> = FunctionProxyClassEventImpl<Any, Listener, R>(
    typeOf<Listener>(),
    MethodHandles.lookup(),
    defaultValue,
    cancellationStrategy,
    threadSafety = threadSafety,
    contextualizedEventRetention = null
)

/**
 * @param retention               how to retain contextualized events
 *
 * @see newEvent
 */
@KtIndySafeInline
inline fun <Context, reified Listener : Function<Unit>> newFilteredEvent(
    threadSafety: ThreadSafety = ThreadSafety.SYNCHRONIZED,
    retention: ContextualizedEventRetention? = ContextualizedEventRetention.SOFT
): FilteredEvent<Context, Listener> = FunctionProxyClassEventImpl<Context, Listener, Unit>(
    typeOf<Listener>(),
    MethodHandles.lookup(),
    Unit,
    null,
    threadSafety = threadSafety,
    contextualizedEventRetention = retention
)

/**
 * @param retention               how to retain contextualized events
 *
 * @see newEvent
 */
@KtIndySafeInline
inline fun <Context, reified Listener : Function<R>, R> newFilteredEvent(
    defaultValue: R,
    cancellationStrategy: CancellationStrategy<in R>? = null,
    threadSafety: ThreadSafety = ThreadSafety.SYNCHRONIZED,
    retention: ContextualizedEventRetention? = ContextualizedEventRetention.SOFT
): FilteredEvent<Context, Listener> = FunctionProxyClassEventImpl<Context, Listener, R>(
    typeOf<Listener>(),
    MethodHandles.lookup(),
    defaultValue,
    cancellationStrategy,
    threadSafety = threadSafety,
    contextualizedEventRetention = retention
)

/**
 * Constructs a new event instance with the specified invoker type, cancellation strategy and synchronization behavior.
 *
 * @param cancellationStrategy    how to determine if the event has been cancelled
 * @param threadSafety            the thread-safety provider, defining how synchronized (or not), the event will be
 * @return a new event instance
 */
inline fun <reified Listener> newCustomEvent(
    defaultValue: Any? = null,
    cancellationStrategy: CancellationStrategy<*>? = null,
    threadSafety: ThreadSafety = ThreadSafety.SYNCHRONIZED
): Event<Listener> = CustomProxyClassEventImpl<Any, Listener>(
    Listener::class.java,
    MethodHandles.lookup(),
    defaultValue,
    cancellationStrategy,
    threadSafety = threadSafety,
    contextualizedEventRetention = null
)

/**
 * Constructs a new event instance with the specified invoker type, cancellation strategy and synchronization behavior.
 *
 * @param retention               how to retain contextualized events
 * @param cancellationStrategy    how to determine if the event has been cancelled
 * @param threadSafety            the thread-safety provider, defining how synchronized (or not), the event will be
 * @return a new event instance
 */
inline fun <reified Listener, Context> newCustomFilteredEvent(
    defaultValue: Any? = null,
    cancellationStrategy: CancellationStrategy<*>? = null,
    threadSafety: ThreadSafety = ThreadSafety.SYNCHRONIZED,
    retention: ContextualizedEventRetention? = ContextualizedEventRetention.SOFT
): FilteredEvent<Context, Listener> = CustomProxyClassEventImpl<Context, Listener>(
    Listener::class.java,
    MethodHandles.lookup(),
    defaultValue,
    cancellationStrategy,
    threadSafety = threadSafety,
    contextualizedEventRetention = retention
)
