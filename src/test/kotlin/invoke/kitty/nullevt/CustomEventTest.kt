/*
 * Tests custom events whose type is an interface with one abstract method, a Kotlin fun interface
 * or the JDK Consumer. Listeners may be lambdas or top-level function references, and filtered
 * custom events take a filter on the context. An interface with two abstract methods is refused
 * with IllegalArgumentException when the event is created.
 */
package invoke.kitty.nullevt

import java.util.function.Consumer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

fun interface Greeter {
    fun greet(name: String): String
}

interface TwoMethods {
    fun first()
    fun second()
}

/**
 * Top-level so that the reference ::consume can write to it; each test that uses it clears it
 * first.
 */
val consumed = mutableListOf<String>()

fun consume(s: String) {
    consumed += "ref:$s"
}

fun shout(name: String) = name.uppercase()

class CustomEventTest {
    @Test
    fun `a Kotlin fun interface takes lambdas and function references`() {
        val event = newCustomEvent<Greeter>()
        event.subscribe(1, ::shout)
        event.subscribe(0) { "hi $it" }
        // The "hi" lambda at priority 0 runs first and shout at priority 1 last; shout still
        // receives the original "kitty", and its result is returned.
        assertEquals("KITTY", event.dispatcher.greet("kitty"))
    }

    @Test
    fun `a JDK interface takes lambdas and function references`() {
        consumed.clear()
        val event = newCustomEvent<Consumer<String>>()
        event.subscribe(0) { consumed += "lambda:$it" }
        event.subscribe(1, ::consume)
        event.dispatcher.accept("x")
        assertEquals(listOf("lambda:x", "ref:x"), consumed)
    }

    @Test
    fun `filtered custom events run the listeners whose filter accepts the context`() {
        consumed.clear()
        val event = newCustomFilteredEvent<Consumer<String>, Int>()
        event.subscribe(0, { it > 0 }) { consumed += "positive:$it" }
        event.subscribe(1, { it > 0 }, ::consume)
        event calls { consumed += "all:$it" }
        event.withContext(-1).dispatcher.accept("a")
        event.withContext(1).dispatcher.accept("b")
        // Context -1 passes no filter, so only the unfiltered listener runs; context 1 runs the
        // positive listener, then the unfiltered one, then consume at priority 1.
        assertEquals(listOf("all:a", "positive:b", "all:b", "ref:b"), consumed)

        val greeter = newCustomFilteredEvent<Greeter, String>()
        greeter.subscribe(0, { it == "loud" }, ::shout)
        assertEquals("BOB", greeter.withContext("loud").dispatcher.greet("bob"))
    }

    @Test
    fun `an interface with two abstract methods is refused`() {
        // The dispatcher cannot implement two methods, so creation fails at once.
        assertThrows<IllegalArgumentException> { newCustomEvent<TwoMethods>() }
    }
}
