/*
 * Delegates each JsonObject to the Json receiver's sharing method, exposing it as a (JsonObject)
 * -> Sharing function value.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Json
import systems.belvivio.app.membres.MembresApi.Sharing

class GrantRef(private val receiver: Json) : (JsonObject) -> Sharing {
    override fun invoke(json: JsonObject): Sharing = receiver.sharing(json)
}
