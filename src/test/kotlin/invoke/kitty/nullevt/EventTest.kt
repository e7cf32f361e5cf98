/*
 * Tests plain events made by newEvent. Listeners must run once each in priority order, and
 * unsubscribe must remove only the subscription its reference names. Each ThreadSafety mode must
 * dispatch, and a SYNCHRONIZED event must run every listener on each call while several threads
 * dispatch at the same time.
 */
package invoke.kitty.nullevt

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Test

class EventTest {
    private val calls = mutableListOf<String>()

    @Test
    fun `listeners run once each in priority order with the argument`() {
        val event = newEvent<(String) -> Unit>()
        event.subscribe(10) { calls += "late:$it" }
        event.subscribe(-10) { calls += "early:$it" }
        // A listener added with calls and no priority runs between priorities -10 and 10.
        event calls { calls += "default:$it" }
        event.dispatcher("go")
        assertEquals(listOf("early:go", "default:go", "late:go"), calls)
    }

    @Test
    fun `unsubscribe removes exactly the subscription of its reference`() {
        val event = newEvent<(String) -> Unit>()
        val listener: (String) -> Unit = { calls += it }
        // The same lambda subscribed twice gives two distinct references, and each unsubscribe
        // removes one of them: "a" is logged twice, "b" once and "c" not at all.
        val first = event.subscribe(0, listener)
        val second = event.subscribe(0, listener)
        assertNotSame(first, second)
        event.dispatcher("a")
        event.unsubscribe(first)
        event.dispatcher("b")
        event.unsubscribe(second)
        event.dispatcher("c")
        assertEquals(listOf("a", "a", "b"), calls)
    }

    @Test
    fun `both thread-safety modes dispatch, and synchronized events from many threads at once`() {
        // Entries come in declaration order, NONE then SYNCHRONIZED, as the expected list shows.
        for (safety in ThreadSafety.entries) {
            val event = newEvent<(String) -> Unit>(safety)
            event calls { calls += "$safety:$it" }
            event.dispatcher("x")
        }
        assertEquals(listOf("NONE:x", "SYNCHRONIZED:x"), calls)

        val count = AtomicInteger()
        val event = newEvent<() -> Unit>(ThreadSafety.SYNCHRONIZED)
        repeat(3) { event calls { count.incrementAndGet() } }
        // The latch holds all eight threads until each is started, so their dispatches overlap.
        val start = CountDownLatch(1)
        val threads = List(8) { thread { start.await(); repeat(1_000) { event.dispatcher() } } }
        start.countDown()
        threads.forEach { it.join() }
        // 8 threads times 1,000 dispatches times 3 listeners is 24,000; the counter is atomic, so
        // a shortfall can only come from listeners that were skipped.
        assertEquals(8 * 1_000 * 3, count.get())
    }
}
