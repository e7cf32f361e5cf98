/*
 * Emits the bytecode that calls one listener from a generated method. setup pushes whatever must
 * sit below the arguments on the operand stack (a fresh object, a receiver or nothing), and invoke
 * emits the call instruction for the listener's owner, name and descriptor. parameterShift counts
 * the leading target parameters that setup already supplies, so they are not taken from the
 * event's arguments. Only Constructor and InvokerWithReceiver implementations need the
 * instanceIndexer or a setup at all; Static pushes nothing.
 */
package invoke.kitty.nullevt.impl.proxy

import invoke.kitty.nullevt.impl.proxy.util.internalName
import java.lang.constant.ClassDesc
import java.lang.constant.MethodTypeDesc
import java.util.function.ToIntFunction
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

sealed interface Invoker {

    /**
     * Defaults to 0; only StaticExtension overrides it with 1, because its receiver fills the
     * static method's first parameter.
     */
    val parameterShift: Int
        get() = 0
    fun MethodVisitor.setup(samDesc: MethodTypeDesc, listener: DynamicEventListener, instanceIndexer: ToIntFunction<Any>) {}
    fun MethodVisitor.invoke(samDesc: MethodTypeDesc, listener: DynamicEventListener)

    /**
     * Calls a constructor: NEW and DUP go before the arguments and INVOKESPECIAL <init> after,
     * leaving one initialized instance on the stack.
     */
    data object Constructor: Invoker {
        override fun MethodVisitor.setup(samDesc: MethodTypeDesc, listener: DynamicEventListener, instanceIndexer: ToIntFunction<Any>) {
            visitTypeInsn(Opcodes.NEW, listener.owner.internalName)
            // The copy is the new object that stays on the stack after <init>.
            visitInsn(Opcodes.DUP)
        }

        override fun MethodVisitor.invoke(samDesc: MethodTypeDesc, listener: DynamicEventListener) {
            // Throws IllegalArgumentException unless the listener is an <init> method on a
            // non-interface owner.
            require(!listener.isItf && listener.name == "<init>")
            visitMethodInsn(Opcodes.INVOKESPECIAL, listener.owner.internalName, "<init>", listener.type.descriptorString(), false)
        }
    }

    data object Static: Invoker {
        override fun MethodVisitor.invoke(samDesc: MethodTypeDesc, listener: DynamicEventListener) {
            visitMethodInsn(Opcodes.INVOKESTATIC, listener.owner.internalName, listener.name, listener.type.descriptorString(), listener.isItf)
        }
    }

    data class Virtual(override val receiver: Any?): InvokerWithReceiver {
        override fun getReceiverClass(samDesc: MethodTypeDesc, listener: DynamicEventListener): ClassDesc = listener.owner
        override fun MethodVisitor.invoke(samDesc: MethodTypeDesc, listener: DynamicEventListener) {
            // isItf picks INVOKEINTERFACE over INVOKEVIRTUAL and is also passed as the
            // owner-is-interface flag.
            val invokeMethod = if(listener.isItf)
                Opcodes.INVOKEINTERFACE
            else
                Opcodes.INVOKEVIRTUAL
            visitMethodInsn(invokeMethod, listener.owner.internalName, listener.name, listener.type.descriptorString(), listener.isItf)
        }
    }

    /**
     * Gets the receiver from a static field on ownerClass instead of class data; the field's
     * descriptor is the listener's owner type.
     */
    data class VirtualFromField(val ownerClass: ClassDesc, val ownerField: String): Invoker {
        override fun MethodVisitor.setup(samDesc: MethodTypeDesc, listener: DynamicEventListener, instanceIndexer: ToIntFunction<Any>) {
            visitFieldInsn(Opcodes.GETSTATIC, ownerClass.internalName, ownerField, listener.owner.descriptorString())
        }

        override fun MethodVisitor.invoke(samDesc: MethodTypeDesc, listener: DynamicEventListener) {
            val invokeMethod = if(listener.isItf)
                Opcodes.INVOKEINTERFACE
            else
                Opcodes.INVOKEVIRTUAL
            visitMethodInsn(invokeMethod, listener.owner.internalName, listener.name, listener.type.descriptorString(), listener.isItf)
        }
    }

    data class StaticExtension(override val receiver: Any?): InvokerWithReceiver {
        override val parameterShift: Int
            get() = 1
        /**
         * The receiver class is the static method's first parameter type rather than its owner.
         */
        override fun getReceiverClass(samDesc: MethodTypeDesc, listener: DynamicEventListener): ClassDesc = listener.type.parameterType(0)
        override fun MethodVisitor.invoke(samDesc: MethodTypeDesc, listener: DynamicEventListener) {
            visitMethodInsn(Opcodes.INVOKESTATIC, listener.owner.internalName, listener.name, listener.type.descriptorString(), listener.isItf)
        }
    }

}
