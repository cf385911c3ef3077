/*
 * Calls the Json receiver's invited method, the same one InviteRef uses, behind a (JsonObject) ->
 * Invited function.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Invited
import systems.belvivio.app.membres.MembresApi.Json

class ReinviteRef(private val receiver: Json) : (JsonObject) -> Invited {
    override fun invoke(json: JsonObject): Invited = receiver.invited(json)
}
