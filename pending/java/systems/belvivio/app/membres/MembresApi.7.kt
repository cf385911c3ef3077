/*
 * Defines the member-related values exchanged with the server and, in `Json`, converts them to and
 * from Gson trees. `updateBody` builds a request body from grants, adding only the keys that carry
 * something. `apercu`, `mcp` and `mcpCreated` read response objects. Missing or wrongly typed
 * fields fall back to null, empty or default values, except the required token in `mcpCreated`.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonArray
import com.google.gson.JsonObject

class MembresApi {

    /** Un compte lié au membre. */
    data class LinkedAccount(val provider: String, val label: String, val email: String?)

    /** Des liens envoyés par mail. [message] : ce que le serveur en dit. */
    data class LinksSent(val sent: Boolean, val email: String?, val message: String?)

    /** Une clé : qui l'a, quand elle a servi, et si l'on peut l'enlever. */
    data class Key(
        val id: String,
        val label: String,
        val kind: String,
        val createdAt: String?,
        val lastUsed: String?,
        val removable: Boolean,
        val why: String?,
        val last: Boolean = false,
    )

    /** Son intégration MCP : l'URL, les étapes et ses tokens. */
    data class Mcp(val url: String, val steps: List<String>, val tokens: List<McpToken>)

    data class Left(
        val conclaveId: String?,
        val name: String?,
        val devicesRevoked: Int,
        val remaining: List<Remaining>,
    )

    /** Un envoi de mail qui a pu échouer. */
    data class Mail(val sent: Boolean, val error: String?)

    /**
     * Stateless helpers, so their calls may come in any order.
     */
    object Json {
        // La carte d'un droit : `edit` seulement pour la version "complete",
        // `consigne` seulement si elle n'est pas vide.
        private fun grantJson(g: Grant, id: String? = null): JsonObject =
            JsonObject().apply {
                if (id != null) addProperty("id", id)
                addProperty("version", g.version)
                // For example, `edit` true with version "pseudonymise" writes no `edit` key at
                // all.
                if (g.edit && g.version == "complete") addProperty("edit", true)
                // A consigne of only spaces is dropped like a null one.
                g.consigne?.takeIf { it.isNotBlank() }?.let { addProperty("consigne", it) }
                // Null fields are left out rather than written as JSON null.
                g.contenu?.let { add("contenu", contenuJson(it)) }
                g.comments?.let { addProperty("comments", it) }
            }

        // `conclave` : false pour retirer la part du conclave, sinon son droit ;
        // `add`/`remove` : les droits des membres à ajouter ou à retirer.
        fun updateBody(
            toConclave: Grant?,
            conclaveOff: Boolean,
            toMembers: Map<String, Grant>,
            remove: List<String>,
        ): JsonObject = JsonObject().apply {
            // `conclaveOff` wins: if it is true and `toConclave` is also given, only false is
            // sent. If neither is set, the `conclave` key is absent.
            when {
                conclaveOff -> addProperty("conclave", false)
                toConclave != null -> add("conclave", grantJson(toConclave))
            }
            // Empty inputs leave out the `add` and `remove` keys.
            if (toMembers.isNotEmpty()) add("add", JsonArray().apply {
                // Each member card carries its map key as `id`.
                for ((id, g) in toMembers) add(grantJson(g, id))
            })
            if (remove.isNotEmpty()) add("remove", JsonArray().apply { for (h in remove) add(h) })
        }

        /**
         * {"doc":{}} gives opened true. {"available":false,"doc":{}} gives opened false, and its
         * doc is not parsed.
         */
        fun apercu(o: JsonObject): Apercu {
            // sans `available`, un `doc` présent vaut ouvert
            val opened = o.get("available")?.takeIf { it.isJsonPrimitive }?.asBoolean
                ?: (o.get("doc") != null)
            // The version defaults to "pseudonymise", and the doc is read only when it is an
            // object and the apercu is opened.
            return Apercu(
                opened,
                str(o, "version") ?: "pseudonymise",
                str(o, "reason"),
                systems.belvivio.app.partage.Json.counts(o),
                o.get("doc")?.takeIf { it.isJsonObject && opened }?.asJsonObject?.let { contenu(it) },
            )
        }

        /**
         * A missing or non-array value gives an empty list, and non-primitive elements are
         * skipped.
         */
        private fun strings(o: JsonObject, key: String): List<String> =
            o.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf { n -> n.isJsonPrimitive }?.asString } ?: emptyList()

        /**
         * Returns null without an `id`, so `mcp` drops such entries and `mcpCreated` leaves
         * `device` null. A missing name shows the id instead.
         */
        private fun mcpToken(o: JsonObject): McpToken? {
            val id = str(o, "id") ?: return null
            return McpToken(id, str(o, "name") ?: id, str(o, "created_at"), str(o, "revoked_at"))
        }

        /**
         * A missing `url` becomes an empty string.
         */
        fun mcp(o: JsonObject): Mcp = Mcp(
            url = str(o, "url").orEmpty(),
            steps = strings(o, "steps"),
            tokens = objects(o, "tokens").mapNotNull(::mcpToken),
        )

        // `token` est obligatoire.
        fun mcpCreated(o: JsonObject): McpCreated = McpCreated(
            str(o, "url").orEmpty(),
            strings(o, "steps"),
            str(o, "token") ?: throw IllegalArgumentException("token"),
            str(o, "command"),
            o.get("device")?.takeIf { it.isJsonObject }?.asJsonObject?.let(::mcpToken),
        )
    }
}
