/*
 * Keeps an event's listeners in one list and caches a dispatcher of type T that the factory builds
 * from the sorted listeners, dropping that cache whenever the list changes. ThreadSafety picks,
 * once, either an unlocked storage or one that builds under a lock with a volatile field. When a
 * retention mode is given, withContext hands out one cached Contextualized view per context, held
 * strongly, softly or weakly and removed by a Cleaner after collection. Each view has its own
 * storage, which builds from the listeners that apply to its context or reuses the root
 * dispatcher. Listeners either wrap a T instance called through the factory's bridge method, or
 * call a reflected function directly once it passes visibility checks.
 */
package invoke.kitty.nullevt.impl.proxy

import invoke.kitty.nullevt.ContextualizedEvent
import invoke.kitty.nullevt.ContextualizedEventRetention
import invoke.kitty.nullevt.FilteredEvent
import invoke.kitty.nullevt.ThreadSafety
import invoke.kitty.nullevt.api.CancellationStrategy
import invoke.kitty.nullevt.api.EventListener
import invoke.kitty.nullevt.api.MutationOnImmutableEvent
import invoke.kitty.nullevt.impl.proxy.util.desc
import invoke.kitty.nullevt.impl.proxy.util.describeMethodType
import invoke.kitty.nullevt.impl.proxy.util.findJavaMethod
import invoke.kitty.nullevt.impl.proxy.util.isKotlinObject
import invoke.kitty.nullevt.impl.proxy.util.objectInstanceField
import java.lang.ref.Cleaner
import java.lang.ref.Reference
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference
import java.lang.reflect.Constructor
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Predicate
import kotlin.reflect.KFunction
import kotlin.reflect.jvm.jvmErasure
import kotlin.jvm.internal.CallableReference

sealed class ProxyClassEventImpl<C, T>(
    @JvmField val initialValue: Any?,
    @JvmField val cancellationStrategy: CancellationStrategy<*>?,
    threadSafety: ThreadSafety,
    private val contextRetentionMode: ContextualizedEventRetention?
) : FilteredEvent<C, T> {

    /**
     * Chosen once. Contextual storages are made through createContextual on this instance, so
     * every view uses the same locking variant as the root.
     */
    private val storage: DispatcherStorage<T> = when (threadSafety) {
        ThreadSafety.NONE -> UnsafeDispatcherStorage()
        ThreadSafety.SYNCHRONIZED -> SynchronizedDispatcherStorage()
    }
    /**
     * These are set only when filtering is on. Every use sits behind filterEnabled or
     * checkFilterEnabled, so an unfiltered event never touches them and never hits an
     * uninitialized lateinit.
     */
    private lateinit var contextualizedRefCleaner: Cleaner
    private lateinit var contextualEventCache: ConcurrentHashMap<C, ContextualizedHolder>
    /**
     * This reads storage, so it must stay declared below it. In the synchronized variant the list
     * is a synchronizedList.
     */
    protected val listeners: MutableList<DynamicEventListener> = storage.createListenerList()

    init {
        if (filterEnabled) { // Filtering is enabled
            contextualEventCache = ConcurrentHashMap()
            contextualizedRefCleaner = Cleaner.create()
        }
    }

    internal abstract val factory: ProxyClassDispatcherFactory<T>
    protected abstract val disableDirectDispatchers: Boolean // when set, no direct listeners are created

    private val filterEnabled: Boolean
        get() = contextRetentionMode != null

    override val dispatcher: T
        get() = storage.dispatcher

    override fun addListener(listener: EventListener) {
        // Any other EventListener implementation fails here with ClassCastException, so the list
        // only ever holds DynamicEventListener.
        val listener = (listener as DynamicEventListener)
        // Cached dispatchers are built from the listener list, so they are dropped after the add,
        // both root and per-context, and the next read rebuilds them with the new listener.
        listeners.add(listener)
        storage.removeDispatcher()
        if (filterEnabled) contextualEventCache.forEach { (_, ref) -> ref.get()?.storage?.removeDispatcher() }
    }

    override fun unsubscribe(ref: Any) {
        // This compares by identity and removes every listener registered with this exact ref
        // object, while an equal but distinct object is left alone. The caches are then cleared as
        // in addListener.
        listeners.removeIf { it.ref === ref }
        storage.removeDispatcher()
        if (filterEnabled) contextualEventCache.forEach { (_, ref) -> ref.get()?.storage?.removeDispatcher() }
    }

    override fun addListener(listener: EventListener, filter: Predicate<C>) {
        // The filter is stored as the copy's predicate, and the copy goes through the plain
        // addListener, so the root and per-context dispatchers are dropped there too.
        checkFilterEnabled()
        val listener = listener as DynamicEventListener
        @Suppress("UNCHECKED_CAST")
        addListener(listener.copy(predicate = filter as Predicate<in Any>))
    }

    override fun withContext(context: C): ContextualizedEvent<C, T> {
        checkFilterEnabled()
        // compute makes the lookup and replacement atomic per context; a holder whose
        // Contextualized has already been collected is replaced by a fresh one. The local keeps
        // the Contextualized reachable until it is returned, so a collection cannot clear it.
        var contextualized: Contextualized? = null
        contextualEventCache.compute(context) { _, old ->
            contextualized = old?.get()
            if (contextualized == null) ContextualizedHolder(Contextualized(context).also { contextualized = it })
            else old
        }
        return contextualized!!
    }

    private fun checkFilterEnabled() {
        if (!filterEnabled) throw UnsupportedOperationException("This event isn't filtered and doesn't support context")
    }

    override fun createListener(ref: Any, listener: T, priority: Int): EventListener {
        // The dispatcher calls the factory's bridge method, by name and descriptor, on the T
        // instance through an interface call, hence true.
        return DynamicEventListener(
            factory.tDesc,
            factory.bridgeName,
            factory.bridge,
            Invoker.Virtual(listener),
            true,
            priority,
            ref
        )
    }

    override fun createDirectListener(ref: Any, function: KFunction<*>, priority: Int): EventListener? {
        // Each null return here means no direct listener can be made for this function.
        if (disableDirectDispatchers) return null
        if (function.parameters.any { it.type.jvmErasure.isValue } // value classes are not supported
            || function.returnType.jvmErasure.isValue
        ) return null
        val (executable, receiver) = function.findJavaMethod() ?: return null
        val declaringClass = executable.declaringClass
        val lookupClass = factory.lookup.lookupClass()
        // The target must be public in a public class, its package exported to the lookup class's
        // module and that module readable, and its loader the same as or an ancestor of the lookup
        // class's loader. Only then can code defined from the factory's lookup link to it.
        if (!(Modifier.isPublic(declaringClass.modifiers) && Modifier.isPublic(executable.modifiers) &&
                    declaringClass.module.isExported(declaringClass.packageName, lookupClass.module) &&
                    lookupClass.module.canRead(declaringClass.module) &&
                    declaringClass.classLoader.isSameOrParentOf(lookupClass.classLoader))
        ) return null
        val isInterface = declaringClass.isInterface
        val methodDesc = executable.describeMethodType()
        val isStatic = Modifier.isStatic(executable.modifiers)
        // A constructor is called through NEW and <init>.
        // Static with a bound receiver is an extension compiled to a static method taking the
        // receiver first; bound non-static calls go through the receiver; a Kotlin object is
        // reached through its instance field. An unbound instance method has no receiver to call,
        // so it yields null.
        val invoker = if (executable is Constructor<*>) {
            Invoker.Constructor
        } else if (isStatic && receiver !== CallableReference.NO_RECEIVER) {
            Invoker.StaticExtension(receiver)
        } else if (receiver !== CallableReference.NO_RECEIVER) {
            Invoker.Virtual(receiver)
        } else if (isStatic) {
            Invoker.Static
        } else if (declaringClass.isKotlinObject) {
            // A Kotlin object without a resolvable instance field yields no listener.
            val field = declaringClass.objectInstanceField ?: return null
            Invoker.VirtualFromField(field.declaringClass.desc(), field.name)
        } else return null
        return DynamicEventListener(
            declaringClass.describeConstable().get(),
            if (executable is Constructor<*>) "<init>" else executable.name,
            methodDesc, invoker,
            isInterface,
            priority,
            ref
        )
    }

    // A null loader is the bootstrap loader, which is the parent of every loader
    private fun ClassLoader?.isSameOrParentOf(other: ClassLoader?): Boolean {
        // The walk goes up other's parent chain. With this = A and other = B whose parent is A, B
        // does not match, so the next step moves to A, which matches and returns true. If the
        // chain reaches null without a match, the result is false.
        var currentParent: ClassLoader? = other
        while (true) {
            if (this == currentParent) return true
            if (this == null) return true
            if (currentParent == null) return false
            currentParent = currentParent.parent
        }
    }

    /**
     * These three overrides only delegate to the FilteredEvent defaults while marking the returned
     * value as ignorable.
     */
    @IgnorableReturnValue
    override fun subscribe(priority: Int, filter: Predicate<C>, listener: T): Any {
        return super<FilteredEvent>.subscribe(priority, filter, listener)
    }

    @IgnorableReturnValue
    override fun subscribe(priority: Int, listener: T): Any {
        return super<FilteredEvent>.subscribe(priority, listener)
    }

    @IgnorableReturnValue
    override fun calls(listener: T): Any {
        return super<FilteredEvent>.calls(listener)
    }

    private inner class UnsafeDispatcherStorage(private val context: Any? = null) : DispatcherStorage<T> {
        private var _dispatcher: T? = null

        override val dispatcher: T
            get() {
                // The dispatcher is built on the first read after a removeDispatcher and kept
                // until the next one.
                if (_dispatcher == null) {
                    val filteredListeners = listeners.filter { it.contextApplies(context) }
                    // Only a contextual storage can take this branch, because the root has a null
                    // context. If none of the applying listeners carries a predicate, the view
                    // shares the root's cached dispatcher instead of building another.
                    _dispatcher = if (context != null && filteredListeners.all { it.predicate == null }) {
                        this@ProxyClassEventImpl.storage.dispatcher
                    } else {
                        factory.createDispatcher(filteredListeners.sortedWith(UnsafeDispatcherComparator<T>()))
                    }
                }
                return _dispatcher!!
            }

        override fun createListenerList(): MutableList<DynamicEventListener> {
            return ArrayList()
        }

        override fun removeDispatcher() {
            _dispatcher = null
        }

        override fun createContextual(context: Any): UnsafeDispatcherStorage {
            return UnsafeDispatcherStorage(context)
        }
    }

    private inner class SynchronizedDispatcherStorage(
        private val context: Any? = null
    ) : DispatcherStorage<T> {
        @Volatile
        private var _dispatcher: T? = null

        override val dispatcher: T
            get() {
                // Double-checked building: the volatile read skips the lock once a dispatcher
                // exists, and the second check inside the lock keeps two threads from both
                // building it.
                return _dispatcher ?: synchronized(this) {
                    _dispatcher ?: run {
                        // The list's own lock, so a change cannot land while it is iterated.
                        val filteredListeners = synchronized(listeners) { listeners.filter { it.contextApplies(context) } }
                        if (context != null && filteredListeners.all { it.predicate == null }) {
                            // This takes the root storage's lock while holding this view's lock.
                            // The root never locks a view, so the locks only nest in that one
                            // order.
                            this@ProxyClassEventImpl.storage.dispatcher
                        } else {
                            factory.createDispatcher(filteredListeners.sortedWith(SynchronizedDispatcherComparator<T>()))
                        }.also { _dispatcher = it }

                    }
                }
            }

        override fun createListenerList(): MutableList<DynamicEventListener> {
            return Collections.synchronizedList(ArrayList())
        }

        /**
         * The same monitor as the build, so a clear waits for a build in progress and then
         * discards its result.
         */
        override fun removeDispatcher() = synchronized(this) {
            _dispatcher = null
        }

        override fun createContextual(context: Any): DispatcherStorage<T> {
            return SynchronizedDispatcherStorage(context)
        }
    }

    private inner class ContextualizedHolder(ref: Contextualized) {
        /**
         * The !! holds because holders are created only by withContext, after checkFilterEnabled
         * has confirmed a retention mode.
         */
        private val storedValue: Any = when (contextRetentionMode!!) {
            ContextualizedEventRetention.STRONG -> ref
            ContextualizedEventRetention.SOFT -> SoftReference(ref)
            ContextualizedEventRetention.WEAK -> WeakReference(ref)
        }

        init {
            // STRONG holders get no cleanup, so their entries stay in the cache for the event's
            // lifetime.
            if (contextRetentionMode != ContextualizedEventRetention.STRONG) {
                // The cleanup action captures the context, the cache and this holder, never ref, so
                // it does not keep ref reachable and the Cleaner can still run it. It removes only
                // this holder, not a fresh one that withContext has put in its place.
                val context = ref.context; val eventCache = this@ProxyClassEventImpl.contextualEventCache; val holder = this
                contextualizedRefCleaner.register(ref) { eventCache.remove(context, holder) }
            }
        }

        /**
         * This returns null once a soft or weak reference has been cleared, which withContext
         * treats as a missing entry.
         */
        fun get(): Contextualized? = storedValue.let {
            if (it is Reference<*>) it.get()
            else it
        } as ProxyClassEventImpl<C, T>.Contextualized?
    }

    private inner class Contextualized(override val context: C) : ContextualizedEvent<C, T> {
        /**
         * The !! cannot fail: withContext's ConcurrentHashMap rejects a null key before a view is
         * built.
         */
        val storage: DispatcherStorage<T> = this@ProxyClassEventImpl.storage.createContextual(context!!)

        override val dispatcher: T
            get() = storage.dispatcher

        /**
         * These mutation members only add the annotation and defer to the ContextualizedEvent
         * defaults.
         */
        @MutationOnImmutableEvent
        override fun addListener(listener: EventListener) {
            super.addListener(listener)
        }

        @MutationOnImmutableEvent
        override fun unsubscribe(ref: Any) {
            super.unsubscribe(ref)
        }

        @MutationOnImmutableEvent
        override fun createListener(ref: Any, listener: T, priority: Int): EventListener {
            return super.createListener(ref, listener, priority)
        }

        @MutationOnImmutableEvent
        override fun createDirectListener(ref: Any, function: KFunction<*>, priority: Int): EventListener? {
            return super.createDirectListener(ref, function, priority)
        }

        @MutationOnImmutableEvent
        override fun subscribe(priority: Int, listener: T): Any {
            return super.subscribe(priority, listener)
        }

        @MutationOnImmutableEvent
        override fun calls(listener: T): Any {
            return super.calls(listener)
        }
    }
}
