/*
 * A shared no-op function object that fits any parameter of type () -> Unit.
 */
package systems.belvivio.app.recorder

/** Callback that does nothing. */
object Guarded : () -> Unit {
    override fun invoke() {}
}
