package invoke.kitty.nullevt.api

/**
 * Base interface for an event listener
 */
interface EventListener {
	/**
	 * The reference to the listener
	 */
	val ref: Any

	/**
	 * The order of which the listeners are executed.
	 */
	val priority: Int
}
