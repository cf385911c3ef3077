/*
 * Turns the Json receiver's members method into a (JsonObject) -> Members function that the caller
 * can store or pass on.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Json
import systems.belvivio.app.membres.MembresApi.Members

class MembersRef(private val receiver: Json) : (JsonObject) -> Members {
    override fun invoke(json: JsonObject): Members = receiver.members(json)
}
