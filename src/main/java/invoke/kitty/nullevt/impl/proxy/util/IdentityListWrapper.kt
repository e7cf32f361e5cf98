package invoke.kitty.nullevt.impl.proxy.util

/**
 * Read-only view of a hidden class's class data list. indexOf compares by identity, so two equal
 * but distinct receivers each keep their own slot.
 */
class IdentityListWrapper<E>(private val list: List<E>) : AbstractList<E>() {
    override val size: Int
        get() = list.size

    override fun get(index: Int): E = list[index]

    override fun indexOf(element: E): Int = list.indexOfFirst { it === element }
}
