/*
 * Adapts the AssistantActivity receiver's batches method into a (JsonObject) ->
 * List<AssistantActivity.Batch> function, forwarding each object unchanged.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject

class ReadsRef(private val receiver: AssistantActivity) : (JsonObject) -> List<AssistantActivity.Batch> {
    override fun invoke(json: JsonObject): List<AssistantActivity.Batch> = receiver.batches(json)
}
