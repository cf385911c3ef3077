/*
 * Bound one-argument function reference over bean: invoke casts it to MembresApi.Json and passes
 * the JsonObject to security, returning its MembresApi.Security.
 */
package systems.belvivio.app.membres

private class SecurityFunction(private val receiver: Any) : kotlin.jvm.functions.Function1<com.google.gson.JsonObject, MembresApi.Security> {
    override fun invoke(p: com.google.gson.JsonObject): MembresApi.Security = (receiver as MembresApi.Json).security(p)
}
