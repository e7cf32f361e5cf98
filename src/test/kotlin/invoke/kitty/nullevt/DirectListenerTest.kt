package invoke.kitty.nullevt

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The class that called the method calling this, e.g. the generated dispatcher. */
fun caller(): String = StackWalker.getInstance(StackWalker.Option.SHOW_HIDDEN_FRAMES)
    .walk { it.skip(2).findFirst().get().className }

val callers = mutableListOf<String>()

fun add(a: Int, b: Int): Int { callers += caller(); return a + b }

fun String.join(a: Int, b: Int): Int { callers += caller(); return length + a + b }

class Adder(private val base: Int) {
    fun add(a: Int, b: Int): Int { callers += caller(); return base + a + b }

    companion object {
        fun twice(a: Int, b: Int): Int { callers += caller(); return 2 * (a + b) }
    }
}

object Multiplier {
    fun multiply(a: Int, b: Int): Int { callers += caller(); return a * b }
}

class Made(val name: String) {
    init { callers += caller() }
}

private fun hiddenAdd(a: Int, b: Int): Int { callers += caller(); return a + b }

private const val DISPATCHER = "invoke.kitty.nullevt.EventDispatcher$$"

class DirectListenerTest {
    @Test
    fun `function references are called by the dispatcher itself`() {
        callers.clear()
        val results = listOf<(Int, Int) -> Int>(::add, Adder(100)::add, Multiplier::multiply, Adder.Companion::twice, "abc"::join)
            .map { ref -> newEvent<(Int, Int) -> Int, Int>(0).apply { calls(ref) }.dispatcher(3, 4) }
        assertEquals(listOf(7, 107, 12, 14, 10), results)
        assertEquals(5, callers.count { it.startsWith(DISPATCHER) })
    }

    @Test
    fun `a constructor reference is called by the dispatcher and returns the new object`() {
        callers.clear()
        val event = newEvent<(String) -> Made, Made?>(null)
        event calls ::Made
        assertEquals("kitty", event.dispatcher("kitty")?.name)
        assertTrue(callers.single().startsWith(DISPATCHER))
    }

    @Test
    fun `a private function falls back to the generic call`() {
        callers.clear()
        val event = newEvent<(Int, Int) -> Int, Int>(0)
        event calls ::hiddenAdd
        assertEquals(3, event.dispatcher(1, 2))
        assertFalse(callers.single().startsWith(DISPATCHER))
    }
}
