/*
 * Sealed contract pairing a dispatcher with listener-list creation, removal and per-context
 * copies.
 */
package invoke.kitty.nullevt.impl.proxy

sealed interface DispatcherStorage<T> {

    val dispatcher: T

    fun createListenerList(): MutableList<DynamicEventListener>

    fun removeDispatcher()

    fun createContextual(context: Any): DispatcherStorage<T>

}
