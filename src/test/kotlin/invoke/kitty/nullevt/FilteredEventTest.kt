/*
 * Tests filtered events. A dispatcher from withContext runs the unfiltered listeners together with
 * the filtered ones whose filter accepts its context, merged by priority, while the root
 * dispatcher runs only the unfiltered ones. Further tests check that context dispatchers follow
 * later subscribes and unsubscribes, including one that races with building a context dispatcher.
 * They also cover default values with cancellation and each retention mode, contexts made again
 * after garbage collection, and the refusal of contexts without retention. A last check is that a
 * context event cannot be changed.
 */
package invoke.kitty.nullevt

import invoke.kitty.nullevt.api.CancellationStrategy
import invoke.kitty.nullevt.api.MutationOnImmutableEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class FilteredEventTest {
    private val calls = mutableListOf<String>()

    @Test
    fun `a context runs the unfiltered listeners and the matching filtered ones in priority order`() {
        val event = newFilteredEvent<String, (Int) -> Unit>()
        event.subscribe(2) { calls += "all:$it" }
        event.subscribe(1, { it.startsWith("a") }) { calls += "a:$it" }
        event.subscribe(3, { it.startsWith("b") }) { calls += "b:$it" }
        event.withContext("apple").dispatcher(1)
        event.withContext("banana").dispatcher(2)
        event.dispatcher(3)
        // "apple" runs a (priority 1) before all (2), "banana" runs all (2) before b (3), and the
        // root dispatcher runs only all.
        assertEquals(listOf("a:1", "all:1", "all:2", "b:2", "all:3"), calls)
    }

    @Test
    fun `a context dispatcher sees listeners added and removed after withContext`() {
        val event = newFilteredEvent<String, (Int) -> Unit>()
        val context = event.withContext("x")
        // This context dispatcher is used once before any listener exists, so the later results
        // show it follows changes made afterwards.
        context.dispatcher(0)
        val ref = event.subscribe(0, { true }) { calls += "filtered:$it" }
        context.dispatcher(1)
        event.unsubscribe(ref)
        event calls { calls += "plain:$it" }
        context.dispatcher(2)
        assertEquals(listOf("filtered:1", "plain:2"), calls)
    }

    /** The change's thread is held while the context's filter runs, and the root is read meanwhile. */
    @ParameterizedTest
    @ValueSource(booleans = [true, false])
    fun `a change made while a context dispatcher is built reaches every dispatcher`(adds: Boolean) {
        val event = newFilteredEvent<String, (Int) -> Unit>()
        val zero = event.subscribe(0) { calls += "zero:$it" }
        var change: Thread? = null
        // This filter runs while the dispatcher for "x" is built. On its first run it starts a
        // thread that subscribes or unsubscribes, waits until that thread blocks or ends, and
        // reads the root dispatcher while the change is held.
        event.subscribe(1, {
            if (change == null) {
                change = thread { if (adds) event.subscribe(2) { calls += "two:$it" } else event.unsubscribe(zero) }
                // Spinning until the change thread is BLOCKED or finished ensures the change is
                // pending before the filter returns.
                while (change!!.isAlive && change!!.state != Thread.State.BLOCKED) Thread.onSpinWait()
                event.dispatcher
            }
            true
        }) { calls += "filtered:$it" }
        // The held change can only land after this build, so the next dispatches show whether it
        // reached both the root and the context.
        event.withContext("x").dispatcher(0)
        change!!.join()
        calls.clear()
        event.dispatcher(1)
        event.withContext("x").dispatcher(2)
        // When adding, the root dispatch of 1 runs zero and two, and the context dispatch of 2
        // runs zero (0), filtered (1) and two (2). When removing, the root has no listener left
        // and the context runs only filtered.
        val expected = if (adds) listOf("zero:1", "two:1", "zero:2", "filtered:2", "two:2") else listOf("filtered:2")
        assertEquals(expected, calls)
    }

    @Test
    fun `a filtered event with a default value and a cancellation strategy`() {
        val event = newFilteredEvent<Int, (String) -> Boolean, Boolean>(false, CancellationStrategy.ForTrue)
        event.subscribe(0, { it > 0 }) { calls += "positive"; true }
        event.subscribe(1) { calls += "all"; true }
        assertEquals(true, event.withContext(1).dispatcher("s"))
        // With context 1 the positive listener returns true and cancels, so all never runs; with
        // -1 the filter fails and all returns true, giving calls positive then all.
        assertEquals(true, event.withContext(-1).dispatcher("s"))
        assertEquals(listOf("positive", "all"), calls)
    }

    @Test
    fun `every retention creates and dispatches`() {
        // Entries come in declaration order STRONG, SOFT, WEAK; only the "on" context passes the
        // filter, so each retention logs once.
        for (retention in ContextualizedEventRetention.entries) {
            val event = newFilteredEvent<String, (Int) -> Unit>(retention = retention)
            event.subscribe(0, { it == "on" }) { calls += "$retention" }
            event.withContext("on").dispatcher(0)
            event.withContext("off").dispatcher(0)
        }
        assertEquals(listOf("STRONG", "SOFT", "WEAK"), calls)
    }

    @Test
    fun `a context made anew after its collection still sees new listeners`() {
        val event = newFilteredEvent<Int, (Int) -> Unit>(retention = ContextualizedEventRetention.WEAK)
        // Five hundred weakly held contexts are made, used and dropped, so a collection may clear
        // them before the same keys are asked for again.
        repeat(500) { event.withContext(it).dispatcher(0) }
        System.gc()
        val kept = List(500) { event.withContext(it).also { context -> context.dispatcher(0) } }
        System.gc()
        // The pause lets cleanups of collected contexts run before the subscribe, so a cleanup
        // must not detach the newer context for the same key.
        Thread.sleep(200) // the collected contexts' cleanups run
        event.subscribe(0, { true }) { calls += "$it" }
        // Each kept context dispatches its own key, so the accepting listener logs "0" up to "499"
        // in order.
        kept.forEach { it.dispatcher(it.context) }
        assertEquals(List(500) { "$it" }, calls)
    }

    @Test
    fun `withContext returns its context while collections run`() {
        val event = newFilteredEvent<Int, (Int) -> Unit>(retention = ContextualizedEventRetention.WEAK)
        val done = AtomicBoolean()
        // Collections run constantly in the background while the main thread asks for keys 0 to 3
        // over and over for two seconds; each returned event must carry the key it was asked for.
        val collector = thread { while (!done.get()) System.gc() }
        val end = System.nanoTime() + 2_000_000_000L
        try {
            var n = 0
            while (System.nanoTime() < end) assertEquals(n % 4, event.withContext(n++ % 4).context)
        } finally {
            done.set(true)
            collector.join()
        }
    }

    @Test
    fun `a Java method reference subscribes with a filter`() {
        val event = newFilteredEvent<String, (String) -> Int, Int>(0)
        // A Java static method reference is accepted as the listener of a filtered subscribe.
        event.subscribe(0, { true }, Integer::parseInt)
        assertEquals(42, event.withContext("x").dispatcher("42"))
    }

    @OptIn(MutationOnImmutableEvent::class)
    @Test
    fun `contexts are refused without retention, and a context cannot be changed`() {
        val plain = newFilteredEvent<String, (Int) -> Unit>(retention = null)
        // Without a retention mode, withContext throws UnsupportedOperationException.
        assertThrows<UnsupportedOperationException> { plain.withContext("x") }

        val context = newFilteredEvent<String, (Int) -> Unit>().withContext("x")
        // An event returned by withContext refuses subscribe, calls and unsubscribe with
        // UnsupportedOperationException.
        assertThrows<UnsupportedOperationException> { context.subscribe(0) {} }
        assertThrows<UnsupportedOperationException> { context calls {} }
        assertThrows<UnsupportedOperationException> { context.unsubscribe(Any()) }
    }
}
