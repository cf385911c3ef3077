/*
 * Wraps the Json receiver's cles method as a (JsonObject) -> List<Cle> function, handing back the
 * list that method produces.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Cle
import systems.belvivio.app.membres.MembresApi.Json

class KeysRef(private val receiver: Json) : (JsonObject) -> List<Cle> {
    override fun invoke(json: JsonObject): List<Cle> = receiver.cles(json)
}
