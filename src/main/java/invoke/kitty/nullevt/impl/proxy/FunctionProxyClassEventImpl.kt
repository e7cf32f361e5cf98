/*
 * Specializes the proxy event for Kotlin function types by forwarding the initial value,
 * cancellation strategy, thread safety and retention to ProxyClassEventImpl, while deriving its
 * dispatcher factory and direct-dispatch switch from the listener KType. The hidden constructor
 * keeps the older five-argument signature by delegating with null retention.
 */
package invoke.kitty.nullevt.impl.proxy

import invoke.kitty.nullevt.ContextualizedEventRetention
import invoke.kitty.nullevt.ThreadSafety
import invoke.kitty.nullevt.api.CancellationStrategy
import java.lang.invoke.MethodHandles
import kotlin.DeprecationLevel
import kotlin.Function
import kotlin.PublishedApi
import kotlin.reflect.KType
import kotlin.reflect.jvm.jvmErasure

/**
 * The [ProxyClassEventImpl] implementation used when the provided type is a custom instance of [Function].
 */
@PublishedApi
internal class FunctionProxyClassEventImpl<C, T: Function<R>, R> @PublishedApi internal constructor(
        listenerKType: KType,
        lookupContext: MethodHandles.Lookup,
        initialValue: R,
        cancellationStrategy: CancellationStrategy<in R>?,
        threadSafety: ThreadSafety,
        contextualizedEventRetention: ContextualizedEventRetention?,
): ProxyClassEventImpl<C, T>(
        initialValue,
        cancellationStrategy,
        threadSafety,
        contextualizedEventRetention
) {

    /**
     * Hidden from Kotlin sources but still present in bytecode for older callers; it passes null
     * for contextualizedEventRetention.
     */
    @Deprecated("Only for binary compatibility", level = DeprecationLevel.HIDDEN)
    constructor(
            listenerKType: KType,
            lookupContext: MethodHandles.Lookup,
            initialValue: R,
            cancellationStrategy: CancellationStrategy<in R>?,
            threadSafety: ThreadSafety,
    ) : this(listenerKType, lookupContext, initialValue, cancellationStrategy, threadSafety, null)

    /**
     * Direct dispatchers are turned off when any type argument erases to a value class; a star
     * projection has a null type and does not count, so (Int) -> Unit keeps them enabled.
     */
    override val disableDirectDispatchers = listenerKType.arguments.any { it.type?.jvmErasure?.isValue == true }

    /**
     * Built at construction from the lookup, this instance and the full KType.
     */
    override val factory = ProxyClassDispatcherFactory.forFunctionType<T, R>(lookupContext, this, listenerKType)


}
