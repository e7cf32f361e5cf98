/*
 * Describes one listener by its target method's owner, name and descriptor plus the Invoker that
 * emits the call; an optional predicate filters contexts.
 */
package invoke.kitty.nullevt.impl.proxy

import invoke.kitty.nullevt.api.EventListener
import java.lang.constant.ClassDesc
import java.lang.constant.MethodTypeDesc
import java.util.function.Predicate

data class DynamicEventListener(
    val owner: ClassDesc,
    val name: String,
    val type: MethodTypeDesc,
    val invoker: Invoker,
    val isItf: Boolean,
    override val priority: Int,
    override val ref: Any,
    val predicate: Predicate<in Any>? = null,
): EventListener {

    /**
     * With no predicate any context applies, even null; otherwise a null context is rejected
     * before the predicate is tested.
     */
    internal fun contextApplies(context: Any?): Boolean{
        return predicate == null || (context != null && predicate.test(context))
    }
}
