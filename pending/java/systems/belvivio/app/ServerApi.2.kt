/*
 * Wraps the server's recording endpoints: it fetches recaps and recap documents, asks for locally
 * rendered or sealed recaps, checks which session ids the server knows, pushes transcript
 * corrections and renames recordings. Every call goes through get or request, which return a Fetch
 * holding an error, raw bytes or a JSON body. The public methods check the error first, then the
 * bytes, and only then parse the body with Gson inside runCatching, so a malformed reply becomes
 * an error message or a fallback value instead of an exception. A sealed recap part is opened with
 * a private key that a callback supplies only when it is needed.
 */
package systems.belvivio.app

import com.google.gson.JsonParser
import java.net.URLEncoder
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.document.RecapList
import systems.belvivio.app.ui.KeyWords

class ServerApi {

    /** Document `docId` d'un enregistrement : les octets bruts, ou le recap dont la partie scellée
     *  s'ouvre avec `privateKey`. */
    fun fetchRecapPdf(id: String, docId: String, privateKey: (() -> ByteArray?)? = null): RecapFetch {
        // docId is URL-encoded so that a slash in it stays inside one path segment instead of
        // adding a new one.
        val f = get("${recordingPath(id)}/recaps/${URLEncoder.encode(docId, "UTF-8")}", "recap")
        if (f.error != null) return RecapFetch(null, null, f.error)
        // A byte reply is the document itself, so it is returned in the second slot with no recap.
        if (f.bytes != null) return RecapFetch(null, f.bytes)
        return runCatching {
            // A null body becomes an empty string, which Gson parses as JsonNull; asJsonObject
            // then throws, and the getOrElse below turns that into the unreadable-document
            // message.
            val root = JsonParser.parseString(f.body ?: "").asJsonObject
            // The recap is parsed only when "recap" is an object; any other value leaves it null
            // without failing.
            val recap = root.get("recap")?.takeIf { it.isJsonObject }?.let { HubJson.parseRecap(it.asJsonObject) }
            openSealedRecap(root, recap, privateKey)
        }.getOrElse {
            RecapFetch(null, null, L.t(R.string.server_api_reponse_document_illisible))
        }
    }

    private fun openSealedRecap(
        root: com.google.gson.JsonObject,
        recap: Recap?,
        privateKey: (() -> ByteArray?)?,
    ): RecapFetch {
        // If there is no "sealed" object, the recap is returned as it is and the key callback is
        // never invoked.
        val sealed = root.get("sealed")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return RecapFetch(recap, null)
        val key = privateKey?.invoke()
        if (key != null) {
            return try {
                // The opened content goes in the second slot, the same slot that raw bytes use in
                // the callers.
                RecapFetch(recap, SealedText.plain(sealed, key))
            } catch (e: Exception) {
                // Any exception while opening is reported as a document sealed for other
                // recipients, whatever its real cause.
                KeyWords.detail("document scellé pour d'autres destinataires que ce téléphone")
                RecapFetch(recap, null, KeyWords.TRY_LATER, null, false, true)
            } finally {
                // The key array is overwritten with zeros whether opening succeeded or threw, so
                // the callback must return an array the caller does not need afterwards.
                key.fill(0)
            }
        }
        // This is reached when no callback was given or when the callback returned null.
        KeyWords.detail("document scellé, aucune clé sur ce téléphone")
        return RecapFetch(recap, null, KeyWords.RESTORE)
    }

    /** Le recap d'un enregistrement ; une réponse en octets vaut un recap `done`. */
    fun fetchRecap(id: String, privateKey: (() -> ByteArray?)? = null): RecapFetch {
        val f = get("${recordingPath(id)}/recap", "recap")
        if (f.error != null) return RecapFetch(null, null, f.error)
        if (f.bytes != null) return RecapFetch(
            Recap("done"), f.bytes
        )
        return runCatching {
            val root = JsonParser.parseString(f.body ?: "").asJsonObject
            val recap = root.get("recap")?.takeIf { it.isJsonObject }?.let { HubJson.parseRecap(it.asJsonObject) }
            openSealedRecap(root, recap, privateKey)
        }.getOrElse {
            RecapFetch(null, null, L.t(R.string.server_api_reponse_compte_rendu_illisible))
        }
    }

    /** Ajoute le modèle choisi (`base`, `path`) et ses champs ; rien sans modèle. */
    private fun addTemplate(target: com.google.gson.JsonObject, request: RecapRequest) {
        // Without a template, neither "template" nor "fields" is sent, so fields given on their
        // own are dropped.
        val template = request.template ?: return
        target.add("template", com.google.gson.JsonObject().apply {
            addProperty("base", template.base)
            addProperty("path", template.path)
        })
        target.add("fields", com.google.gson.JsonObject().apply {
            // Null fields still produce an empty "fields" object.
            request.fields.orEmpty().forEach { (id, value) -> addProperty(id, value) }
        })
    }

    /** Demande un recap rendu localement ; la consigne est bornée selon le format. */
    fun requestRecap(id: String, ask: RecapRequest): RecapFetch {
        val form = com.google.gson.JsonObject().apply {
            addProperty("format", ask.format)
            addProperty("where", "local")
            // The instruction is trimmed, omitted when blank, and cut to consigneMax(format)
            // characters, so the limit depends on the chosen format.
            ask.consigne?.trim()?.takeIf { it.isNotEmpty() }?.let {
                addProperty("consigne", it.take(Companion.consigneMax(ask.format)))
            }
            // "scelle" and "base" are sent only when they are set, leaving the server default in
            // place otherwise.
            ask.keepSealed?.let { addProperty("scelle", it) }
            ask.base?.let { addProperty("base", it) }
            addTemplate(this, ask)
        }
        return recapAnswer(request("POST", "${recordingPath(id)}/recap", form.toString()), ask)
    }

    /** Dépose un recap scellé (`text`) avec, s'il y en a un, son titre en clair borné à 200 caractères. */
    fun requestSealedRecap(
        id: String,
        ask: RecapRequest,
        text: com.google.gson.JsonObject,
        title: String? = null,
    ): RecapFetch {
        val form = com.google.gson.JsonObject().apply {
            addProperty("format", ask.format)
            ask.consigne?.trim()?.takeIf { it.isNotEmpty() }?.let {
                addProperty("consigne", it.take(Companion.consigneMax(ask.format)))
            }
            addTemplate(this, ask)
            add("text", text)
            // The title is trimmed, dropped when blank, and cut to 200 characters; a 250-character
            // title keeps its first 200.
            title?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { addProperty("title", it.take(200)) }
        }
        return recapAnswer(request("POST", "${recordingPath(id)}/recap/sealed", form.toString()), ask)
    }

    private fun recapAnswer(f: Fetch, request: RecapRequest): RecapFetch {
        // On failure, the error body goes to sealedRefusal and its result fills the fifth slot of
        // the answer.
        if (f.error != null) return RecapFetch(
            null, null, f.error, null, Companion.sealedRefusal(f.errorBody)
        )
        return runCatching {
            val root = JsonParser.parseString(f.body ?: "").asJsonObject
            val parsed = root.get("recap")?.takeIf { it.isJsonObject }?.let { HubJson.parseRecap(it.asJsonObject) }
            // getAsJsonObject throws if "recording" exists but is not an object, and the getOrElse
            // below then falls back to a queued recap.
            val recordingRecap = root.getAsJsonObject("recording")?.getAsJsonObject("recap")
            // Precedence goes to the top-level "recap", then "recording.recap", and last to a
            // queued local recap rebuilt from the request's own format and instruction.
            val recap = parsed
                ?: recordingRecap?.let { HubJson.parseRecap(it) }
                ?: Recap("queued", "local", request.format, request.consigne)
            // The recap list is parsed from the same root and carried in the fourth slot.
            RecapFetch(recap, null, null, RecapList.parse(root))
        }.getOrElse {
            // Réponse illisible : le recap est supposé en file d'attente.
            RecapFetch(Recap("queued", "local", request.format, request.consigne))
        }
    }

    /** Ce que le serveur sait des sessions `ids` (au plus 1000) : connues, supprimées, inconnues,
     *  et leurs titres. */
    fun knownSessions(ids: List<Long>): SessionsAnswer {
        val form = com.google.gson.JsonObject().apply {
            // Only the first 1000 ids are sent: out of 1500 ids, the last 500 get no status at
            // all.
            add("session_ids", com.google.gson.JsonArray().also { arr -> ids.take(1000).forEach { arr.add(it) } })
        }
        val f = request("POST", "/api/audio/sessions", form.toString())
        if (f.error != null) return SessionsAnswer(null, null, null, f.error)
        return runCatching {
            val root = JsonParser.parseString(f.body ?: "").asJsonObject
            SessionsAnswer(
                root.getAsJsonObject("known")?.entrySet()
                    ?.mapNotNull { (k, v) -> k.toLongOrNull()?.let { it to v.asString } }?.toMap() ?: emptyMap(),
                root.knownSessionIds("deleted"),
                root.knownSessionIds("unknown"),
                null,
                // Titres : seules clés numériques, une valeur vide n'est pas un titre.
                root.get("titles")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()
                    ?.mapNotNull { (k, v) ->
                        k.toLongOrNull()?.let { n ->
                            v.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }?.let { n to it }
                        }
                    }
                    ?.toMap(),
            )
        }.getOrElse { SessionsAnswer(null, null, null, L.t(R.string.server_api_reponse_sessions_illisible)) }
    }

    private fun com.google.gson.JsonObject.knownSessionIds(name: String): Set<Long> {
        // Entries that do not parse as Long are dropped, and a missing array gives an empty set.
        return getAsJsonArray(name)?.mapNotNull { it.asString.toLongOrNull() }?.toSet() ?: emptySet()
    }

    /** Propose les corrections puis les accepte toutes ; renvoie le message d'erreur, null si tout passe. */
    fun proposeAndAccept(id: String, author: String, edits: List<Edit>, projects: List<String>?, summary: String? = null): String? {
        val propose = com.google.gson.JsonObject().apply {
            addProperty("author", author)
            summary?.let { addProperty("summary", it) }
            // "edits" is left out when the list is empty, while a non-null but empty projects list
            // is still sent as an empty array.
            if (edits.isNotEmpty()) add("edits", com.google.gson.JsonArray().also { arr ->
                edits.forEach {
                    arr.add(com.google.gson.JsonObject().apply {
                        addProperty("i", it.index); addProperty("text", it.text)
                        addProperty("before", it.before); it.speaker?.let { s -> addProperty("speaker", s) }
                    })
                }
            })
            if (projects != null) add("projects", com.google.gson.JsonArray().also { arr ->
                projects.forEach { arr.add(it) }
            })
        }
        // If the proposal fails, its error is returned and the decide call is never made.
        request("POST", "${recordingPath(id)}/proposal", propose.toString()).error?.let { return it }
        val decide = com.google.gson.JsonObject().apply {
            addProperty("accept", "all")
            // "projects" is flagged for acceptance only when a projects list was part of the
            // proposal.
            if (projects != null) addProperty("projects", true)
        }
        // The two calls are not combined into one, so if this call fails the proposal has already
        // been posted, and only this error is returned.
        return request("POST", "${recordingPath(id)}/proposal/decide", decide.toString()).error
    }

    /** Renomme l'enregistrement à la main ; renvoie le message d'erreur, null sinon. */
    fun renameRecording(id: String, title: String): String? {
        val form = com.google.gson.JsonObject().apply {
            addProperty("display_title", title)
            // "manual" is always true here, marking the title as set by hand.
            addProperty("manual", true)
        }
        return request("POST", "${recordingPath(id)}/titles", form.toString()).error
    }
}
