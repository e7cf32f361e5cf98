/*
 * Shared setup for invokers that push a receiver before the call: a non-null receiver is loaded as
 * a dynamic constant from class data, and a null one is pushed as ACONST_NULL.
 */
package invoke.kitty.nullevt.impl.proxy

import java.lang.constant.ClassDesc
import java.lang.constant.MethodTypeDesc
import java.util.function.ToIntFunction
import org.objectweb.asm.ConstantDynamic
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

sealed interface InvokerWithReceiver : Invoker {

    val receiver: Any?
    fun getReceiverClass(samDesc: MethodTypeDesc, listener: DynamicEventListener): ClassDesc

    override fun MethodVisitor.setup(samDesc: MethodTypeDesc, listener: DynamicEventListener, instanceIndexer: ToIntFunction<Any>) {
        if(receiver != null){
            // The constant is typed with getReceiverClass's descriptor, so the loaded value
            // carries the receiver's declared type instead of Object.
            val receiverDescriptor = getReceiverClass(samDesc, listener).descriptorString()
            // loads the receiver from the hidden class data at the indexer-assigned position
            val condy = ConstantDynamic("_", receiverDescriptor, Handles.CLASS_DATA, instanceIndexer.applyAsInt(receiver))
            visitLdcInsn(condy)
        } else {
            visitInsn(Opcodes.ACONST_NULL)
        }
    }

}
