/*
 * Delegates to the Json receiver's security method, giving the same (JsonObject) -> Security
 * behaviour as the other Security wrappers.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Json
import systems.belvivio.app.membres.MembresApi.Security

class RemoveTotpRef(private val receiver: Json) : (JsonObject) -> Security {
    override fun invoke(json: JsonObject): Security = receiver.security(json)
}
