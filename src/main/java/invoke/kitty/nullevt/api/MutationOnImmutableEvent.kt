package invoke.kitty.nullevt.api

/**
 * Marker annotation for mutating operations on an immutable [invoke.kitty.nullevt.Event].
 */
@RequiresOptIn(message = "Mutating operation on immutable event", level = RequiresOptIn.Level.ERROR)
@Retention(AnnotationRetention.RUNTIME)
annotation class MutationOnImmutableEvent
