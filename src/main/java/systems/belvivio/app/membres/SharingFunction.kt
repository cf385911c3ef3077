/*
 * Bound one-argument function reference over bean: invoke casts it to MembresApi.Json and passes
 * the JsonObject to sharing, returning its MembresApi.Sharing.
 */
package systems.belvivio.app.membres

private class SharingFunction(private val receiver: Any) : kotlin.jvm.functions.Function1<com.google.gson.JsonObject, MembresApi.Sharing> {
    override fun invoke(p: com.google.gson.JsonObject): MembresApi.Sharing = (receiver as MembresApi.Json).sharing(p)
}
