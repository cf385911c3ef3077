/*
 * Makes the Json receiver's events method usable as a (JsonObject) -> Events function, returning
 * exactly what that method returns.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Events
import systems.belvivio.app.membres.MembresApi.Json

class EventsRef(private val receiver: Json) : (JsonObject) -> Events {
    override fun invoke(json: JsonObject): Events = receiver.events(json)
}
