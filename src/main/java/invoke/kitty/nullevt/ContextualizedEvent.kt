package invoke.kitty.nullevt

import invoke.kitty.nullevt.api.ImmutableEvent

/**
 * Context is covariant; Listener is invariant, as in [ImmutableEvent].
 */
interface ContextualizedEvent<out Context, Listener> : ImmutableEvent<Listener> {
    val context: Context
}
