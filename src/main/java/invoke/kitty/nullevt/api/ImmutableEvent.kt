/*
 * Makes an event read-only: every override that adds, creates or removes a listener throws
 * UnsupportedOperationException. Each is tagged with the error-level MutationOnImmutableEvent
 * opt-in, so Kotlin callers fail to compile unless they opt in.
 */
package invoke.kitty.nullevt.api

import invoke.kitty.nullevt.Event
import kotlin.reflect.KFunction

interface ImmutableEvent<Listener> : Event<Listener> {
	@MutationOnImmutableEvent
	override fun addListener(listener: EventListener) {
		throw UnsupportedOperationException("Cannot subscribe to immutable event")
	}

	@MutationOnImmutableEvent
	override fun unsubscribe(ref: Any) {
		throw UnsupportedOperationException("Cannot unsubscribe from immutable event")
	}

	@MutationOnImmutableEvent
	override fun createListener(ref: Any, listener: Listener, priority: Int): EventListener {
		throw UnsupportedOperationException("Cannot create a new listener to an immutable event")
	}

	/**
	 * Declared nullable to match Event, yet it never returns here, since it throws like the rest.
	 */
	@MutationOnImmutableEvent
	override fun createDirectListener(ref: Any, function: KFunction<*>, priority: Int): EventListener? {
		throw UnsupportedOperationException("Cannot create a new listener to an immutable event")
	}

	/**
	 * subscribe and calls would hand back a handle, but here no handle is ever produced.
	 */
	@MutationOnImmutableEvent
	override fun subscribe(priority: Int, listener: Listener): Any {
		throw UnsupportedOperationException("Cannot subscribe to an immutable event")
	}

	@MutationOnImmutableEvent
	override fun calls(listener: Listener): Any {
		throw UnsupportedOperationException("Cannot subscribe to an immutable event")
	}
}
