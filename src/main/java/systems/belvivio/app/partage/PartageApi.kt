/*
 * Wraps the conclave's share-link endpoints. Each call builds a JSON body where needed, sends it
 * through ServerApi.call, and passes the raw answer to the private read, which turns it into a
 * Result holding either a decoded value or an error message. Preview and creation are split into a
 * raw request and a separate parse step, so a caller can send the request in one place and decode
 * it later; preview and create simply chain the two. The companion's labels and hoursLabel format
 * modes and durations, and Policy.limit uses hoursLabel.
 */
package systems.belvivio.app.partage

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/**
 * Client de l'API de partage d'extraits : chaque méthode délègue à
 * [ServerApi.call] et décode la réponse JSON.
 */
class PartageApi(private val api: ServerApi) {

    /**
     * Builds the ServerApi from the settings' base URL and device token, so callers holding only
     * AppSettings never construct the transport themselves.
     */
    constructor(settings: AppSettings) : this(ServerApi(settings.baseUrl, settings.deviceToken))

    /**
     * Le résultat d'un appel : une valeur, ou une erreur.
     * [missing] signale un 404 sans corps.
     */
    data class Result<T>(val value: T? = null, val error: String? = null, val missing: Boolean = false)

    /** Une étendue telle que le serveur la décrit (libellé lisible). */
    data class Scope(
        val id: String,
        val label: String,
        val parts: List<String>,
        val builtin: Boolean,
    )

    /** Une partie d'étendue : identifiant et libellé. */
    data class Part(val id: String, val label: String)

    /** Les réglages d'URL par défaut du conclave. */
    data class Settings(
        val scope: String,
        val mode: String,
        val hours: Int,
        val maxViews: Int?,
        val custom: List<Scope>,
        // Consignes personnalisées de l'URL publique.
        val consignes: List<String> = emptyList(),
    )

    /**
     * La politique de durée d'un conclave : la durée de vie maximale
     * autorisée pour ses liens publics. Valeur par défaut = permissif.
     */
    data class Policy(val allowed: Boolean = true, val maxHours: Int? = null, val refusal: String? = null) {
        /**
         * La ligne sous les réglages. null sans limite, ou pour une limite
         * d'au moins 720 heures.
         */
        val limit: String?
            get() = maxHours
                ?.takeIf { it < 720 }
                ?.let { L.t(R.string.partage_api_plus_limite_fixee_par_administrateur, hoursLabel(it)) }
    }

    /** Un lien vu par le conclave : son état serveur, et ses chiffres. */
    data class Link(
        val id: String,
        val scope: String,
        val scopeLabel: String,
        val mode: String,
        val createdAt: String?,
        val expiresAt: String?,
        val maxViews: Int?,
        val views: Int?,
        val lastViewAt: String?,
        val state: String,
        val counts: Counts?,
        // Qui a coupé le lien ; null sinon.
        val revokedBy: String? = null,
        // Le cours du lien, s'il est fourni.
        val recordingId: String? = null,
        val recordingTitle: String? = null,
    )

    /** Ce que le serveur remplacerait, par type. */
    data class Counts(val people: Int, val orgs: Int, val emails: Int, val phones: Int, val links: Int) {
        /**
         * Sums the five categories, for example 2 people, 1 org, 0 emails, 3 phones and 0 links
         * gives 6.
         */
        val total get() = people + orgs + emails + phones + links
    }

    /** Le résultat d'un aperçu : mode appliqué, chiffres et document. */
    data class Preview(val mode: String, val forced: Boolean, val counts: Counts?, val doc: JsonObject)

    /** Le lien créé, et son URL de consultation. */
    data class Created(val link: Link, val url: String, val forced: Boolean, val capped: Boolean = false)

    /**
     * Tout ce que la feuille met en place à l'ouverture, en un appel.
     */
    data class Reglages(
        val settings: Settings,
        val builtin: List<Scope>,
        val parts: List<Part>,
        val hours: List<Int>,
        val policy: Policy = Policy(),
    ) {
        /** Toutes les étendues possibles, intégrées puis personnalisées. */
        val scopes get() = builtin + settings.custom
    }

    // ---------------- Appels ----------------

    private fun <T> read(raw: ServerApi.Raw, parse: (JsonObject) -> T): Result<T> {
        // A transport or HTTP error is returned unchanged. missing is set only for a 404 whose
        // body is null or blank, so a 404 that carries a body stays an ordinary error.
        raw.error?.let { return Result(error = it, missing = raw.code == 404 && raw.body.isNullOrBlank()) }
        return try {
            // A null body becomes an empty string. Any body that does not parse as a JSON object
            // throws here, as does any exception raised inside the parse lambda.
            Result(value = parse(JsonParser.parseString(raw.body.orEmpty()).asJsonObject))
        } catch (e: Throwable) {
            // Every decoding failure, whatever its cause, collapses into one generic
            // unreadable-response message, and the exception itself is dropped.
            Result(error = L.t(R.string.membres_api_reponse_serveur_illisible))
        }
    }

    /**
     * Loads the sheet's settings, built-in scopes, parts, hour choices and policy in a single GET.
     */
    fun reglages(): Result<Reglages> =
        read(api.call("GET", "/api/conclave/links/settings"), Json::reglages)

    /**
     * The PUT answer is decoded as a full Reglages, so the caller can replace its whole state with
     * what the server actually stored.
     */
    fun saveReglages(s: Settings): Result<Reglages> {
        val body = JsonObject().apply {
            addProperty("scope", s.scope)
            addProperty("mode", s.mode)
            addProperty("hours", s.hours)
            // When there is no view limit, the request carries an explicit JSON null for max_views
            // rather than leaving the key out.
            if (s.maxViews == null) add("max_views", JsonNull.INSTANCE) else addProperty("max_views", s.maxViews)
            // Les consignes personnalisées : 12 au plus.
            add("consignes", JsonArray().apply { s.consignes.take(12).forEach { add(it) } })
            // Only the custom scopes are sent, each as its id, its label and its list of part ids.
            // Built-in scopes are not part of Settings.
            add("scopes", JsonArray().apply {
                s.custom.forEach { c ->
                    add(JsonObject().apply {
                        addProperty("id", c.id); addProperty("label", c.label)
                        add("parts", JsonArray().apply { c.parts.forEach { add(it) } })
                    })
                }
            })
        }.toString()
        // Uses the same path as the GET, with PUT, and the same decoder.
        return read(api.call("PUT", "/api/conclave/links/settings", body), Json::reglages)
    }

    /**
     * The recording id is URL-encoded into the query string. Each entry of the links array is
     * decoded by Json.link.
     */
    fun links(recording: String): Result<List<Link>> =
        read(api.call("GET", "/api/conclave/links?recording=${URLEncoder.encode(recording, "UTF-8")}"))
        { o -> Json.objects(o, "links").map(Json::link) }

    /** Tous les liens du conclave, tous cours confondus. */
    fun allLinks(): Result<List<Link>> =
        read(api.call("GET", "/api/conclave/links")) { o -> Json.objects(o, "links").map(Json::link) }

    /** `text` est facultatif : absent, il n'est pas envoyé. */
    fun preview(recording: String, scope: String, mode: String, text: JsonObject? = null): Result<Preview> =
        parsePreview(previewRaw(recording, scope, mode, text), mode)

    /**
     * Requête nue de l'aperçu, à décoder ensuite avec [parsePreview].
     */
    fun previewRaw(recording: String, scope: String, mode: String, text: JsonObject?): ServerApi.Raw =
        api.call("POST", "/api/conclave/links/preview", JsonObject().apply {
            // recording_id, scope and mode are always sent. text is added only when the caller
            // passes it.
            addProperty("recording_id", recording)
            addProperty("scope", scope)
            addProperty("mode", mode)
            text?.let { add("text", it) }
        }.toString())

    /**
     * If the server omits mode, the requested mode is kept. A missing doc becomes an empty object,
     * so Preview.doc is never null.
     */
    fun parsePreview(raw: ServerApi.Raw, mode: String): Result<Preview> =
        read(raw) { o -> Preview(mode = Json.str(o, "mode") ?: mode, forced = Json.bool(o, "forced"), counts = Json.counts(o), doc = o.getAsJsonObject("doc") ?: JsonObject()) }

    /** `text` est facultatif : absent, il n'est pas envoyé. */
    fun create(recording: String, scope: String, mode: String, hours: Int, maxViews: Int?, text: JsonObject? = null): Result<Created> =
        parseCreated(createRaw(recording, scope, mode, hours, maxViews, text))

    /** Requête nue de la création — sœur de [previewRaw]. */
    fun createRaw(recording: String, scope: String, mode: String, hours: Int, maxViews: Int?, text: JsonObject?): ServerApi.Raw =
        api.call("POST", "/api/conclave/links", JsonObject().apply {
            // Same fields as the preview body, plus hours and max_views.
            addProperty("recording_id", recording)
            addProperty("scope", scope)
            addProperty("mode", mode)
            addProperty("hours", hours)
            // As in saveReglages, an absent view limit is sent as an explicit JSON null.
            if (maxViews == null) add("max_views", JsonNull.INSTANCE) else addProperty("max_views", maxViews)
            text?.let { add("text", it) }
        }.toString())

    /**
     * A missing url becomes an empty string. The forced and capped flags are read through
     * Json.bool.
     */
    fun parseCreated(raw: ServerApi.Raw): Result<Created> =
        read(raw) { o -> Created(link = Json.link(o.getAsJsonObject("link")), url = Json.str(o, "url") ?: "", forced = Json.bool(o, "forced"), capped = Json.bool(o, "capped")) }

    /**
     * The link id is URL-encoded into the path. The answer's link object is decoded so the caller
     * sees the link's state after the DELETE.
     */
    fun revoke(id: String): Result<Link> =
        read(api.call("DELETE", "/api/conclave/links/${URLEncoder.encode(id, "UTF-8")}"))
        { o -> Json.link(o.getAsJsonObject("link")) }

    companion object {
        /**
         * Base path shared by all the link endpoints above.
         */
        const val PATH = "/api/conclave/links"

        /** Les modes proposés, dans l'ordre, avec leur libellé (clé serveur). */
        val MODE_LABELS: LinkedHashMap<String, String> = linkedMapOf(
            "pseudonymise" to L.t(R.string.share_sheet_pseudonymisee),
            "anonymise" to L.t(R.string.coffre_files_anonymisee),
            "nominatif" to "Nominative",
        )
        /**
         * Uses the same keys as MODE_LABELS but in a plain map, so the display order comes from
         * MODE_LABELS.
         */
        val MODE_DETAILS: Map<String, String> = mapOf(
            "pseudonymise" to L.t(R.string.partage_api_noms_remplaces_par_personne_personne),
            "anonymise" to L.t(R.string.partage_api_noms_remplaces_par_personne_sans),
            "nominatif" to L.t(R.string.partage_api_noms_conserves_pour_personne_presente),
        )

        /**
         * Libellé lisible d'une durée en heures :
         * « 12 heures », « 4 jours ».
         */
        fun hoursLabel(h: Int): String = when {
            // Values under 24 are shown in hours. The suffix is empty for 0 or 1 and "s"
            // otherwise, so 12 gives the plural form.
            h < 24 -> L.t(R.string.partage_api_heure, h, if (h <= 1) "" else "s")
            // Whole days under a week are shown in days. For example 48 gives 2 with "s", and 24
            // gives 1 with no suffix.
            h % 24 == 0 && h / 24 < 7 -> L.t(R.string.partage_api_jour, h / 24, if (h / 24 <= 1) "" else "s")
            // This is reached only because 168 / 24 is 7, which the day branch above excludes.
            h == 168 -> L.t(R.string.main_activity_7_jours)   // 1 semaine
            // All remaining values fall to the else branch, which truncates with integer division.
            // For example 36 gives 1 day and 100 gives 4 days.
            h == 720 -> L.t(R.string.main_activity_30_jours)  // 30 jours
            else -> L.t(R.string.admin_activity_jours, h / 24)
        }
    }
}
