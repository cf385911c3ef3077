/*
 * Compares a pinned key with a served key and decides whether to pin the served key, accept it, or
 * flag it as changed.
 */
package systems.belvivio.app.audio

object KeyPinning {
    enum class Decision { NONE, PIN, OK, CHANGED }

    /**
     * A blank value counts as absent. For example, pinned "a" with served null gives OK, and
     * pinned null with served "b" gives PIN.
     */
    fun decide(pinned: String?, served: String?): Decision = when {
        !served.isNullOrBlank() -> when {
            !pinned.isNullOrBlank() -> if (pinned == served) Decision.OK else Decision.CHANGED
            else -> Decision.PIN
        }
        !pinned.isNullOrBlank() -> Decision.OK
        else -> Decision.NONE
    }
}
