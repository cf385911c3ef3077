/*
 * Bound one-argument function reference over bean: invoke casts it to MembresApi.Json and passes
 * the JsonObject to security, returning its MembresApi.Security.
 */
package systems.belvivio.app.membres

private class SecurityFunction(bean: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, bean, MembresApi.Json::class.java, "security", "security(Lcom/google/gson/JsonObject;)Lsystems/belvivio/app/membres/MembresApi\$Security;", 0), kotlin.jvm.functions.Function1<com.google.gson.JsonObject, MembresApi.Security> {
    override fun invoke(p: com.google.gson.JsonObject): MembresApi.Security = (receiver as MembresApi.Json).security(p)
}
