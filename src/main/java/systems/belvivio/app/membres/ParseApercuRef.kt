/*
 * Calls the same apercu method of the Json receiver as ApercuRef does, exposed as a (JsonObject)
 * -> Apercu function.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Apercu
import systems.belvivio.app.membres.MembresApi.Json

class ParseApercuRef(private val receiver: Json) : (JsonObject) -> Apercu {
    override fun invoke(json: JsonObject): Apercu = receiver.apercu(json)
}
