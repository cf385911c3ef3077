/*
 * Turns the Json receiver's linksSent method into a (JsonObject) -> LinksSent function; every call
 * goes straight to the receiver.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Json
import systems.belvivio.app.membres.MembresApi.LinksSent

class SendLinksRef(private val receiver: Json) : (JsonObject) -> LinksSent {
    override fun invoke(json: JsonObject): LinksSent = receiver.linksSent(json)
}
