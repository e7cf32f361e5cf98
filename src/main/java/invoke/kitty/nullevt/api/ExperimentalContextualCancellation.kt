/*
 * Opt-in marker, warning-level and kept at runtime, for contextual cancellation strategies.
 */
package invoke.kitty.nullevt.api

@RequiresOptIn(message = "Cancellation with parameters is experimental", level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.RUNTIME)
annotation class ExperimentalContextualCancellation
