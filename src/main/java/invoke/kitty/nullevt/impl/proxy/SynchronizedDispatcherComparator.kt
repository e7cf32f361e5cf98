/*
 * Orders DynamicEventListener instances ascending by priority, so lower priority values sort
 * first.
 */
package invoke.kitty.nullevt.impl.proxy

class SynchronizedDispatcherComparator<T>: Comparator<DynamicEventListener> {
    override fun compare(a: DynamicEventListener, b: DynamicEventListener): Int {
        return a.priority.compareTo(b.priority)
    }
}
