/*
 * Emits bytecode that moves values on the operand stack between primitive and object form:
 * unboxing or casting, boxing, numeric conversion, and POP, DUP and SWAP sized by slot count. Each
 * function appends instructions to the method being written. convertIfNeeded chooses among the
 * others from the source and target descriptors, and the first descriptor character selects the
 * instruction.
 */
@file:JvmMultifileClass
@file:JvmName("Util")

package invoke.kitty.nullevt.impl.proxy.util

import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.*

fun MethodVisitor.unboxOrCast(type: ClassDesc) {
    // A void target leaves nothing to produce, so the value on the stack is discarded.
    if (type.descriptorString() == "V") {
        visitInsn(POP)
        return
    }
    if (type.isPrimitive) {
        val boxed = type.boxedType
        visitTypeInsn(CHECKCAST, boxed.internalName)
        // Example: for int, this casts to java/lang/Integer and then calls intValue()I. The method
        // name joins the primitive's display name with Value.
        visitMethodInsn(INVOKEVIRTUAL, boxed.internalName, "${type.displayName()}Value", "()${type.descriptorString()}", false)
    } else {
        visitTypeInsn(CHECKCAST, type.internalName)
    }
}

fun MethodVisitor.box(type: ClassDesc) {
    if (!type.isPrimitive) return

    // Void boxes to the Kotlin Unit singleton, which matches what boxedType reports for V.
    if (type.descriptorString() == "V") {
        visitFieldInsn(GETSTATIC, "kotlin/Unit", "INSTANCE", "Lkotlin/Unit;")
    } else {
        val boxedType = type.boxedType
        visitMethodInsn(
            INVOKESTATIC,
            boxedType.internalName,
            "valueOf",
            "(${type.descriptorString()})${boxedType.descriptorString()}",
            false
        )
    }
}

fun MethodVisitor.convertIfNeeded(from: ClassDesc, to: ClassDesc) {
    if (from == to) return
    if (from.isPrimitive) {
        if (to.isPrimitive) {
            // Byte, char, short, boolean and int all occupy an int slot, so one group of
            // instructions serves them all. An int target needs no instruction.
            when (from.descriptorString()[0]) {
                'B', 'C', 'I', 'S', 'Z' -> {
                    when (to.descriptorString()[0]) {
                        'B', 'Z' -> visitInsn(I2B)
                        'C' -> visitInsn(I2C)
                        'D' -> visitInsn(I2D)
                        'F' -> visitInsn(I2F)
                        'J' -> visitInsn(I2L)
                        'S' -> visitInsn(I2S)
                        else -> {}
                    }
                }
                'D' -> {
                    when (to.descriptorString()[0]) {
                        // then narrowed from int the same way as an int value
                        'B', 'C', 'I', 'S', 'Z' -> { visitInsn(D2I); convertIfNeeded(ConstantDescs.CD_int, to) }
                        'F' -> visitInsn(D2F)
                        'J' -> visitInsn(D2L)
                        else -> {}
                    }
                }
                'F' -> {
                    when (to.descriptorString()[0]) {
                        'B', 'C', 'I', 'S', 'Z' -> { visitInsn(F2I); convertIfNeeded(ConstantDescs.CD_int, to) }
                        'D' -> visitInsn(F2D)
                        'J' -> visitInsn(F2L)
                        else -> {}
                    }
                }
                'J' -> {
                    when (to.descriptorString()[0]) {
                        'B', 'C', 'I', 'S', 'Z' -> { visitInsn(L2I); convertIfNeeded(ConstantDescs.CD_int, to) }
                        'D' -> visitInsn(L2D)
                        'F' -> visitInsn(L2F)
                        else -> {}
                    }
                }
                else -> {}
            }
        } else box(from)
    } else {
        // Conversion to Object needs nothing, since every reference already is one. Any other
        // reference or primitive target is cast or unboxed.
        if (to != ConstantDescs.CD_Object) {
            unboxOrCast(to)
        }
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun MethodVisitor.visitForStackSize(opcode: Int, s: Int) {
    // s is the slot count of the value. Zero, as for void, emits nothing; 2, as for long or
    // double, picks the wide form.
    if (s == 0) return
    when(opcode) {
        POP -> visitInsn(if (s == 2) POP2 else POP)
        DUP -> visitInsn(if (s == 2) DUP2 else DUP)
        SWAP -> {
            // Handles a one-slot top value over a two-slot value: DUP_X2 turns [wide, v] into [v,
            // wide, v], and POP leaves [v, wide].
            if (s == 2) {
                visitInsn(DUP_X2)
                visitInsn(POP)
            } else {
                visitInsn(SWAP)
            }
        }
        else -> {}
    }
}
