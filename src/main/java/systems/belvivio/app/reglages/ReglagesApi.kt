/*
 * Wraps a ServerApi to read and change, through REST calls under /api/conclave, the theme spaces,
 * tag catalogue, automatic shares, personal lexicon, conclave memory and corrections memory. Each
 * method builds its JSON body with Gson, sends it with api.call, and passes the raw response to
 * read, or to parseMemory for corrections. That step turns a failure into Result.error and a 404
 * into missing, and decodes the body with a parser chosen per call. Tag changes all return the
 * whole catalogue, decoded again by ReglagesJson::catalogue. The only state the class holds is the
 * api instance.
 */
package systems.belvivio.app.reglages

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/**
 * Les réglages : thèmes, automatisations, tags, lexiques et mémoire.
 */
class ReglagesApi(private val api: ServerApi) {

    /**
     * Each use of this constructor builds its own ServerApi from the base URL and the device token
     * held in the settings.
     */
    constructor(settings: AppSettings) : this(ServerApi(settings.baseUrl, settings.deviceToken))

    // [value] si la réponse est lisible, sinon [error] ; [missing] = 404 ; [raw] = corps brut.
    data class Result<T>(val value: T? = null, val error: String? = null, val missing: Boolean = false,
                         val raw: String? = null)

    /**
     * A transport error returns before any parsing, and missing is true only for a 404. On success
     * the body must be a JSON object; a null body becomes "", which Gson parses as JsonNull, so
     * asJsonObject throws and the call ends in the unreadable-response error.
     */
    private fun <T> read(raw: ServerApi.Raw, parse: (JsonObject) -> T): Result<T> {
        // The body is not kept here, so raw is only set on a successful parse.
        raw.error?.let { return Result(error = it, missing = raw.code == 404) }
        val body = raw.body
        return try {
            // The body "[]" parses to a JsonArray, so asJsonObject throws and the caller gets the
            // localized error rather than a value.
            Result(parse(JsonParser.parseString(body ?: "").asJsonObject), raw = body)
        } catch (_: Throwable) {
            // Every Throwable lands here, including the error(...) calls inside parse lambdas, so
            // their own messages never reach the caller.
            Result<T>(error = L.t(R.string.membres_api_reponse_serveur_illisible))
        }
    }

    // ─── thèmes : espaces partagés + ce qu'on montre aux autres ───────────

    fun spaces(): Result<List<ThemeSpaces.Space>> = read(api.call("GET", SPACES_PATH), ThemeSpaces::list)

    /**
     * The id is URL-encoded into the path, and the object is turned back into a string because
     * ThemeSpaces.detail takes text. A null result from it is raised and becomes the generic
     * error.
     */
    fun space(id: String): Result<ThemeSpaces.Detail> = read(api.call("GET", "$SPACES_PATH/${enc(id)}")) {
        ThemeSpaces.detail(it.toString()) ?: error("espace illisible")
    }

    /** Qui corrige le lexique d'un espace ; « members » à défaut. */
    fun lexiconRight(theme: String): Result<String> =
        read(api.call("GET", "$SPACES_PATH/${enc(theme)}/lexicon")) {
            // A missing "right", or one that is an object, an array or JSON null, falls back to
            // "members"; for example {"right":{"x":1}} gives "members".
            it.get("right")?.takeIf(JsonElement::isJsonPrimitive)
                ?.asString ?: "members"
        }

    /**
     * The body is {"when": want}, and a null from ThemeSpaces.sharing becomes the
     * unreadable-response error.
     */
    fun setThemeWhen(theme: String, want: String): Result<ThemeSpaces.Sharing> =
        read(api.call("PUT", "$MY_THEMES_PATH/${enc(theme)}/sharing",
            JsonObject().apply { addProperty("when", want) }.toString())) {
            ThemeSpaces.sharing(it) ?: error("partage illisible")
        }

    /** Change qui corrige le lexique d'un espace ; [want] si la réponse ne le précise pas. */
    fun setLexiconRight(theme: String, want: String): Result<String> =
        read(api.call("PUT", "$SPACES_PATH/${enc(theme)}/rights",
            JsonObject().apply { addProperty("lexicon", want) }.toString())) {
            // Falling back to want means that a reply without a string "lexicon" is reported as if
            // the requested right had been applied.
            it.get("lexicon")?.takeIf(JsonElement::isJsonPrimitive)
                ?.asString ?: want
        }

    // ─── catalogue des tags ────────────────────────────────────────────────

    fun catalogue(): Result<Catalogue> = read(api.call("GET", TAGS_PATH), ReglagesJson::catalogue)

    /** [personal] crée le tag avec la portée « personal ». */
    fun createTag(label: String, color: String?, personal: Boolean = false): Result<Catalogue> =
        read(api.call("POST", TAGS_PATH,
            JsonObject().apply {
                // Color and scope are left out of the body when not given, rather than sent as
                // null.
                addProperty("label", label)
                color?.let { addProperty("color", it) }
                if (personal) addProperty("scope", "personal")
            }.toString()), ReglagesJson::catalogue)

    /** [members] = l'ensemble voulu des membres du thème. */
    fun setThemeMembers(id: String, members: List<String>): Result<Catalogue> {
        // The full list is always sent, so an empty members list sends [] and replaces the current
        // set.
        val patch = JsonObject().apply {
            add("members", JsonArray().apply { members.forEach { add(it) } })
        }
        return patchTag(id, patch)
    }

    /**
     * Sends only confidential_default, so other fields of the tag are not part of the PATCH.
     */
    fun setConfidentialDefault(id: String, on: Boolean): Result<Catalogue> =
        patchTag(id, JsonObject().apply { addProperty("confidential_default", on) })

    /**
     * The whole change is scope set to "conclave"; nothing else is sent.
     */
    fun offerToConclave(id: String): Result<Catalogue> =
        patchTag(id, JsonObject().apply { addProperty("scope", "conclave") })

    /** Le tag PARTAGÉ au conclave : activé ([on]) et/ou imposé à tous ([imposed], seulement s'il est activé). */
    fun setConclaveTheme(id: String, on: Boolean, imposed: Boolean): Result<Catalogue> =
        patchTag(id, JsonObject().apply {
            add("conclave", JsonObject().apply {
                addProperty("on", on)
                // "imposed" can only be true when "on" is true: on=false with imposed=true sends
                // {"on":false,"imposed":false}.
                addProperty("imposed", on && imposed)
            })
        })

    /** Le thème activé ([enabled]) ou non pour soi. */
    fun setMyTheme(id: String, enabled: Boolean): Result<Unit> =
        read(api.call("PUT", "$MY_THEMES_PATH/${enc(id)}",
            JsonObject().apply { addProperty("enabled", enabled) }.toString())) { }

    /** PATCH sur un tag ; renvoie le catalogue. */
    fun patchTag(id: String, patch: JsonObject): Result<Catalogue> =
        read(api.call("PATCH", "$TAGS_PATH/${enc(id)}", patch.toString()), ReglagesJson::catalogue)

    /**
     * This PATCH targets the tags collection itself, not one tag, and carries only the "general"
     * text.
     */
    fun patchGeneral(text: String): Result<Catalogue> =
        read(api.call("PATCH", TAGS_PATH,
            JsonObject().apply { addProperty("general", text) }.toString()), ReglagesJson::catalogue)

    // ─── renommer, fusionner, sceller ──────────────────────────────────────

    fun renameTag(id: String, label: String): Result<Catalogue> =
        read(api.call("POST", "$TAGS_PATH/${enc(id)}/rename",
            JsonObject().apply { addProperty("label", label) }.toString()), ReglagesJson::catalogue)

    /**
     * The tag id goes in the path, and the target id goes in the body under "into".
     */
    fun mergeTag(id: String, into: String): Result<Catalogue> =
        read(api.call("POST", "$TAGS_PATH/${enc(id)}/merge",
            JsonObject().apply { addProperty("into", into) }.toString()), ReglagesJson::catalogue)

    /** Créer un tag sensible, à étiquette scellée. */
    fun createSensitiveTag(
        id: String, sealedLabel: JsonObject, sealedRecognition: JsonObject?, parent: String?
    ): Result<Catalogue> = read(api.call("POST", TAGS_PATH, JsonObject().apply {
        // The caller supplies the id, and the sealed parts are embedded as JSON objects;
        // recognition and parent are left out when null.
        addProperty("sensitive", true)
        addProperty("id", id)
        add("sealed_label", sealedLabel)
        sealedRecognition?.let { add("sealed_recognition", it) }
        parent?.let { addProperty("parent", it) }
    }.toString()), ReglagesJson::catalogue)

    /** Réécrire les scellés d'un tag sensible, avec [extra] dans le même PATCH. */
    fun resealTag(id: String, sealedLabel: JsonObject?, sealedRecognition: JsonObject?,
                  extra: JsonObject = JsonObject()): Result<Catalogue> {
        // Working on a deep copy leaves the caller's extra untouched. The "sensitive" key set next
        // replaces any "sensitive" already in extra, and if both sealed parts are null it is sent
        // as an empty object.
        val patch = extra.deepCopy()
        patch.add("sensitive", JsonObject().apply {
            sealedLabel?.let { add("sealed_label", it) }
            sealedRecognition?.let { add("sealed_recognition", it) }
        })
        return patchTag(id, patch)
    }

    /**
     * The wraps object is sent unchanged under the "wraps" key.
     */
    fun addLabelWraps(id: String, wraps: JsonObject): Result<Catalogue> =
        read(api.call("POST", "$TAGS_PATH/${enc(id)}/sealed-label/wraps",
            JsonObject().apply { add("wraps", wraps) }.toString()), ReglagesJson::catalogue)

    /**
     * Like the other tag changes, a delete answers with the full catalogue, not just a
     * confirmation.
     */
    fun deleteTag(id: String): Result<Catalogue> =
        read(api.call("DELETE", "$TAGS_PATH/${enc(id)}"), ReglagesJson::catalogue)

    // ─── automatisations ───────────────────────────────────────────────────

    fun autoShares(): Result<AutoShare.State> =
        read(api.call("GET", AUTO_SHARES_PATH), AutoShare::state)

    /**
     * Uses the same AutoShare::state parser as autoShares; only the path differs.
     */
    fun autoSharesDue(): Result<AutoShare.State> =
        read(api.call("GET", "$AUTO_SHARES_PATH/due"), AutoShare::state)

    /** La valeur par défaut + le droit des membres de la changer. */
    fun setAutoShareSettings(default: Boolean, memberCanChange: Boolean): Result<AutoShare.Setting> =
        read(api.call("PUT", "$AUTO_SHARES_PATH/settings", JsonObject().apply {
            // The reply is read from its "setting" sub-object, not from the top level.
            addProperty("default", default)
            addProperty("member_can_change", memberCanChange)
        }.toString())) { AutoShare.setting(it.getAsJsonObject("setting")) }

    /** [on] : null remet le choix à la valeur du conclave. */
    fun setMyAutoShare(on: Boolean?): Result<AutoShare.Setting> =
        read(api.call("PUT", "$AUTO_SHARES_PATH/mine", JsonObject().apply {
            // JsonNull keeps the "on" key present with a null value, which is how a reset is sent;
            // Gson's addProperty could not express this with a null Boolean.
            if (on == null) add("on", JsonNull.INSTANCE)
            else addProperty("on", on)
        }.toString())) { AutoShare.setting(it.getAsJsonObject("setting")) }

    /** Refuser l'auto-partage d'un enregistrement. */
    fun declineAutoShare(recordingId: String): Result<Unit> =
        read(api.call("POST", "$AUTO_SHARES_PATH/${enc(recordingId)}/decline", "{}")) { }

    // ─── le lexique personnel ──────────────────────────────────────────────

    fun lexique(): Result<Lexique> = read(api.call("GET", LEXIQUE_PATH), ReglagesJson::lexique)

    /** Remplace le lexique personnel ENTIER. */
    fun putPersonal(lexicon: Lexicon): Result<Lexicon> =
        read(api.call("PUT", "$LEXIQUE_PATH/personal", JsonObject().apply {
            // The whole lexicon is serialized by ReglagesJson.toJson, and the updated one is read
            // back from the reply's "personal" object.
            add("lexicon", ReglagesJson.toJson(lexicon))
        }.toString())) { ReglagesJson.lexicon(it.getAsJsonObject("personal")) }

    /** Une forme entendue, à proposer au conclave. */
    fun propose(heard: Heard, recording: String?): Result<Unit> =
        read(api.call("POST", "$LEXIQUE_PATH/proposals", JsonObject().apply {
            // heard.from is sent under the key "as"; recording_id is left out when recording is
            // null.
            addProperty("as", heard.from)
            addProperty("means", heard.means)
            recording?.let { addProperty("recording_id", it) }
        }.toString())) { }

    /** Accepter ou rejeter une proposition. */
    fun decide(id: String, accept: Boolean): Result<Unit> =
        read(api.call("POST", "$LEXIQUE_PATH/proposals/${enc(id)}", JsonObject().apply {
            // true maps to "accept" and false maps to "reject"; the id of the proposal is in the
            // path.
            addProperty("decision", if (accept) "accept" else "reject")
        }.toString())) { }

    // ─── mémoire du conclave ───────────────────────────────────────────────

    fun memory(): Result<ConclaveMemory.State> =
        read(api.call("GET", MEMORY_PATH)) { ConclaveMemory.parse(it.toString()) }

    /** Écrire la mémoire. [base] = la version sur laquelle repose le texte. */
    fun putMemory(scope: String, text: String, base: Int?): Result<ConclaveMemory.State> =
        read(api.call("PUT", "$MEMORY_PATH/${enc(scope)}", JsonObject().apply {
            addProperty("text", text)
            // The version is only sent when base is given, so a null base writes without naming
            // the version the text was based on.
            base?.let { addProperty("version", it) }
        }.toString())) { ConclaveMemory.parse(it.toString()) }

    /**
     * The scope is encoded into the path, and the target version goes in the body; the new state
     * is parsed the same way as memory().
     */
    fun revertMemory(scope: String, version: Int): Result<ConclaveMemory.State> =
        read(api.call("POST", "$MEMORY_PATH/${enc(scope)}/revert",
            JsonObject().apply { addProperty("version", version) }.toString())) {
            ConclaveMemory.parse(it.toString())
        }

    /** Oublier [name] dans la mémoire de [scope]. */
    fun forgetMemory(scope: String, name: String): Result<ConclaveMemory.State> =
        read(api.call("POST", "$MEMORY_PATH/${enc(scope)}/forget",
            JsonObject().apply { addProperty("name", name) }.toString())) {
            ConclaveMemory.parse(it.toString())
        }

    // ─── mémoire de corrections du conclave ────────────────────────────────

    companion object {
        /**
         * These paths are joined with encoded ids to build every request made by this class.
         */
        const val MEMORY_PATH = "/api/conclave/memory"

        const val CORRECTIONS_PATH = "/api/conclave/corrections"

        const val AUTO_SHARES_PATH = "/api/conclave/auto-shares"

        const val MY_THEMES_PATH = "/api/conclave/my-themes"

        const val SPACES_PATH = "/api/conclave/spaces"

        const val TAGS_PATH = "/api/conclave/tags"

        const val LEXIQUE_PATH = "/api/conclave/lexicon"
    }

    /**
     * Goes through parseMemory rather than read, because CorrectionsMemory.parse takes the raw
     * text.
     */
    fun corrections(): Result<CorrectionsMemory.Memory> = parseMemory(api.call("GET", CORRECTIONS_PATH))

    /** Partager ou non les corrections. */
    fun shareCorrections(on: Boolean): Result<CorrectionsMemory.Memory> =
        parseMemory(api.call("PUT", CORRECTIONS_PATH, JsonObject().apply { addProperty("partage", on) }.toString()))

    /**
     * Unlike read, this does not require a JSON object here; it passes the text, with "" for a
     * null body, straight to CorrectionsMemory.parse, and never fills raw.
     */
    private fun parseMemory(raw: ServerApi.Raw): Result<CorrectionsMemory.Memory> {
        raw.error?.let { return Result(error = it, missing = raw.code == 404) }
        return try {
            Result(CorrectionsMemory.parse(raw.body ?: ""))
        } catch (_: Throwable) {
            // Any exception from CorrectionsMemory.parse gives the same localized
            // unreadable-response message as read does.
            Result(error = L.t(R.string.membres_api_reponse_serveur_illisible))
        }
    }

    // Encode un segment de chemin.
    private fun enc(id: String) = URLEncoder.encode(id, "UTF-8").replace("+", "%20")

}
