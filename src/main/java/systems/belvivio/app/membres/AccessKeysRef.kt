/*
 * Exposes the Json receiver's accessKeys method as a plain (JsonObject) -> AccessKeys function,
 * passing each object straight through unchanged.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.AccessKeys
import systems.belvivio.app.membres.MembresApi.Json

class AccessKeysRef(private val receiver: Json) : (JsonObject) -> AccessKeys {
    override fun invoke(json: JsonObject): AccessKeys = receiver.accessKeys(json)
}
