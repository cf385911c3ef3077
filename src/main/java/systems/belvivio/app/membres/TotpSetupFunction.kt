/*
 * Bound one-argument function reference over bean: invoke casts it to MembresApi.Json and passes
 * the JsonObject to totpSetup, returning its MembresApi.TotpSetup result.
 */
package systems.belvivio.app.membres

private class TotpSetupFunction(private val receiver: Any) : kotlin.jvm.functions.Function1<com.google.gson.JsonObject, MembresApi.TotpSetup> {
    override fun invoke(p: com.google.gson.JsonObject): MembresApi.TotpSetup = (receiver as MembresApi.Json).totpSetup(p)
}
