package example

import invoke.kitty.nullevt.api.CancellationStrategy
import invoke.kitty.nullevt.newEvent
import invoke.kitty.nullevt.newFilteredEvent

fun main() {
    // A plain event: the listener with the lower priority value runs first.
    val greet = newEvent<(String) -> Unit>()
    greet.subscribe(10) { println("greet: low priority listener got '$it'") }
    greet.subscribe(-10) { println("greet: high priority listener got '$it'") }
    greet.dispatcher("hello")

    // An event with a return value: the first listener returning true cancels the rest.
    val tooBig = newEvent<(Int) -> Boolean, Boolean>(false, CancellationStrategy.ForTrue)
    tooBig.subscribe(0) { println("tooBig: first listener checks $it > 10"); it > 10 }
    tooBig.subscribe(1) { println("tooBig: second listener runs for $it"); false }
    println("tooBig(5) returned ${tooBig.dispatcher(5)}")
    println("tooBig(50) returned ${tooBig.dispatcher(50)}")

    // A filtered event: a filtered listener only runs for the contexts it accepts.
    val rooms = newFilteredEvent<String, (String) -> Unit>()
    rooms.subscribe(0, { it == "kitchen" }) { println("rooms: kitchen listener got '$it'") }
    rooms.calls { println("rooms: listener for every room got '$it'") }
    rooms.withContext("kitchen").dispatcher("lights on")
    rooms.withContext("hall").dispatcher("lights off")
}
