/*
 * Derives JVM descriptor facts for code generation from ClassDesc, Class, reflective Executable
 * and Kotlin KType values. These facts are internal names, load, store and return opcodes, stack
 * slot sizes, stack-map frame elements and boxed types. Each opcode is found by adding a per-kind
 * offset to its int variant.
 */
@file:JvmMultifileClass
@file:JvmName("Util")

package invoke.kitty.nullevt.impl.proxy.util

import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs
import java.lang.constant.MethodTypeDesc
import java.lang.reflect.Executable
import java.lang.reflect.Method
import kotlin.reflect.KType
import kotlin.reflect.jvm.jvmErasure
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

val Class<*>.internalName: String get() = Type.getInternalName(this)

val ClassDesc.internalName: String get() {
    if (isPrimitive) error("Cannot get internal name of primitive type")
    return descriptorString().run {
        // Arrays keep their full descriptor as the internal name. Classes drop the leading L and
        // trailing semicolon, so Ljava/lang/String; gives java/lang/String.
        if (startsWith('[')) this
        else substring(1, length - 1)
    }
}

val ClassDesc.loadOpcode get() = Opcodes.ILOAD + opcodeOffset(false)
val ClassDesc.storeOpcode get() = Opcodes.ISTORE + opcodeOffset(false)
val ClassDesc.returnOpcode get() = Opcodes.IRETURN + opcodeOffset(true)

val ClassDesc.stackSize get() = when (descriptorString()[0]) {
    'D', 'J' -> 2
    'V' -> 0
    else -> 1
}

/**
 * Results follow ASM's frame element format: an internal name or array descriptor for references,
 * and Opcodes constants for primitives.
 */
val ClassDesc.stackElement: Any get() {
    if (isArray) return descriptorString()
    if (isClassOrInterface) return internalName
    return when (val c = descriptorString()[0]) {
        'B', 'C', 'I', 'S', 'Z' -> Opcodes.INTEGER
        'D' -> Opcodes.DOUBLE
        'F' -> Opcodes.FLOAT
        'J' -> Opcodes.LONG
        else -> error("$c is not a valid descriptor")
    }
}

val ClassDesc.boxedType: ClassDesc get() {
    if (!isPrimitive) return this

    return when(descriptorString()[0]) {
        'B' -> Byte::class.javaObjectType
        'C' -> Char::class.javaObjectType
        'D' -> Double::class.javaObjectType
        'F' -> Float::class.javaObjectType
        'I' -> Int::class.javaObjectType
        'J' -> Long::class.javaObjectType
        'S' -> Short::class.javaObjectType
        'V' -> Unit::class.java
        'Z' -> Boolean::class.javaObjectType
        else -> error("They added a new primitive to the jvm")
    }.desc()
}

fun Executable.describeMethodType(): MethodTypeDesc {
    val desc = if (this is Method)
        returnType.desc()
    else ConstantDescs.CD_void
    return MethodTypeDesc.of(desc, *parameterTypes.map { it.desc() }.toTypedArray())
}

fun Class<*>.desc(): ClassDesc {
    return ClassDesc.ofDescriptor(descriptorString())
}

/**
 * Example: a long gives 1, so loadOpcode is ILOAD+1, which is LLOAD. Void is accepted only for
 * returns, where IRETURN+5 is RETURN.
 */
private fun ClassDesc.opcodeOffset(allowVoid: Boolean) = when(descriptorString()[0]) {
    'B', 'C', 'I', 'S', 'Z' -> 0
    'D' -> 3
    'F' -> 2
    'J' -> 1
    '[', 'L' -> 4
    'V' -> if (allowVoid) 5 else error("Void not allowed")
    else -> error("Illegal descriptor '${descriptorString()}'")
}

fun KType?.mapType(unbox: Boolean = false): ClassDesc {
    if (this == null) return ConstantDescs.CD_Object
    // With unbox, a non-nullable Int maps to int, and Unit becomes void. Nullable types, or calls
    // without unbox, use the wrapper class instead.
    if (unbox && !isMarkedNullable) {
        var type = jvmErasure.javaPrimitiveType
        if (type == null) type = jvmErasure.java
        if (type == Unit::class.java) type = Void.TYPE
        return type.desc()
    }
    return jvmErasure.javaObjectType.desc()
}
