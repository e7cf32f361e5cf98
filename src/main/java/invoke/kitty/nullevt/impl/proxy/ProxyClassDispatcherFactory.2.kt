package invoke.kitty.nullevt.impl.proxy

import invoke.kitty.nullevt.impl.proxy.util.AccessCountingMethodVisitor
import invoke.kitty.nullevt.impl.proxy.util.Util

import java.lang.constant.ClassDesc
import java.lang.constant.MethodTypeDesc

import org.objectweb.asm.MethodVisitor

// Maps each parameter index to its local variable slot; slot 0 holds "this" for virtual methods.
internal fun mapLocals(desc: MethodTypeDesc, isVirtual: Boolean): IntArray {
    var add = if (isVirtual) 1 else 0
    val size = desc.parameterCount()
    val map = IntArray(size)

    for (i in 0 until size) {
        map[i] = add
        // Each slot advances by the previous parameter's stack size; sizes 1, 2, 1 on a virtual
        // method give [1, 2, 4].
        add += Util.getStackSize(desc.parameterType(i))
    }

    return map
}

private inline fun MethodVisitor.visitCodeAndCount(block: (AccessCountingMethodVisitor) -> Unit) {
    visitCode()
    block.invoke(AccessCountingMethodVisitor(this))
    // Zero maxima only work when the writer computes them.
    visitMaxs(0, 0)
    visitEnd()
}

private inline fun MethodVisitor.visitCode(block: (MethodVisitor) -> Unit) {
    visitCode()
    block.invoke(this)
    visitMaxs(0, 0)
    visitEnd()
}

internal val DynamicEventListener.effectiveReturnType: ClassDesc
    get() = if (this.invoker === Invoker.Constructor) owner else this.type.returnType()

// An index of -1 refers to the owner type.
internal fun DynamicEventListener.effectiveParameterType(index: Int): ClassDesc = if (index == -1) owner else type.parameterType(index)
