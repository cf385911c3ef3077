/*
 * Wraps the Json receiver's sharing method as a (JsonObject) -> Sharing function, adding no
 * behaviour of its own.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Json
import systems.belvivio.app.membres.MembresApi.Sharing

class ShareAutoMembersRef(private val receiver: Json) : (JsonObject) -> Sharing {
    override fun invoke(json: JsonObject): Sharing = receiver.sharing(json)
}
