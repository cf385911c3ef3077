/*
 * Describes one toggleable chip: its id, label, current state and change callback.
 */
package systems.belvivio.app

class Spec(
    val id: String, val label: String,
    val on: Boolean, val toggle: (Boolean) -> Unit,
)
