package invoke.kitty.nullevt.api

import kotlin.Function

/**
 * Strategy for when an event should be cancelled. See the details of the
 * various strategies for performance implications.
 *
 * @param R the return value type of the listeners
 */
sealed interface CancellationStrategy<R> {
	/**
	 * Cancel the event if a listener returns `true`.
	 */
	data object ForTrue : CancellationStrategy<Boolean>, ForBoolean {
		/**
		 * The listener's result is used as the cancellation flag unchanged.
		 */
		override fun isCancelled(value: Boolean) = value
	}

	/**
	 * Cancel the event if a listener returns `false`.
	 */
	data object ForFalse : CancellationStrategy<Boolean>, ForBoolean {
		/**
		 * Inverted: a listener returning false cancels the event.
		 */
		override fun isCancelled(value: Boolean) = !value
	}

	/**
	 * Cancel the event if a listener returns any value other than null. Useful for interfaces that
	 * provide an instance of an object.
	 */
	data object NotNull : CancellationStrategy<Any?>, ForObject<Any?> {
		/**
		 * Null lets the event continue; any other value cancels it, even a boxed false or zero.
		 */
		override fun isCancelled(value: Any?) = value != null
	}

	/**
	 * Cancellation strategy that's fully dynamic, sorta.
	 *
	 * Cancellation checks using the [Contextual] strategy are made through special
	 * condy. These will return the value of calling [function] which then is expected
	 * to return a [Boolean] indicating whether the event is cancelled.
	 *
	 * The passed in arguments are the listener's return value followed by the arguments
	 * of the dispatch, with `null` for any further parameters of the [function].
	 *
	 * Note that **only** the function is used as a state. The fact that other properties
	 * may exist on the [Contextual] class isn't relevant to the implementation.
	 *
	 * Contextual cancellation strategies come with serious performance overhead and should
	 * generally be avoided wherever possible.
	 *
	 * @property function a function with signature of `(Object, Object*) -> Boolean`.
	 */
	@ExperimentalContextualCancellation
	data class Contextual<R>(@JvmField val function: Function<Boolean>) : CancellationStrategy<R>

	/**
	 * Strategy interface for being cancelled based on a [Boolean] in the listeners
	 * return value
	 */
	sealed interface ForBoolean : CancellationStrategy<Boolean> {
		/**
		 * Generated dispatch code calls this by interface with descriptor (Z)Z, so the primitive
		 * parameter type must not change.
		 */
		fun isCancelled(value: Boolean): Boolean
	}

	/**
	 * Strategy interface for being cancelled based on an [R] in the listeners return
	 * value
	 */
	sealed interface ForObject<R> : CancellationStrategy<R> {
		/**
		 * Called through the erased descriptor (Ljava/lang/Object;)Z; a primitive return value is
		 * boxed before the call.
		 */
		fun isCancelled(value: R): Boolean
	}

	/**
	 * Strategy interface for being cancelled based on an [Int] in the listeners return value.
	 */
	sealed interface ForInt : CancellationStrategy<Int> {
		/**
		 * Called with descriptor (I)Z, so the value is never boxed.
		 */
		fun isCancelled(value: Int): Boolean
	}

	/**
	 * Strategy interface for being cancelled based on an [Long] in the listeners return value
	 *
	 * The value is passed unboxed, unlike a [ForObject] over [java.lang.Long].
	 */
	sealed interface ForLong : CancellationStrategy<Long> {
		/**
		 * Called with descriptor (J)Z.
		 */
		fun isCancelled(value: Long): Boolean
	}

	/**
	 * Strategy interface for being cancelled based on a [Char] in the listeners return
	 * value
	 *
	 * The value is passed unboxed, unlike a [ForObject] over [java.lang.Character].
	 */
	sealed interface ForChar : CancellationStrategy<Char> {
		/**
		 * Called with descriptor (C)Z.
		 */
		fun isCancelled(value: Char): Boolean
	}

	/**
	 * Strategy interface for being cancelled based on a [Float] in the listeners return
	 * value
	 *
	 * The value is passed unboxed, unlike a [ForObject] over [java.lang.Float].
	 */
	sealed interface ForFloat : CancellationStrategy<Float> {
		/**
		 * Called with descriptor (F)Z.
		 */
		fun isCancelled(value: Float): Boolean
	}

	/**
	 * Strategy interface for being cancelled based on a [Double] in the listeners return
	 * value
	 *
	 * The value is passed unboxed, unlike a [ForObject] over [java.lang.Double].
	 */
	sealed interface ForDouble : CancellationStrategy<Double> {
		/**
		 * Called with descriptor (D)Z.
		 */
		fun isCancelled(value: Double): Boolean
	}
}
