/*
 * Bound one-argument function reference over bean: invoke casts it to WriteRequests and hands the
 * JsonObject to batches, returning its list of WriteRequests.Batch; a bean of another type throws
 * ClassCastException.
 */
package systems.belvivio.app.membres

private class WriteRequestsBatchesFunction(private val receiver: Any) : kotlin.jvm.functions.Function1<com.google.gson.JsonObject, List<systems.belvivio.app.membres.WriteRequests.Batch>> {
    override fun invoke(p: com.google.gson.JsonObject): List<systems.belvivio.app.membres.WriteRequests.Batch> = (receiver as systems.belvivio.app.membres.WriteRequests).batches(p)
}
