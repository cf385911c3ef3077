/*
 * Routes each JsonObject to the Json receiver's security method, so the result is the same
 * Security type that SecurityRef yields.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Json
import systems.belvivio.app.membres.MembresApi.Security

class RecoveryCodesRef(private val receiver: Json) : (JsonObject) -> Security {
    override fun invoke(json: JsonObject): Security = receiver.security(json)
}
