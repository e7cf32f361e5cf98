package invoke.kitty.nullevt.impl

/**
 * Marker for inline functions that are safe to use with indy-based lambdas.
 */
@Retention(AnnotationRetention.RUNTIME)
internal annotation class KtIndySafeInline
