/*
 * Adapts the Json receiver's apercu method to the (JsonObject) -> Apercu function type, adding no
 * logic of its own.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Apercu
import systems.belvivio.app.membres.MembresApi.Json

class ApercuRef(private val receiver: Json) : (JsonObject) -> Apercu {
    override fun invoke(json: JsonObject): Apercu = receiver.apercu(json)
}
