/*
 * Exposes the Assistants receiver's pending method as a (JsonObject) -> Assistants.Pending
 * function value.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject

class PendingLoginRef(private val receiver: Assistants) : (JsonObject) -> Assistants.Pending {
    override fun invoke(json: JsonObject): Assistants.Pending = receiver.pending(json)
}
