package invoke.kitty.nullevt

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EventTest {
    @Test
    fun `listeners run once each in priority order with the argument`() {
        val calls = mutableListOf<String>()
        val event = newEvent<(String) -> Unit>()
        event.subscribe(10) { calls += "late:$it" }
        event.subscribe(-10) { calls += "early:$it" }
        event calls { calls += "default:$it" }
        event.dispatcher("go")
        assertEquals(listOf("early:go", "default:go", "late:go"), calls)
    }
}
