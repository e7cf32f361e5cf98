/*
 * Repeats ordering, ReturnValue chaining and ForTrue cancellation at sizes large enough to reach
 * the split dispatcher layouts. Each check must give the same result at 700 listeners as at
 * 20,000.
 */
package invoke.kitty.nullevt

import invoke.kitty.nullevt.api.CancellationStrategy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/** 700 listeners split one dispatcher method into parts; 20,000 split the dispatcher into classes. */
class LargeEventTest {
    @ParameterizedTest
    @ValueSource(ints = [700, 20_000])
    fun `every listener runs once in priority order`(size: Int) {
        val ran = mutableListOf<Int>()
        val event = newEvent<(Int) -> Unit>()
        // The shuffle is seeded with the size, so it is repeatable; priorities are 0 until size,
        // so the run order must come out ascending whatever the subscription order.
        for (i in (0..<size).shuffled(java.util.Random(size.toLong()))) event.subscribe(i) { ran += i + it }
        event.dispatcher(0)
        assertEquals((0..<size).toList(), ran)
    }

    @ParameterizedTest
    @ValueSource(ints = [700, 20_000])
    fun `a ReturnValue chain sums over all listeners`(size: Int) {
        val event = newCustomEvent<Chain>()
        for (i in 1..size) event calls { acc, step -> acc + i * step }
        // Listener i turns acc into acc + 2i, and 2 times the sum of 1..size is size(size+1); for
        // 700 that gives 5 + 490,700 = 490,705.
        assertEquals(5 + size * (size + 1), event.dispatcher.next(5, 2))
    }

    @ParameterizedTest
    @ValueSource(ints = [700, 20_000])
    fun `ForTrue cancellation stops at the right listener`(size: Int) {
        var ran = 0
        val stopAt = size - 3
        val event = newEvent<() -> Boolean, Boolean>(false, CancellationStrategy.ForTrue)
        for (i in 0..<size) event calls { ran++; i == stopAt }
        assertEquals(true, event.dispatcher())
        // Listeners 0 through stopAt run, stopAt + 1 in all; for 700, stopAt is 697 and 698
        // listeners run.
        assertEquals(stopAt + 1, ran)
    }
}
