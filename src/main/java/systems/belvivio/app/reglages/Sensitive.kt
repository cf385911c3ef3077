/*
 * Bundles a sealed label, missing names and flags; it counts as opened once a payload is set.
 */
package systems.belvivio.app.reglages

import com.google.gson.JsonObject

data class Sensitive(
    val sealedLabel: JsonObject?,
    val missing: List<String>,
    val classified: Boolean,
    val payload: JsonObject? = null,
    val rekey: Boolean = false,
) {
    val opened: Boolean get() = payload != null
    val recognitionKnown: Boolean get() = payload?.get("recognition")?.isJsonObject == true
}
