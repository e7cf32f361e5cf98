package invoke.kitty.nullevt

import java.io.File
import java.lang.invoke.MethodHandles
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs in its own JVM, with nullevt.debug.dump set (see pom.xml). */
class DumpTest {
    @Test
    fun `each generated dispatcher is written under debug as a valid class`() {
        File("debug").deleteRecursively()
        val event = newEvent<(Int) -> Int, Int>(0)
        event calls { it + 1 }
        assertEquals(2, event.dispatcher(1))
        val dumped = File("debug").listFiles().orEmpty()
        assertEquals(1, dumped.size)
        // Defining and initializing the class verifies it.
        val defined = MethodHandles.lookup().defineHiddenClass(dumped.single().readBytes(), true).lookupClass()
        assertTrue(Function1::class.java.isAssignableFrom(defined))
    }
}
