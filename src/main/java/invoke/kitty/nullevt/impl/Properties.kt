package invoke.kitty.nullevt.impl

/**
 * Whether the `nullevt.debug.dump` system property is set
 */
val dump = System.getProperty("nullevt.debug.dump") != null;

/**
 * Whether contextual cancellation results are compared by identity against
 * [java.lang.Boolean.TRUE] instead of being unboxed
 */
val acmpeqCancellation = System.getProperty("nullevt.proxy.acmpeqCancellation") != null
