package invoke.kitty.nullevt

import invoke.kitty.nullevt.api.ImmutableEvent

/**
 * Context is covariant and Listener contravariant, matching where each type appears.
 */
interface ContextualizedEvent<out Context : Any, in Listener> : ImmutableEvent<Listener> {
    val context: Context
}
