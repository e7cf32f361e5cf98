/*
 * Wraps an ASM method visitor and forwards every instruction unchanged, while counting field
 * instructions, method calls and invokedynamic calls. When the wrapped visitor is an ASM
 * MethodWriter, its private bytecode buffer is captured by reflection at construction, so the code
 * size emitted so far can be read alongside the count.
 */
package invoke.kitty.nullevt.impl.proxy.util

import java.lang.reflect.Field
import org.objectweb.asm.ByteVector
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class AccessCountingMethodVisitor(wrapped: MethodVisitor) : MethodVisitor(Opcodes.ASM9, wrapped) {
    private var insnCounter = 0

    // MethodWriter keeps the emitted bytecode in a private field; read it to report the code size
    private val code: ByteVector? = if (METHOD_WRITER_CLAZZ.isInstance(mv)) {
        CODE_FIELD.get(mv) as ByteVector
    } else null

    /**
     * Counts field accesses as well as method and invokedynamic calls.
     */
    fun getAccessCount() = insnCounter
    fun getMv(): MethodVisitor? = super.mv
    /**
     * Returns -1 when the wrapped visitor is not a MethodWriter, because no buffer was captured.
     * Otherwise it returns the current byte length, which grows as instructions are forwarded.
     */
    fun getCodeSize(): Int = code?.size() ?: -1

    override fun visitFieldInsn(opcode: Int, owner: String, name: String, descriptor: String) {
        insnCounter++
        super.visitFieldInsn(opcode, owner, name, descriptor)
    }

    override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
        insnCounter++
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
    }

    override fun visitInvokeDynamicInsn(name: String, descriptor: String, bootstrapMethodHandle: Handle, vararg bootstrapMethodArguments: Any) {
        insnCounter++
        super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, *bootstrapMethodArguments)
    }

    companion object {
        /**
         * Resolved once when the companion is initialised, so a failed lookup or access change
         * surfaces on first use of this class.
         */
        private val METHOD_WRITER_CLAZZ = Class.forName("org.objectweb.asm.MethodWriter")
        private val CODE_FIELD: Field = METHOD_WRITER_CLAZZ.getDeclaredField("code").also {
            it.isAccessible = true
        }
    }
}
