/*
 * Reflection and descriptor helpers for the proxy event implementation. They cache field handles,
 * detect Kotlin object singletons, build MethodTypeDesc values, and map Kotlin function references
 * back to the JVM Executable behind them. The only state is the top-level vals, which are resolved
 * once when this file's class initializes; the `!!` there fails initialization if a property has
 * no backing field.
 */
package invoke.kitty.nullevt.impl.proxy.util

import invoke.kitty.nullevt.api.CancellationStrategy
import invoke.kitty.nullevt.impl.proxy.DynamicEventListener
import invoke.kitty.nullevt.impl.proxy.InvokerWithReceiver
import invoke.kitty.nullevt.impl.proxy.ProxyClassEventImpl

import java.lang.constant.MethodTypeDesc
import java.lang.invoke.MethodType
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import java.util.function.Predicate

import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KTypeProjection
import kotlin.reflect.jvm.javaConstructor
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaMethod
import kotlin.reflect.jvm.jvmErasure
import kotlin.reflect.jvm.kotlinFunction

internal val PROXY_EVENT_CLASS_NAME = ProxyClassEventImpl::class.java.internalName
internal val INITIAL_VALUE = ProxyClassEventImpl<*, *>::initialValue.javaField!!
internal val CONTEXTUAL_FUNCTION = CancellationStrategy.Contextual<*>::function.javaField!!

// Looks for a static `INSTANCE` field first, then for a static field named after the class in its declaring class.
internal val Class<*>.objectInstanceField
  get() =
    declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == this && Modifier.isStatic(it.modifiers) }
      ?: declaringClass.declaredFields.firstOrNull { field ->
        field.name == simpleName && field.type == this && Modifier.isStatic(field.modifiers)
      }

/**
 * True for a class with a static self-typed INSTANCE field, or for any companion class.
 */
internal val Class<*>.isKotlinObject
  get() = declaredFields.any { it.name == "INSTANCE" && it.type == this && Modifier.isStatic(it.modifiers) } ||
    this.kotlin.isCompanion

/**
 * Star projections have a null type, so they erase to Any.
 */
internal val KTypeProjection.jvmErasure: KClass<*> get() = type?.jvmErasure ?: Any::class

internal fun methodTypeDesc(returnType: Class<*>, parameterTypes: List<Class<*>>) =
  MethodTypeDesc.of(
    returnType.desc(),
    *parameterTypes.map { it.desc() }.toTypedArray(),
  )

/**
 * All parameters and the return are Object; for example, params = 2 gives
 * (Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;.
 */
internal fun genericMethodDesc(params: Int) =
  MethodTypeDesc.ofDescriptor(MethodType.genericMethodType(params).descriptorString())

internal inline fun <T, reified R> Array<out T>.mapToArray(
  mapper: (T) -> R,
): Array<R> = Array(this.size) { mapper(this[it]) }

/**
 * Listeners without a receiver are dropped, and receivers are deduplicated by identity, not
 * equals. The returned set is the key view of the IdentityHashMap.
 */
internal fun Collection<DynamicEventListener>.collectInstances(): Set<Any> =
  mapNotNull { (it.invoker as? InvokerWithReceiver)?.receiver }.associateWithTo(IdentityHashMap()) {}.keys

/**
 * Checks direct interfaces first, then the superclass chain, then the interfaces of the direct
 * interfaces; the first match wins.
 */
internal fun Class<*>.findSuperInterface(predicate: Predicate<Class<*>>): Class<*>? =
  interfaces.firstOrNull(predicate::test)
    ?: superclass?.findSuperInterface(predicate)
    ?: interfaces.firstNotNullOfOrNull { it.findSuperInterface(predicate) }

/**
 * Any exception from kotlinFunction becomes null.
 */
internal val Executable.kotlinFunctionSafe
  get() =
    when (this) {
      is Method -> runCatching { kotlinFunction }.getOrNull()
      is Constructor<*> -> runCatching { kotlinFunction }.getOrNull()
      else -> null
    }

/**
 * Pairs the executable with its receiver: NO_RECEIVER for non-reference functions, otherwise the
 * reference's boundReceiver.
 */
internal fun KFunction<*>.findJavaMethod(): Pair<Executable, Any>? {
  if (this !is CallableReference) {
    return (this.javaMethod ?: this.javaConstructor ?: return null) to CallableReference.NO_RECEIVER
  }

  val owner = owner as ClassBasedDeclarationContainer
  val ownerClass = owner.jClass
  // The signature is the JVM name followed by the method descriptor.
  val jvmName = signature.substringBefore('(')
  // For example, signature "foo(I)V" gives jvmName "foo" and descriptor "(I)V".
  val jvmDescriptor = signature.substring(jvmName.length)
  // Constructors match on descriptor only, while methods must also match the JVM name. If nothing
  // matches, the result is null.
  return when (name) {
    "<init>" -> ownerClass.declaredConstructors.find { it.describeMethodType().descriptorString() == jvmDescriptor }
    else -> ownerClass.declaredMethods.find { it.name == jvmName && it.describeMethodType().descriptorString() == jvmDescriptor }
  }?.to(boundReceiver)
}
