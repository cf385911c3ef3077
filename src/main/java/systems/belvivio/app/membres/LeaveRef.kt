/*
 * Exposes the Json receiver's left method as a (JsonObject) -> Left function, forwarding every
 * argument unchanged.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Json
import systems.belvivio.app.membres.MembresApi.Left

class LeaveRef(private val receiver: Json) : (JsonObject) -> Left {
    override fun invoke(json: JsonObject): Left = receiver.left(json)
}
