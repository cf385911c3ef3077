/*
 * Wraps the Json receiver's edited method as a (JsonObject) -> Edited function; the receiver is
 * fixed at construction and reused for every call.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Edited
import systems.belvivio.app.membres.MembresApi.Json

class EditRef(private val receiver: Json) : (JsonObject) -> Edited {
    override fun invoke(json: JsonObject): Edited = receiver.edited(json)
}
