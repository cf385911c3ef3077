/*
 * Exposes the Json receiver's security method as a (JsonObject) -> Security function, returning
 * that method's value without change.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Json
import systems.belvivio.app.membres.MembresApi.Security

class RemovePasskeyRef(private val receiver: Json) : (JsonObject) -> Security {
    override fun invoke(json: JsonObject): Security = receiver.security(json)
}
