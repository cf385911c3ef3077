/*
 * Adapts the Json receiver's security method to the (JsonObject) -> Security function type,
 * forwarding its argument directly.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Json
import systems.belvivio.app.membres.MembresApi.Security

class SecurityRef(private val receiver: Json) : (JsonObject) -> Security {
    override fun invoke(json: JsonObject): Security = receiver.security(json)
}
