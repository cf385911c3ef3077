/*
 * Forwards each JsonObject to the Assistants receiver's logins method and returns the resulting
 * list of Pending entries.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject

class PendingLoginsRef(private val receiver: Assistants) : (JsonObject) -> List<Assistants.Pending> {
    override fun invoke(json: JsonObject): List<Assistants.Pending> = receiver.logins(json)
}
