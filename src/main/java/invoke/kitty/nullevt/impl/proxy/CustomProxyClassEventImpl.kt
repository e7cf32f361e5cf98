/*
 * Proxy-based event whose dispatcher factory is generated for a caller-supplied functional
 * interface class through the caller's lookup, with direct dispatchers always allowed.
 */
package invoke.kitty.nullevt.impl.proxy

import invoke.kitty.nullevt.ContextualizedEventRetention
import invoke.kitty.nullevt.ThreadSafety
import invoke.kitty.nullevt.api.CancellationStrategy
import java.lang.invoke.MethodHandles

/*
 * Proxy event whose dispatcher factory is built for the given functional
 * interface class through the supplied lookup context.
 */
@PublishedApi
internal class CustomProxyClassEventImpl<C, T> @PublishedApi internal constructor(
	tClass: Class<T>,
	lookupContext: MethodHandles.Lookup,
	initialValue: Any?,
	cancellationStrategy: CancellationStrategy<*>?,
	threadSafety: ThreadSafety,
	contextualizedEventRetention: ContextualizedEventRetention?
) : ProxyClassEventImpl<C, T>(initialValue, cancellationStrategy, threadSafety, contextualizedEventRetention) {
	override val disableDirectDispatchers: Boolean get() = false
	/**
	 * Set during construction, after the superclass constructor runs, and passes this event to the
	 * factory along with the interface class and the lookup.
	 */
	override val factory = ProxyClassDispatcherFactory.forFunctionalInterface(lookupContext, this, tClass)

	/**
	 * Hidden from Kotlin source but kept in bytecode for callers compiled against the
	 * five-argument signature, and passes null as the retention.
	 */
	@Deprecated("Only for binary compatibility", level = DeprecationLevel.HIDDEN)
	constructor(
		tClass: Class<T>,
		lookupContext: MethodHandles.Lookup,
		initialValue: Any?,
		cancellationStrategy: CancellationStrategy<*>?,
		threadSafety: ThreadSafety,
	) : this(tClass, lookupContext, initialValue, cancellationStrategy, threadSafety, null)
}
