/*
 * Tests how a dispatcher with a cancellation strategy stops early and what it returns. The answers
 * helper subscribes one listener per given result, and each listener records its index in calls
 * before returning its result. The first test checks that ForTrue, ForFalse and NotNull each
 * return the first cancelling result and skip the listeners after it. The Contextual tests check
 * which values the stop lambda receives and how its Boolean answer is judged.
 */
package invoke.kitty.nullevt

import invoke.kitty.nullevt.api.CancellationStrategy
import invoke.kitty.nullevt.api.ExperimentalContextualCancellation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalContextualCancellation::class)
class CancellationTest {
    /**
     * Shared by all three events of the first test, so it collects their indices one event after
     * another.
     */
    private val calls = mutableListOf<Int>()

    private fun <R> answers(event: Event<() -> R>, vararg results: R) {
        // Listener i gets priority i, so listeners run in argument order; answers(forTrue, false,
        // true, false) subscribes 0 returning false, 1 returning true and 2 returning false.
        results.forEachIndexed { i, r -> event.subscribe(i) { calls += i; r } }
    }

    @Test
    fun `ForTrue, ForFalse and NotNull stop at the first result that cancels`() {
        val forTrue = newEvent<() -> Boolean, Boolean>(false, CancellationStrategy.ForTrue)
        answers(forTrue, false, true, false)
        assertEquals(true, forTrue.dispatcher())
        val forFalse = newEvent<() -> Boolean, Boolean>(true, CancellationStrategy.ForFalse)
        answers(forFalse, true, false, true)
        assertEquals(false, forFalse.dispatcher())
        val notNull = newEvent<() -> String?, String?>(null, CancellationStrategy.NotNull)
        answers(notNull, null, "found", "later")
        assertEquals("found", notNull.dispatcher())
        // Each event ran only listeners 0 and 1, because listener 1 returned the cancelling value
        // and listener 2 was skipped.
        assertEquals(listOf(0, 1, 0, 1, 0, 1), calls)
    }

    @Test
    fun `Contextual gets the result and the arguments, null for missing ones`() {
        val seen = mutableListOf<List<Any?>>()
        // The stop lambda takes the result and then one value per dispatcher argument; the event
        // has a single argument, so the third parameter receives null.
        val stop = { result: Any?, arg: Any?, missing: Any? ->
            seen += listOf(result, arg, missing); result == arg
        }
        val event = newEvent<(Int) -> Int, Int>(0, CancellationStrategy.Contextual(stop))
        event.subscribe(0) { calls += 0; it - 1 }
        event.subscribe(1) { calls += 1; it }
        event.subscribe(2) { calls += 2; -it }
        // Dispatching 4 gives 3 from listener 0, and stop(3, 4, null) is false; listener 1 gives
        // 4, stop(4, 4, null) is true, so 4 is returned and listener 2 never runs.
        assertEquals(4, event.dispatcher(4))
        assertEquals(listOf(listOf(3, 4, null), listOf(4, 4, null)), seen)
        assertEquals(listOf(0, 1), calls)
    }

    @Test
    fun `Contextual drops extra arguments, and the property switches to an identity check`() {
        // A Boolean equal to TRUE but not the same instance.
        val otherTrue = java.lang.Boolean::class.java.getConstructor(Boolean::class.java).newInstance(true)
        // The lambda takes only the result and the first argument, so the String argument is
        // dropped; it answers with otherTrue, which is equal to TRUE but not the same object.
        @Suppress("UNCHECKED_CAST")
        val stop = { result: Any?, a: Any? -> if (result == a) otherTrue else false } as Function<Boolean>
        val event = newEvent<(Long, String) -> Long, Long>(0L, CancellationStrategy.Contextual(stop))
        event.subscribe(0) { a, _ -> calls += 0; a }
        event.subscribe(1) { _, _ -> calls += 1; -1L }
        // With this property set, the answer is compared to TRUE by reference, so otherTrue does
        // not cancel, listener 1 runs and -1 is returned; otherwise listener 0's 2 cancels.
        val identity = System.getProperty("nullevt.proxy.acmpeqCancellation") != null
        assertEquals(if (identity) -1L else 2L, event.dispatcher(2L, "extra"))
        assertEquals(if (identity) listOf(0, 1) else listOf(0), calls)
    }
}
