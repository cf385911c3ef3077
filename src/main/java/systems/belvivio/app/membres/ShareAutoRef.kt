/*
 * Forwards each JsonObject to the Json receiver's sharing method, the same one GrantRef calls, and
 * returns the Sharing result.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Json
import systems.belvivio.app.membres.MembresApi.Sharing

class ShareAutoRef(private val receiver: Json) : (JsonObject) -> Sharing {
    override fun invoke(json: JsonObject): Sharing = receiver.sharing(json)
}
