/*
 * Holds ASM handles to two JDK bootstrap methods that generated bytecode uses to load constants:
 * static final fields, and entries from a class's data list.
 */
package invoke.kitty.nullevt.impl.proxy

import invoke.kitty.nullevt.impl.proxy.util.internalName
import java.lang.invoke.ConstantBootstraps
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlin.jvm.JvmField
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes

internal object Handles {

    @JvmField val BOOTSTRAP_STATIC: Handle
    @JvmField val CLASS_DATA: Handle

    init {
        val clazz = ConstantBootstraps::class.java.describeConstable().get()
        // The (Lookup, String, Class, Class)Object shape matches the getStaticFinal overload that
        // takes the declaring class explicitly.
        var type = MethodType.methodType(Any::class.java, MethodHandles.Lookup::class.java, String::class.java, Class::class.java, Class::class.java)
        BOOTSTRAP_STATIC = Handle(Opcodes.H_INVOKESTATIC, clazz.internalName, "getStaticFinal", type.descriptorString(), false)

        // The int is the list index that classDataAt reads.
        type = MethodType.methodType(Any::class.java, MethodHandles.Lookup::class.java, String::class.java, Class::class.java, Int::class.java)
        CLASS_DATA = Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/MethodHandles", "classDataAt", type.descriptorString(), false)
    }

}
