/*
 * Generates hidden classes that implement an event's listener type and call every registered
 * listener in turn with the same arguments. Each class gets a bridge that implements the interface
 * method and converts its arguments before calling static method $0. The listener calls are spread
 * over static methods $0, $1, …, and each one tail-calls the next when it grows too large.
 * Listener instances and the event travel as class data, with the event at index 0 in both
 * builders. Between listeners, the previous result is checked for cancellation, stored into the
 * @ReturnValue parameter, or dropped.
 */
package invoke.kitty.nullevt.impl.proxy

import invoke.kitty.nullevt.Event
import invoke.kitty.nullevt.api.ReturnValue
import invoke.kitty.nullevt.impl.dump
import invoke.kitty.nullevt.impl.proxy.util.AccessCountingMethodVisitor
import invoke.kitty.nullevt.impl.proxy.util.IdentityListWrapper
import invoke.kitty.nullevt.impl.proxy.util.PROXY_EVENT_CLASS_NAME
import invoke.kitty.nullevt.impl.proxy.util.collectInstances
import invoke.kitty.nullevt.impl.proxy.util.convertIfNeeded
import invoke.kitty.nullevt.impl.proxy.util.describeMethodType
import invoke.kitty.nullevt.impl.proxy.util.genericMethodDesc
import invoke.kitty.nullevt.impl.proxy.util.internalName
import invoke.kitty.nullevt.impl.proxy.util.loadOpcode
import invoke.kitty.nullevt.impl.proxy.util.mapType
import invoke.kitty.nullevt.impl.proxy.util.returnOpcode
import invoke.kitty.nullevt.impl.proxy.util.stackElement
import invoke.kitty.nullevt.impl.proxy.util.stackSize
import invoke.kitty.nullevt.impl.proxy.util.storeOpcode
import invoke.kitty.nullevt.impl.proxy.util.visitForStackSize

import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs.CD_Object
import java.lang.constant.ConstantDescs.CD_void
import java.lang.constant.MethodTypeDesc
import java.lang.invoke.MethodHandles.Lookup
import java.lang.invoke.MethodHandles.Lookup.ClassOption
import java.lang.invoke.MethodType
import java.lang.reflect.Modifier
import java.nio.file.Files
import java.nio.file.Paths
import java.util.function.ToIntFunction

import kotlin.Function
import kotlin.io.path.createParentDirectories
import kotlin.reflect.KClass
import kotlin.reflect.KType

import org.objectweb.asm.ClassTooLargeException
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.ConstantDynamic
import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.Type

/**
 * Holds what is fixed for one event type: the implemented type, the bridge signature, the static
 * part signature, and returnValueIndex. returnValueIndex is the parameter that carries the running
 * result, or -1 when there is none.
 */
internal class ProxyClassDispatcherFactory<T>(
    internal val event: ProxyClassEventImpl<*, T>,
    internal val lookup: Lookup,
    private val tClass: Class<*>,

    // interface method implemented by the dispatcher, it forwards to the static dispatch parts
    internal val bridgeName: String,
    internal val bridge: MethodTypeDesc,

    // signature of the static methods that invoke the listeners
    internal val method: MethodTypeDesc,
    private val returnValueIndex: Int,
) {

    internal val tDesc = ClassDesc.ofDescriptor(tClass.descriptorString())

    /**
     * Hidden classes must be defined in the lookup class's package. The JVM gives each hidden
     * class a unique name, so every generated class can reuse this one, and references to it
     * inside the class resolve to that class itself.
     */
    private val thisClass: ClassDesc = ClassDesc.of(lookup.lookupClass().packageName, "EventDispatcher\$\$${lookup.lookupClass().simpleName}")

    /**
     * When this is null, no result is checked and every listener runs. Otherwise handleReturnValue
     * emits a check that can jump straight to the part's return.
     */
    private val cancellation = event.getCancellation()

    // the return variable for the functions
    private val hasReturnVariable = returnValueIndex != -1
    /**
     * Static parts number their parameter slots from 0. bridgeLocalsMap starts at 1 because the
     * bridge is an instance method.
     */
    private val localsMap = mapLocals(method, false)
    private val bridgeLocalsMap = mapLocals(bridge, true)

    /**
     * Lists of up to 10,000 listeners first try a single class. Larger lists start with size /
     * 5,000 parts, so 25,000 listeners give 5 parts of 5,000. Each time ASM reports a class too
     * large, the part count doubles and every part is rebuilt. Each part becomes a listener
     * invoked virtually through the bridge, and a final dispatcher calls the parts in order.
     */
    fun createDispatcher(listeners: List<DynamicEventListener>): T {
        var parts: ArrayList<DynamicEventListener>? = null
        var splitDepth = if (listeners.size > 10_000) (listeners.size / 5_000) else 1

        // large listener lists are split into several dispatchers, which are then chained by one top-level dispatcher
        while (true) {
            try {
                if (splitDepth == 1) {
                    val dispatcher = this.createDispatcherClass(listeners)
                    return createDispatcherInstance(dispatcher)
                } else {
                    val splitSize = listeners.size / splitDepth
                    // This is reset on every attempt, so parts built before an exception are
                    // discarded.
                    parts = ArrayList(10)

                    for (n in 1..splitDepth) {
                        // the last part also takes the listeners left over by the division
                        val end = if (n == splitDepth) listeners.size else n * splitSize
                        // Example: 25,003 listeners with splitDepth 5 give splitSize 5,000, and
                        // the parts cover 0–5,000, …, 20,000–25,003.
                        val partClass = this.createDispatcherClass(listeners.subList(n * splitSize - splitSize, end))
                        val part = createDispatcherInstance<Any>(partClass)
                        // The part is presented as a listener of the implemented type whose method
                        // is the bridge, so the top-level dispatcher calls it like any other
                        // listener.
                        parts += DynamicEventListener(
                            tClass.describeConstable().get(),
                            bridgeName, bridge,
                            Invoker.Virtual(part),
                            true, Event.DEFAULT_PRIORITY, Any()
                        )
                    }
                }
                break
            } catch (e: ClassTooLargeException) {
                splitDepth *= 2
            }
        }

        // This is only reached on the split path, where parts holds one listener per part.
        val dispatcher = this.createDispatcherClass(parts)
        return createDispatcherInstance<T>(dispatcher)
    }

    /**
     * Writes one class file with ASM and defines it as a hidden nestmate of the lookup class,
     * initialised at once, with the builder's list as class data. COMPUTE_MAXS sizes only the
     * stack and locals, so createDispatcherPart emits its own stack map frames, which version 16
     * classes require.
     */
    private fun createDispatcherClass(listeners: List<DynamicEventListener>): Lookup {
        val cw = ClassWriter(ClassWriter.COMPUTE_MAXS)

        val name = thisClass.internalName
        cw.visit(
            V16, ACC_FINAL or ACC_SUPER or ACC_SYNTHETIC, name, null,
            "java/lang/Object", arrayOf(tClass.internalName)
        )

        // This public no-argument constructor is the one createDispatcherInstance finds through
        // VOID_RETURN.
        val init = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null)

        init.visitCode()
        init.visitVarInsn(ALOAD, 0)
        init.visitMethodInsn(INVOKESPECIAL, CD_Object.internalName, "<init>", "()V", false)
        init.visitInsn(RETURN)
        init.visitMaxs(0, 0)
        init.visitEnd()

        val condyList = if (listeners.isEmpty()) this.buildEmptyDispatcherClass(cw)
        else this.buildDispatcherClass(cw, listeners)

        cw.visitEnd()

        val bytes = cw.toByteArray()
        // When dump is set, the class is also written under debug/, named after the event and the
        // byte array's identity hash.
        if (dump) {
            val path = Paths.get("debug/EventDispatcher-$event-${bytes.hashCode()}.class")
            if (Files.notExists(path.parent)) path.createParentDirectories()
            Files.write(path, bytes)
        }

        return lookup.defineHiddenClassWithClassData(bytes, condyList, true, ClassOption.NESTMATE)
    }

    /**
     * Emits static parts until createDispatcherPart reports that the rest fit, then the bridge.
     * Each part starts where the previous stopped, relative to the current sublist. If $0 stops
     * after 38 of 100 listeners, $1 gets listeners 38–99; if $1 then stops after 40, $2 gets
     * 78–99.
     */
    private fun buildDispatcherClass(cw: ClassWriter, listeners: List<DynamicEventListener>): List<Any> {
        val _condyList = buildList<Any> {
            // The event must come first because EVENT_CONDY loads class data entry 0. The listener
            // instances follow, and lookupMethod finds their indexes.
            add(event)
            event.cancellationStrategy?.let { add(it) }
            addAll(listeners.collectInstances())
        }

        val condyList = IdentityListWrapper(_condyList)

        var subList: List<DynamicEventListener> = listeners
        var n = 0
        while (true) {
            val mw = cw.visitMethod(ACC_STATIC, "\$$n", this.method.descriptorString(), null, null)
            val s = this.createDispatcherPart(mw, subList, condyList::indexOf, n)
            if (s == -1) break
            subList = subList.subList(s, subList.size)
            n++
        }

        val mw = cw.visitMethod(ACC_PUBLIC or ACC_FINAL, bridgeName, this.bridge.descriptorString(), null, null)

        mw.visitCode()

        // Each bridge argument is loaded from its slot and converted to the part's parameter type,
        // since the bridge's types may differ, as with the generic descriptor used for function
        // types.
        for (i in this.bridge.parameterArray().indices) {
            val rt = this.bridge.parameterType(i)

            mw.visitVarInsn(rt.loadOpcode, this.bridgeLocalsMap[i])
            mw.convertIfNeeded(rt, this.method.parameterType(i))
        }
        mw.visitMethodInsn(INVOKESTATIC, thisClass.internalName, "$0", this.method.descriptorString(), false)
        mw.convertIfNeeded(this.method.returnType(), this.bridge.returnType())
        mw.visitInsn(this.bridge.returnType().returnOpcode)

        mw.visitMaxs(0, 0)
        mw.visitEnd()

        return condyList
    }

    /**
     * With no listeners, nothing is called. Void events return nothing, events with a return-value
     * parameter return that argument unchanged, and other events return the event's initialValue.
     */
    private fun buildEmptyDispatcherClass(cw: ClassWriter): List<Any> {
        val mw = cw.visitMethod(ACC_PUBLIC or ACC_FINAL, this.bridgeName, this.bridge.descriptorString(), null, null)
        mw.visitCode()
        var isValueBoxed = true
        if (this.method.returnType() != CD_void) {
            if (this.returnValueIndex != -1) {
                mw.visitVarInsn(this.bridge.parameterType(returnValueIndex).loadOpcode, this.bridgeLocalsMap[returnValueIndex])
                // The bridge's parameter may be erased to Object, so it is first brought to the
                // method's return type.
                mw.convertIfNeeded(this.bridge.parameterType(returnValueIndex), this.method.returnType())
            } else {
                // The initial value is read as an Object from the event in class data.
                // isValueBoxed is cleared so that the final conversion starts from Object.
                mw.visitLdcInsn(EVENT_CONDY)
                mw.visitFieldInsn(GETFIELD, PROXY_EVENT_CLASS_NAME, "initialValue", "Ljava/lang/Object;")
                isValueBoxed = false
            }
        }
        mw.convertIfNeeded(if (isValueBoxed) this.method.returnType() else CD_Object, this.bridge.returnType())
        mw.visitInsn(this.bridge.returnType().returnOpcode)

        mw.visitMaxs(0, 0)
        mw.visitEnd()

        // Only the event is needed as class data, at index 0 for EVENT_CONDY.
        return listOf(event)
    }

    /**
     * Emits one static part that calls listeners in order until its code reaches 1600 bytes or 500
     * accesses. It returns the index of the first listener left for the next part, or -1 if all
     * were emitted. The last emitted listener's converted result stays on the stack and becomes
     * the part's return value.
     */
    private fun createDispatcherPart(
        _mw: MethodVisitor,
        listeners: List<DynamicEventListener>,
        lookupMethod: ToIntFunction<Any>,
        n: Int,
    ): Int {
        var limit = -1
        val rt = this.method.returnType()
        // Slot of the @ReturnValue parameter. Each result is stored here before the next listener
        // runs, so later listeners receive the latest value.
        val retVal = if (this.hasReturnVariable) this.localsMap[returnValueIndex] else -1

        _mw.visitCode()
        val mw = AccessCountingMethodVisitor(_mw)

        val hasCancellation = this.cancellation != null
        // Cancellation checks jump here with the current result on the stack, which skips the
        // remaining listeners.
        val returnLabel = if (hasCancellation) Label() else null

        for ((i, listener) in listeners.withIndex()) {
            if (i != 0)  // the first listener has no previous result to handle
                mw.handleReturnValue(hasCancellation, rt, retVal, returnLabel)

            // setup and invoke come from the listener's invoker. lookupMethod gives an object's
            // class data index so that the emitted code can load it.
            with(listener.invoker) { mw.setup(method, listener, lookupMethod) }
            for (j in this.method.parameterArray().indices) {
                val prt = this.method.parameterType(j)

                mw.visitVarInsn(prt.loadOpcode, localsMap[j])
                // parameterShift offsets the dispatcher parameter index into the listener's. A
                // shift of -1 maps parameter 0 to index -1, which is the owner type.
                mw.convertIfNeeded(prt, listener.effectiveParameterType(j + listener.invoker.parameterShift))
            }
            with(listener.invoker) { mw.invoke(method, listener) }

            mw.convertIfNeeded(listener.effectiveReturnType, this.method.returnType())

            // Once this part has reached 1600 bytes of code or 500 accesses, the remaining
            // listeners move into the next static part. The check runs after each listener, so
            // every part holds at least one.
            if (mw.getCodeSize() < 1600 && mw.getAccessCount() < 500) continue

            // The part is cut short here. The current result is handled as it would be between two
            // listeners, then every parameter, including any updated return-value slot, is passed
            // to $n+1, whose result becomes this part's. If listener 37 of 100 crosses the limit,
            // limit becomes 38.
            if (i != listeners.lastIndex) {
                limit = i + 1
                mw.handleReturnValue(hasCancellation, rt, retVal, returnLabel)

                for (j in this.method.parameterArray().indices) {
                    val prt = this.method.parameterType(j)

                    mw.visitVarInsn(prt.loadOpcode, localsMap[j])
                }
                mw.visitMethodInsn(INVOKESTATIC, thisClass.internalName, "\$${n + 1}", this.method.descriptorString(), false)
            }
            // This is also reached when the last listener crosses the limits, in which case no
            // next part is needed and -1 is returned.
            break
        }

        // The cancellation jump and the fall-through both arrive with unchanged locals and, for
        // non-void events, one result on the stack, which is exactly the frame declared here.
        if (returnLabel != null) {
            mw.visitLabel(returnLabel)
            if (rt == CD_void) {
                mw.visitFrame(F_SAME, 0, null, 0, null)
            } else {
                mw.visitFrame(F_SAME1, 0, null, 1, arrayOf(rt.stackElement))
            }
        }
        mw.visitInsn(rt.returnOpcode)

        _mw.visitMaxs(0, 0)
        _mw.visitEnd()

        return limit
    }

    /**
     * Consumes the previous listener's result. With cancellation, a copy is tested and the jump
     * leaves the original on the stack to be returned. With a return-value slot, the result is
     * converted to that parameter's type and stored; otherwise it is popped.
     */
    private fun AccessCountingMethodVisitor.handleReturnValue(returnsImmediately: Boolean, rt: ClassDesc, index: Int, label: Label?) {
        if (returnsImmediately) {
            this.visitForStackSize(DUP, rt.stackSize)
            cancellation!!.visit(this, this@ProxyClassDispatcherFactory.method, localsMap)
            this.visitJumpInsn(cancellation.jumpOpcode, label)
        }
        if (index != -1) {
            val brt = this@ProxyClassDispatcherFactory.method.parameterType(returnValueIndex)
            this.convertIfNeeded(rt, brt)
            this.visitVarInsn(brt.storeOpcode, index)
        } else {
            this.visitForStackSize(POP, rt.stackSize)
        }
    }

    // Maps each parameter index to its local variable slot; slot 0 holds "this" for virtual methods.
    internal fun mapLocals(desc: MethodTypeDesc, isVirtual: Boolean): IntArray {
        // Example: parameters (long, int, Object) map to slots 0, 2, 3 for a static method and 1,
        // 3, 4 for a virtual one, because long and double take two slots.
        var slot = if (isVirtual) 1 else 0
        val size = desc.parameterCount()
        val map = IntArray(size)

        for (i in 0 until size) {
            map[i] = slot
            slot += desc.parameterType(i).stackSize
        }

        return map
    }

    private inline fun MethodVisitor.visitCodeAndCount(block: (AccessCountingMethodVisitor) -> Unit) {
        visitCode()
        block.invoke(AccessCountingMethodVisitor(this))
        visitMaxs(0, 0)
        visitEnd()
    }

    private inline fun MethodVisitor.visitCode(block: (MethodVisitor) -> Unit) {
        visitCode()
        block.invoke(this)
        visitMaxs(0, 0)
        visitEnd()
    }

    /**
     * A constructor invoker leaves the new owner instance on the stack, so that instance counts as
     * the listener's result.
     */
    internal val DynamicEventListener.effectiveReturnType: ClassDesc
        get() = if (this.invoker === Invoker.Constructor) owner else this.type.returnType()

    // An index of -1 refers to the owner type.
    internal fun DynamicEventListener.effectiveParameterType(index: Int): ClassDesc = if (index == -1) owner else type.parameterType(index)

    companion object {

        // Descriptor ()V of the generated no-argument constructor.
        private val VOID_RETURN = MethodType.methodType(Void::class.javaPrimitiveType)

        // Loads class data entry 0, typed as ProxyClassEventImpl; both builders put the event
        // there.
        private val EVENT_CONDY: ConstantDynamic =
            ConstantDynamic("_", Type.getDescriptor(ProxyClassEventImpl::class.java), Handles.CLASS_DATA, 0)

        // Creates one instance of a defined dispatcher class through its public constructor.
        @Suppress("UNCHECKED_CAST")
        private fun <R> createDispatcherInstance(lookup: Lookup): R =
            lookup.findConstructor(lookup.lookupClass(), VOID_RETURN).invoke() as R


        // For (Int, @ReturnValue String) -> String, the last type argument is the return type and
        // the rest are parameters. The bridge is the generic invoke descriptor for that arity, the
        // parts use the mapped types, and returnValueIndex becomes 1. Without the annotation it is
        // -1.
        fun <T : Function<R>, R> forFunctionType(lookup: Lookup, event: ProxyClassEventImpl<*, T>, type: KType): ProxyClassDispatcherFactory<T> {
            val tClass = (type.classifier as KClass<*>).java.asSubclass(Function::class.java)

            val parameters = type.arguments.dropLast(1)
            val returnType = type.arguments.last()

            val bridge = genericMethodDesc(parameters.size)
            val returnDesc = returnType.type.mapType(true)
            val parTypes = parameters.map { it.type.mapType(false) }.toTypedArray()
            val method = MethodTypeDesc.of(returnDesc, *parTypes)
            val returnValueIndex = parameters.indexOfFirst { it.type?.annotations?.any { annotation -> annotation is ReturnValue } == true }

            return ProxyClassDispatcherFactory(event, lookup, tClass, "invoke", bridge, method, returnValueIndex)
        }

        fun <T> forFunctionalInterface(lookup: Lookup, event: ProxyClassEventImpl<*, T>, itfClass: Class<T>): ProxyClassDispatcherFactory<T> {
            // single throws unless there is exactly one public non-static, non-default method.
            val method = itfClass.methods.single {
                !Modifier.isStatic(it.modifiers) && !it.isDefault
            }
            val bridge = method.describeMethodType()
            val returnValueIndex = method.parameterAnnotations.indexOfFirst { it.any { annotation -> annotation.annotationClass.java == ReturnValue::class.java } }

            // The interface method's own descriptor serves as both the bridge and the part
            // signature, so no conversion is needed between them.
            return ProxyClassDispatcherFactory(event, lookup, itfClass, method.name, bridge, bridge, returnValueIndex)
        }

    }
}
