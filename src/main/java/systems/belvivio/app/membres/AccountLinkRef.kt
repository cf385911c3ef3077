/*
 * Turns the Json receiver's accountLink method into a (JsonObject) -> AccountLink function; each
 * call forwards its argument and returns the receiver's result.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.AccountLink
import systems.belvivio.app.membres.MembresApi.Json

class AccountLinkRef(private val receiver: Json) : (JsonObject) -> AccountLink {
    override fun invoke(json: JsonObject): AccountLink = receiver.accountLink(json)
}
