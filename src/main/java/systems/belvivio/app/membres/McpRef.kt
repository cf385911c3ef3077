/*
 * Adapts the Json receiver's mcp method to a (JsonObject) -> Mcp function, returning that method's
 * result directly.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import systems.belvivio.app.membres.MembresApi.Json
import systems.belvivio.app.membres.MembresApi.Mcp

class McpRef(private val receiver: Json) : (JsonObject) -> Mcp {
    override fun invoke(json: JsonObject): Mcp = receiver.mcp(json)
}
