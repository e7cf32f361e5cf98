/*
 * Lists three retention levels, STRONG, SOFT and WEAK, for contextualized events.
 */
package invoke.kitty.nullevt

enum class ContextualizedEventRetention { STRONG, SOFT, WEAK }
