/*
 * Presents the Json receiver's invited method as a (JsonObject) -> Invited function, with no
 * checks or changes of its own.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Invited
import systems.belvivio.app.membres.MembresApi.Json

class InviteRef(private val receiver: Json) : (JsonObject) -> Invited {
    override fun invoke(json: JsonObject): Invited = receiver.invited(json)
}
