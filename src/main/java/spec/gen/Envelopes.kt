package spec.gen

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import systems.belvivio.app.membres.SpecPayload

/** The request bodies of the access-key specs endpoint. */
object Envelopes {
    /** `PUT /me/access/{id}/specs`: the specs, the direction, the catch-up and ask flags. */
    fun specsRequestJson(specs: List<SpecPayload>, sens: String, rattrapage: Boolean, ask: Boolean): String =
        JsonObject().apply {
            add("specs", JsonArray().also { a ->
                specs.forEach { s ->
                    a.add(JsonObject().apply {
                        addProperty("theme", s.theme)
                        addProperty("version", s.version)
                        if (s.consigne != null) addProperty("consigne", s.consigne)
                    })
                }
            })
            addProperty("sens", sens)
            addProperty("rattrapage", rattrapage)
            addProperty("ask", ask)
        }.toString()
}
