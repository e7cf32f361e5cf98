/*
 * Orders EventListener instances ascending by priority, using the natural ordering of the priority
 * values.
 */
package invoke.kitty.nullevt.impl.proxy

import invoke.kitty.nullevt.api.EventListener

class UnsafeDispatcherComparator<T> : Comparator<EventListener> {
    override fun compare(a: EventListener, b: EventListener): Int {
        return a.priority.compareTo(b.priority)
    }
}
