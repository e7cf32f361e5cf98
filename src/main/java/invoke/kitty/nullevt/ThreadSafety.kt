/*
 * Names the two thread-safety modes: no locking, or synchronized access.
 */
package invoke.kitty.nullevt

enum class ThreadSafety {
	NONE, SYNCHRONIZED
}
