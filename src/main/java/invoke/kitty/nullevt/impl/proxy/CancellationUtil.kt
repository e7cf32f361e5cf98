/*
 * Maps an event's CancellationStrategy to the Cancellation that emits its bytecode check. The
 * fixed ForTrue, ForFalse and NotNull objects get direct jumps. Contextual is matched to its
 * Kotlin function interface, which fixes the arity of the generated invoke call. Other strategies
 * are matched against the primitive-specialized interfaces, so isCancelled takes an unboxed value
 * where the interface allows. Generated code reaches strategy instances through the dynamic
 * constant built by getCancelCondy.
 */
@file:JvmName("CancellationKt")

package invoke.kitty.nullevt.impl.proxy

import invoke.kitty.nullevt.api.CancellationStrategy
import invoke.kitty.nullevt.impl.proxy.util.findSuperInterface
import java.lang.constant.ClassDesc
import java.lang.constant.ConstantDescs
import java.lang.constant.MethodTypeDesc
import java.lang.invoke.MethodType
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function10
import kotlin.jvm.functions.Function11
import kotlin.jvm.functions.Function12
import kotlin.jvm.functions.Function13
import kotlin.jvm.functions.Function14
import kotlin.jvm.functions.Function15
import kotlin.jvm.functions.Function16
import kotlin.jvm.functions.Function17
import kotlin.jvm.functions.Function18
import kotlin.jvm.functions.Function19
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function20
import kotlin.jvm.functions.Function21
import kotlin.jvm.functions.Function22
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4
import kotlin.jvm.functions.Function5
import kotlin.jvm.functions.Function6
import kotlin.jvm.functions.Function7
import kotlin.jvm.functions.Function8
import kotlin.jvm.functions.Function9
import kotlin.jvm.functions.FunctionN
import org.objectweb.asm.ConstantDynamic

/**
 * Checked in order, and the first interface the strategy implements wins, with ForObject last.
 * Each desc is the isCancelled parameter type, with ForObject's R erased to Object.
 */
private val STRATEGY_MAP = listOf(
    CancellationStrategy.ForBoolean::class.java to ConstantDescs.CD_boolean,
    CancellationStrategy.ForInt::class.java to ConstantDescs.CD_int,
    CancellationStrategy.ForLong::class.java to ConstantDescs.CD_long,
    CancellationStrategy.ForChar::class.java to ConstantDescs.CD_char,
    CancellationStrategy.ForFloat::class.java to ConstantDescs.CD_float,
    CancellationStrategy.ForDouble::class.java to ConstantDescs.CD_double,
    CancellationStrategy.ForObject::class.java to ConstantDescs.CD_Object,
)

/**
 * setOf keeps insertion order, so a class's index equals its arity: Function0 is 0, Function22 is
 * 22 and FunctionN is 23.
 */
private val FUNCTION_CLASSES = setOf(
    Function0::class.java,
    Function1::class.java,
    Function2::class.java,
    Function3::class.java,
    Function4::class.java,
    Function5::class.java,
    Function6::class.java,
    Function7::class.java,
    Function8::class.java,
    Function9::class.java,
    Function10::class.java,
    Function11::class.java,
    Function12::class.java,
    Function13::class.java,
    Function14::class.java,
    Function15::class.java,
    Function16::class.java,
    Function17::class.java,
    Function18::class.java,
    Function19::class.java,
    Function20::class.java,
    Function21::class.java,
    Function22::class.java,
    FunctionN::class.java,
)

/**
 * Descriptor of Contextual, used for the condy's type and for the GETFIELD of function.
 */
internal val CONTEXTUAL_DESC = CancellationStrategy.Contextual::class.java.describeConstable().get();

internal val CONTEXTUAL_CONDY = CONTEXTUAL_DESC.getCancelCondy()

/**
 * Dynamic constant typed as this class and resolved through the Handles.CLASS_DATA bootstrap with
 * argument 1.
 */
internal fun ClassDesc.getCancelCondy(): ConstantDynamic {
    return ConstantDynamic("_", descriptorString(), Handles.CLASS_DATA, 1)
}

fun ProxyClassEventImpl<*, *>.getCancellation(): Cancellation? {
    // With no strategy, no cancellation check is generated.
    val strat = cancellationStrategy ?: return null;

    if (strat == CancellationStrategy.ForTrue) {
        return Cancellation.True
    } else if (strat == CancellationStrategy.ForFalse) {
        return Cancellation.False
    } else if (strat == CancellationStrategy.NotNull) {
        return Cancellation.NotNull
    } else if (strat is CancellationStrategy.Contextual<*>) {
        val fn = strat.function
        // checkNotNull throws IllegalStateException if no known function interface is found for
        // the function's class.
        val fnClass = checkNotNull(fn::class.java.findSuperInterface { it in FUNCTION_CLASSES }) { "Failed to find function interface" }
        val arity = FUNCTION_CLASSES.indexOf(fnClass)
        // the last entry is FunctionN
        if (arity == FUNCTION_CLASSES.size - 1)
            error("More than 22 parameters currently not supported for contextual cancellations stratgy")

        // genericMethodType(2) gives (Object,Object)Object, the erased invoke signature of
        // Function2.
        return Cancellation.Contextual(
            fnClass.describeConstable().get(),
            MethodType.genericMethodType(arity).describeConstable().get()
        )
    }

    for ((clazz, desc) in STRATEGY_MAP) {
        if (clazz.isInstance(strat)) {
            // A ForInt strategy, for example, yields ForInt with the descriptor (I)Z.
            return Cancellation.Regular(clazz.describeConstable().get(), MethodTypeDesc.of(ConstantDescs.CD_boolean, desc))
        }
    }

    // Strategies that match none of the listed interfaces get no check.
    return null;
}
