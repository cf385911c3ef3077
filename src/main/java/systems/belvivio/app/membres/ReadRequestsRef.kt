/*
 * Wraps the ReadRequests receiver's requests method as a function from JsonObject to a list of
 * Request.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject

class ReadRequestsRef(private val receiver: ReadRequests) : (JsonObject) -> List<ReadRequests.Request> {
    override fun invoke(json: JsonObject): List<ReadRequests.Request> = receiver.requests(json)
}
