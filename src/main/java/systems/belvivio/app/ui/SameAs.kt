/*
 * Holds the last value passed to changed, starting from a private marker object so the first call
 * always reports a change. reset returns it to that unset state.
 */
package systems.belvivio.app.ui

/**
 * Remembers the last value a render was given, so it can skip one that has not changed. Values are
 * compared with [equals]; a private marker stands for "nothing seen yet", so even null counts as a change
 * the first time.
 */
class SameAs<T : Any?> {
    private var last: Any? = UNSET

    /** `true` when [value] is not the value the last asking was given, and records it if it had not been. */
    fun changed(value: T): Boolean =
        if (last != UNSET && last == value) false else true.also { last = value }

    fun reset() { last = UNSET }

    private object UNSET
}
