/*
 * Turns server JSON for sharing into the PartageApi value types, tolerating missing or mistyped
 * fields. The accessors str, bool, int, list and objects give null, false or an empty list for an
 * absent key or a wrong JSON kind. The builders below combine them and fill in fixed defaults.
 */
package systems.belvivio.app.partage

import com.google.gson.JsonObject
import systems.belvivio.app.partage.PartageApi.Counts
import systems.belvivio.app.partage.PartageApi.Link
import systems.belvivio.app.partage.PartageApi.Part
import systems.belvivio.app.partage.PartageApi.Policy
import systems.belvivio.app.partage.PartageApi.Reglages
import systems.belvivio.app.partage.PartageApi.Scope
import systems.belvivio.app.partage.PartageApi.Settings

/**
 * Accesseurs JSON défensifs.
 */
internal object Json {
    /**
     * Null for a missing key, a JSON null, an object or array, or a blank string; numbers and
     * booleans come back as their text.
     */
    fun str(o: JsonObject?, k: String): String? =
        (o?.get(k)?.takeIf { it.isJsonPrimitive })?.asString?.takeIf { it.isNotBlank() }

    /**
     * A string primitive is true only if it reads "true"; any other kind gives false.
     */
    fun bool(o: JsonObject?, k: String): Boolean =
        (o?.get(k)?.takeIf { it.isJsonPrimitive })?.asBoolean ?: false

    /**
     * Only numeric primitives are read, so a quoted "5" gives null rather than 5.
     */
    fun int(o: JsonObject?, k: String): Int? =
        (o?.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber })?.asInt

    fun list(o: JsonObject?, k: String): List<String> =
        (o?.get(k)?.takeIf { it.isJsonArray })?.asJsonArray?.mapNotNull {
            // Non-primitive elements are dropped, but blank strings are kept, unlike in str.
            it.takeIf { e -> e.isJsonPrimitive }?.asString
        }.orEmpty()

    /** Liste de sous-objets. */
    fun objects(o: JsonObject?, k: String): List<JsonObject> =
        (o?.get(k)?.takeIf { it.isJsonArray })?.asJsonArray?.mapNotNull {
            it.takeIf { e -> e.isJsonObject }?.asJsonObject
        }.orEmpty()

    fun counts(o: JsonObject?): Counts? =
        (o?.get("counts")?.takeIf { it.isJsonObject })?.asJsonObject?.let {
            // A present counts object always yields a Counts with each missing tally as 0, so
            // {"people":3} gives Counts(3, 0, 0, 0, 0).
            Counts(int(it, "people") ?: 0, int(it, "orgs") ?: 0, int(it, "emails") ?: 0,
                int(it, "phones") ?: 0, int(it, "links") ?: 0)
        }

    /** Un périmètre, qu'il vienne des réglages ou du catalogue livré. */
    fun scope(o: JsonObject): Scope = Scope(
        id = str(o, "id").orEmpty(), label = str(o, "label").orEmpty(),
        parts = list(o, "parts"), builtin = bool(o, "builtin"),
    )

    /** Un lien de partage. */
    fun link(o: JsonObject): Link = Link(
        id = str(o, "id").orEmpty(),
        scope = str(o, "scope").orEmpty(),
        scopeLabel = str(o, "scope_label") ?: str(o, "scope").orEmpty(),
        mode = str(o, "mode") ?: "pseudonymise",
        createdAt = str(o, "created_at"),
        expiresAt = str(o, "expires_at"),
        maxViews = int(o, "max_views"),
        views = int(o, "views"),
        lastViewAt = str(o, "last_view_at"),
        state = str(o, "state") ?: "active",
        counts = counts(o),
        revokedBy = str(o, "revoked_by"),
        recordingId = str(o, "recording_id"),
        recordingTitle = str(o, "recording_title"),
    )

    /** La politique d'exposition, telle que le serveur la rend. */
    fun policy(o: JsonObject?): Policy =
        (o?.get("policy")?.takeIf { it.isJsonObject })?.asJsonObject?.let { p ->
            val allowed = p.get("allowed")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
            // "allowed" defaults to true when it is missing, so a policy that only sets max_hours
            // still reads as allowed.
            Policy(
                allowed = allowed,
                maxHours = int(p, "max_hours"),
                refusal = str(p, "refusal"),
            )
        } ?: Policy()   // absente : la politique par défaut

    /** Les réglages et le catalogue. */
    fun reglages(o: JsonObject): Reglages {
        // This is null when "settings" is absent, and the accessors below then use their defaults;
        // if "settings" is present but not an object, the cast throws.
        val s = o.getAsJsonObject("settings")
        val settings = Settings(
            scope = str(s, "scope") ?: "resume",
            mode = str(s, "mode") ?: "pseudonymise",
            hours = int(s, "hours") ?: 24,
            maxViews = int(s, "max_views"),
            custom = objects(s, "scopes").map { scope(it) },
            consignes = list(s, "consignes"),
        )
        val builtin = objects(o, "builtin").map { scope(it) }
        val parts = objects(o, "parts").map { Part(str(it, "id").orEmpty(), str(it, "label").orEmpty()) }
        // Entries that cannot be read as an int are dropped, and if none remain the fixed list is
        // used: ["x", 48] gives [48], and [] gives [1, 24, 72, 168, 720].
        val hours = (o.get("hours")?.takeIf { it.isJsonArray })?.asJsonArray
            ?.mapNotNull { runCatching { it.asInt }.getOrNull() }
            .orEmpty().ifEmpty { listOf(1, 24, 72, 168, 720) }
        return Reglages(settings = settings, builtin = builtin, parts = parts, hours = hours,
            policy = policy(o))
    }
}
