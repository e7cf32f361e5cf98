/*
 * Emits the bytecode that decides, after a listener returns, whether dispatch is cancelled. Each
 * subclass fixes the conditional jump opcode the caller branches on, and may emit code first.
 * True, False and NotNull test the return value as it is, Regular calls the strategy's
 * isCancelled, and Contextual calls the user's function with the return value and the dispatch
 * arguments. visit expects the listener's return value on top of the stack.
 */
package invoke.kitty.nullevt.impl.proxy

import invoke.kitty.nullevt.impl.acmpeqCancellation
import invoke.kitty.nullevt.impl.proxy.util.convertIfNeeded
import invoke.kitty.nullevt.impl.proxy.util.internalName
import invoke.kitty.nullevt.impl.proxy.util.loadOpcode
import invoke.kitty.nullevt.impl.proxy.util.stackSize
import invoke.kitty.nullevt.impl.proxy.util.unboxOrCast
import invoke.kitty.nullevt.impl.proxy.util.visitForStackSize
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs
import java.lang.constant.MethodTypeDesc
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

sealed class Cancellation private constructor(val jumpOpcode: Int) {
	open fun visit(mv: MethodVisitor, method: MethodTypeDesc, localsMap: IntArray) {}

	/**
	 * With no code from visit, IFNE jumps when the returned boolean is true (nonzero), IFEQ when
	 * it is false, and IFNONNULL when it is non-null.
	 */
	object True : Cancellation(Opcodes.IFNE)
	object False : Cancellation(Opcodes.IFEQ)
	object NotNull : Cancellation(Opcodes.IFNONNULL)

	class Regular(val strat: ClassDesc, val type: MethodTypeDesc) : Cancellation(Opcodes.IFNE) {
		private val condy = strat.getCancelCondy()

		override fun visit(mv: MethodVisitor, method: MethodTypeDesc, localsMap: IntArray) {
			val returnType = method.returnType()

			// Pushes the strategy, then swaps it beneath the return value so that the value
			// becomes isCancelled's argument.
			mv.visitLdcInsn(condy)
			mv.visitForStackSize(Opcodes.SWAP, returnType.stackSize)
			mv.convertIfNeeded(returnType, type.parameterType(0))
			mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, strat.internalName, "isCancelled", type.descriptorString(), true)
		}
	}

	/**
	 * Condition based on calling a function. This can either perform
	 * simple [Opcodes.IF_ACMPEQ] against [java.lang.Boolean.TRUE]
	 * or unbox the return value to a primitive boolean.
	 */
	class Contextual(val function: ClassDesc, val type: MethodTypeDesc) : Cancellation(
		if (acmpeqCancellation) Opcodes.IF_ACMPEQ else Opcodes.IFNE
	) {
		override fun visit(mv: MethodVisitor, method: MethodTypeDesc, localsMap: IntArray) {
			val returnType = method.returnType()

			mv.visitLdcInsn(CONTEXTUAL_CONDY);
			// in reverse for swap trick
			mv.visitFieldInsn(Opcodes.GETFIELD, CONTEXTUAL_DESC.internalName, "function", "Lkotlin/Function;")
			mv.visitTypeInsn(Opcodes.CHECKCAST, function.internalName) // narrow to the function interface being invoked
			mv.visitForStackSize(Opcodes.SWAP, returnType.stackSize)
			mv.convertIfNeeded(returnType, ConstantDescs.CD_Object)
			// For a three-argument function and one dispatch parameter, idx 0 loads that parameter
			// from its mapped local and idx 1 pushes null.
			for (idx in 0..<(type.parameterCount() - 1)) {
				if (idx < method.parameterCount()) {
					val param = method.parameterType(idx)
					mv.visitVarInsn(param.loadOpcode, localsMap[idx])
					mv.convertIfNeeded(param, ConstantDescs.CD_Object)
				} else {
					mv.visitInsn(Opcodes.ACONST_NULL)
				}
			}
			mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, function.internalName, "invoke", type.descriptorString(), true)

			// Leaves TRUE above the result, so IF_ACMPEQ cancels only on that exact instance.
			if (acmpeqCancellation) {
				mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Boolean", "TRUE", "Ljava/lang/Boolean;")
			} else {
				mv.unboxOrCast(ConstantDescs.CD_boolean)
			}
		}
	}
}
