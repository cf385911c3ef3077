/*
 * Forwards each JsonObject to the Json receiver's security method, so it can be handed around as a
 * (JsonObject) -> Security function.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Json
import systems.belvivio.app.membres.MembresApi.Security

class ConfirmTotpRef(private val receiver: Json) : (JsonObject) -> Security {
    override fun invoke(json: JsonObject): Security = receiver.security(json)
}
