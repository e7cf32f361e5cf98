package invoke.kitty.nullevt.api

/**
 * Marks the parameter as being the return value, when returning to the
 * event caller.
 */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
annotation class ReturnValue
