/*
 * Tests how a dispatcher forms its result. With no listener it returns the default value, and
 * otherwise the last listener's result. A parameter marked @ReturnValue receives the previous
 * listener's result in place of the caller's argument, and with no listeners the caller's value is
 * returned. This is checked on fun interfaces, on a function type built through reflection, and
 * with long and double values, which take two slots.
 */
package invoke.kitty.nullevt

import invoke.kitty.nullevt.api.ReturnValue
import invoke.kitty.nullevt.impl.proxy.FunctionProxyClassEventImpl
import java.lang.invoke.MethodHandles
import kotlin.reflect.KTypeProjection.Companion.invariant
import kotlin.reflect.full.createType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The first parameter carries the running result; LargeEventTest also uses this interface.
 */
fun interface Chain {
    fun next(@ReturnValue acc: Int, step: Int): Int
}

fun interface WideChain {
    fun next(step: Long, @ReturnValue acc: Double): Double
}

class ReturnValueTest {
    @Test
    fun `dispatcher returns the default value, then the last listener's result`() {
        val event = newEvent<(Int) -> Int, Int>(-1)
        assertEquals(-1, event.dispatcher(5))
        event.subscribe(2) { it * 10 }
        event.subscribe(1) { it + 1 }
        // Priority 1 returns 6 and priority 2 returns 50; with no ReturnValue parameter, each
        // listener receives the original 5, and the last result is returned.
        assertEquals(50, event.dispatcher(5))
    }

    @Test
    fun `a ReturnValue parameter receives the previous result`() {
        val event = newCustomEvent<Chain>()
        // With no listeners, the argument given for the ReturnValue parameter, 7, is returned.
        assertEquals(7, event.dispatcher.next(7, 3))
        event.subscribe(2) { acc, step -> acc * step }
        event.subscribe(1) { acc, step -> acc + step }
        // Priority 1 gives 7 + 3 = 10, and priority 2 receives 10 as acc and gives 10 * 3 = 30.
        assertEquals(30, event.dispatcher.next(7, 3))
    }

    @Test
    fun `a ReturnValue parameter of a function type with a primitive result`() {
        val int = Int::class.createType()
        val acc = Int::class.createType(annotations = listOf(ReturnValue()))
        // The annotation is placed on the type of the first argument of a Function2, a type that
        // is built by hand here.
        val type = Function2::class.createType(listOf(invariant(acc), invariant(int), invariant(int)))
        val event = FunctionProxyClassEventImpl<Any, (Int, Int) -> Int, Int>(type, MethodHandles.lookup(), -1, null, ThreadSafety.SYNCHRONIZED, null)
        // The ReturnValue argument 7 is returned, not the default -1 given to the constructor.
        assertEquals(7, event.dispatcher(7, 3))
        event.subscribe(2) { acc, step -> acc * step }
        event.subscribe(1) { acc, step -> acc + step }
        assertEquals(30, event.dispatcher(7, 3))
    }

    @Test
    fun `two-slot values are passed on`() {
        val longs = newEvent<(Long, Long) -> Long, Long>(0L)
        longs calls { a, b -> a + b }
        longs calls { a, b -> a * b }
        // The first result, 3,000,000,004, is dropped; the second listener receives the original
        // arguments and returns 12,000,000,000, which does not fit in an Int.
        assertEquals(12_000_000_000L, longs.dispatcher(3_000_000_000L, 4L))

        val wide = newCustomEvent<WideChain>()
        assertEquals(0.5, wide.dispatcher.next(3L, 0.5))
        wide calls { step, acc -> acc + step }
        wide calls { step, acc -> acc * step }
        // The double acc follows a long: 0.5 + 3 = 3.5, then 3.5 * 3 = 10.5.
        assertEquals(10.5, wide.dispatcher.next(3L, 0.5))
    }
}
