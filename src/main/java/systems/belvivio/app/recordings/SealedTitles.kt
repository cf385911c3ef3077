/*
 * Turns sealed recordings into displayable titles and keeps what was opened in a local cache keyed
 * by hub id. signature() names the best finished sealed version, or the header. pending() and
 * untitled() pick the work to do: openReport() runs attempt() and resolve() in parallel, and
 * askTitles() asks the server for a new title. Every write to the cache is a load, merge and save
 * done under synchronized(this), so concurrent callers do not drop each other's entries.
 * deciphering(), unreadable() and unreadLine() turn the same inputs into the status shown to the
 * user.
 */
package systems.belvivio.app.recordings

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.HubJson
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.recorder.ContextPass
import systems.belvivio.app.recorder.RedactionFlow
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.KeyWords

/**
 * Les titres des enregistrements scellés : ouverts sur le téléphone (fiche,
 * sinon transcription, sinon en-tête) et gardés dans un cache local, clé = id hub.
 */
object SealedTitles {

    /** Ce que l'on sait d'un enregistrement scellé, clé = id hub. */
    data class Known(
        val signature: String,
        val title: String? = null,
        val summary: String? = null,
        /** Empreinte SHA-256 de la fiche ouverte. */
        val fiche: String? = null,
        /** Titre lu dans l'en-tête seul, faute de fiche ou de transcription. */
        val provisional: Boolean = false,
        /** Date de la dernière demande de titre. */
        val titleAsked: Long? = null,
        /** Ligne des locuteurs tirée de la transcription. */
        val speakers: SpeakerLine.Line? = null,
        /** La transcription a déjà été lue pour les locuteurs, avec ou sans résultat. */
        val speakersRead: Boolean = false,
        /** Auteur du titre, lu dans la fiche. */
        val titleBy: String? = null
    ) {
        /** Sans titre, ou avec un titre provisoire. */
        val untitled: Boolean get() = title.isNullOrBlank() || provisional
    }

    /** Préfixe de signature quand seul l'en-tête est scellé. */
    const val HEADER = "entete"

    /** Délai avant de redemander un titre. */
    const val ASK_AGAIN_MS = 6L * 60 * 60 * 1000

    /** Modes des versions, du meilleur au moins bon. */
    private val ORDER: List<String> = ContextPass.BEST_FIRST

    val UNREADABLE_TITLE: String
        get() = L.t(R.string.sealed_titles_enregistrement_scelle)

    /** Motifs affichés pour un enregistrement scellé non ouvert. */
    val NO_KEY: String
        get() = L.t(R.string.sealed_titles_cle_ce_telephone_absente_parametres)
    /**
     * never() matches causes by string equality against these getters, so a cause counts as final
     * only when it was produced by these same getters.
     */
    val NO_ACCESS: String
        get() = L.t(R.string.sealed_titles_pas_acces_depuis_cet_appareil)

    val NOT_FOR_YOUR_KEY: String
        get() = L.t(R.string.server_api_transcription_chiffree_bout_bout_pour)

    /** Vrai pour un motif définitif, qu'une nouvelle tentative ne changera pas. */
    fun never(cause: String?): Boolean =
        cause != null && (cause == NO_ACCESS || cause == NOT_FOR_YOUR_KEY)

    /**
     * Default motif of unreadable() when a key exists and the id was not refused.
     */
    val LATER: String
        get() = L.t(R.string.sealed_titles_ouverture_prochaine_connexion)

    /** Motif affiché pour un enregistrement scellé resté sans titre, ou null.
     * [failed] porte les causes des tentatives ; [closed] ceux que la clé de cet
     * appareil ne sait pas ouvrir ; [hasKey] dit si une clé existe. */
    fun unreadable(
        r: ServerApi.Recording,
        known: Known?,
        deciphering: Boolean,
        failed: Map<String, String>,
        closed: Set<String>,
        hasKey: Boolean
    ): String? {
        // Any cache entry, even one without a title, suppresses the motif, as does a server title
        // or an unsealed recording.
        if (deciphering || known != null || !r.displayTitle.isNullOrBlank() ||
            signature(r) == null
        ) return null
        return when {
            // Order matters: a missing key wins over a refusal, so failed[id] == NO_KEY with the
            // id also in closed still yields NO_ACCESS.
            !hasKey || failed[r.id] == NO_KEY -> NO_ACCESS
            r.id in closed -> NOT_FOR_YOUR_KEY
            else -> LATER
        }
    }

    /** Signature des éléments scellés : la meilleure version terminée et scellée
     * selon [ORDER] (« mode:sha256 »), sinon l'en-tête. null = non scellé. */
    fun signature(r: ServerApi.Recording): String? {
        if (!r.sealed) return null
        // Unfinished or unsealed versions never count toward the signature.
        val v = r.versions.filter { it.done && it.sealed }
        // ORDER is walked first, so the result follows ORDER and not the order of versions. If
        // ORDER lists A before B and both versions qualify, A wins even when B comes first in
        // versions.
        val best = ORDER.firstNotNullOfOrNull { mode -> v.firstOrNull { it.mode == mode } }
        return when {
            best != null -> "${best.mode}:${best.plainSha256.orEmpty()}"
            // The trailing colon keeps the "mode:hash" shape, so substringBefore(':') yields
            // HEADER and the "$HEADER:" prefix checks elsewhere match.
            r.headerSealed -> "$HEADER:"
            else -> null
        }
    }

    /** Le titre affichable : celui du serveur, sinon celui ouvert sur le
     * téléphone, sinon le titre brut. */
    fun title(r: ServerApi.Recording, known: Known?): String =
        r.displayTitle?.takeIf { it.isNotBlank() } ?: known?.title?.takeIf { it.isNotBlank() } ?: r.title

    /** Vrai si l'ouverture est attendue : le cache ne couvre pas la signature
     * courante, et l'enregistrement n'a ni échoué ni été refusé. */
    fun deciphering(
        r: ServerApi.Recording,
        known: Known?,
        failed: Set<String>,
        closed: Set<String>,
        canOpen: Boolean
    ): Boolean {
        // Nothing is awaited when opening is impossible, has already failed or been refused, or
        // the server already shows a title.
        if (!canOpen || r.id in failed || r.id in closed ||
            !r.displayTitle.isNullOrBlank()) return false
        val sig = signature(r) ?: return false
        if (known == null) return true
        // A cached entry with an older signature still counts as settled when it holds a real,
        // non-provisional title. Only untitled or provisional entries show as in progress.
        return known.signature != sig && (known.title.isNullOrBlank() || known.provisional)
    }

    /** Enregistrements scellés à ouvrir : (id, signature). */
    fun pending(
        rows: List<ServerApi.Recording>,
        cache: Map<String, Known>,
        limit: Int = 40
    ): List<Pair<String, String>> = rows.asSequence()
        .filter { it.displayTitle.isNullOrBlank() }
        .mapNotNull { r ->
            val sig = signature(r) ?: return@mapNotNull null
            // An id is reopened when its signature changed, when the server's fiche hash differs
            // from the cached one, or when its speakers were never read. The limit applies after
            // this filtering.
            val known = cache[r.id]
            // La fiche a changé depuis l'ouverture.
            val fiche = r.ficheSha256 != null && known != null && known.fiche != r.ficheSha256
            // Ouvert sans lire les locuteurs ; un en-tête seul n'en a pas.
            val speakers = known != null && !known.speakersRead && !sig.startsWith("$HEADER:")
            (r.id to sig).takeIf { known?.signature != sig || fiche || speakers }
        }
        .take(limit)
        .toList()

    /** Le serveur veut-il un nouveau titre scellé, sans que l'utilisateur ait
     * nommé l'enregistrement ? */
    fun retitleWanted(r: ServerApi.Recording, known: Known?): Boolean =
        r.sealedTitleWanted && r.titleBy != "user" && known?.titleBy != "user"

    /** Enregistrements à moi dont le titre est à demander : (id, mode), au plus
     * une fois par [ASK_AGAIN_MS]. */
    fun untitled(
        rows: List<ServerApi.Recording>,
        cache: Map<String, Known>,
        now: Long,
        limit: Int = 5
    ): List<Pair<String, String>> = rows.asSequence()
        .filter { it.sealed && it.displayTitle.isNullOrBlank() && Recordings.isMine(it) }
        .mapNotNull { r ->
            // Jamais ouvert : rien à demander.
            val known = cache[r.id] ?: return@mapNotNull null
            // Titled entries are skipped unless the server wants a new title that the user did not
            // set.
            if (!known.untitled && !retitleWanted(r, known)) return@mapNotNull null
            // Throttle: with titleAsked = t, a call at t + 5 h skips the id, and one at t + 7 h
            // asks again.
            known.titleAsked?.takeIf { now - it < ASK_AGAIN_MS }?.let { return@mapNotNull null }
            val sig = signature(r) ?: return@mapNotNull null
            val mode = sig.substringBefore(':')
            // Header-only and "fast" signatures never get a title request.
            if (mode == HEADER || mode == "fast") return@mapNotNull null
            // Le cache doit couvrir la signature courante.
            if (known.signature != sig) return@mapNotNull null
            r.id to mode
        }
        .take(limit)
        .toList()

    /** Ouvre la fiche, sinon la transcription, sinon l'en-tête, et en tire titre,
     * résumé et locuteurs. null = rien d'ouvrable. */
    fun resolve(
        signature: String,
        key: ByteArray,
        before: Known? = null,
        withSpeakers: Boolean = true,
        fetch: (String) -> String?
    ): Known? {
        // The mode part of the signature is also the path used to fetch the transcript.
        val body = signature.substringBefore(':')
        // Un en-tête seul n'a pas de fiche : on ne la demande pas.
        val rawFiche = if (body == HEADER) null else fetch("fiche")
        var ficheSha: String? = null
        // Any parse or decryption failure leaves fiche null without error. ficheSha is set only
        // once the decryption has succeeded.
        val fiche = rawFiche?.let {
            runCatching {
                val e = JsonParser.parseString(it).asJsonObject.getAsJsonObject("sealed")
                // L'empreinte porte sur les octets en clair de la fiche.
                val bytes = SealedText.plain(e, key)
                ficheSha = SealedText.sha256(bytes)
                JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
            }.getOrNull()
        }
        val titleBy = fiche?.let { text(it, "title_by") }
        var title = fiche?.let { text(it, "title") }
        var summary = fiche?.let { text(it, "summary") }
        var readable = fiche != null

        // Locuteurs déjà lus pour cette signature : repris du cache.
        val previous = before?.takeIf { it.speakersRead && it.signature == signature }
        var speakers = previous?.speakers
        var speakersRead = previous != null
        var headerIsReadable = false
        var provisional = false
        // The transcript is downloaded only when the fiche gave no title, or when speakers are
        // wanted and none are cached.
        if (body != HEADER && (title == null || (withSpeakers && previous == null))) {
            val clear = fetch(body)?.let {
                runCatching {
                    // Unsealed text is accepted as is.
                    if (SealedText.isSealed(it)) SealedText.open(it, key).body else it
                }.getOrNull()
            }
            val transcript = clear?.let { runCatching { HubJson.parseTranscript(it) }.getOrNull() }
            readable = readable || transcript != null
            if (transcript != null) {
                speakers = runCatching {
                    // clear is non-null here because transcript was parsed from it.
                    SpeakerLine.fromTranscript(JsonParser.parseString(clear!!).asJsonObject)
                }.getOrNull()
                // Marked as read even when fromTranscript failed, so later speakers() calls do not
                // retry.
                speakersRead = true
            }
            if (title == null) {
                title = transcript?.title?.trim()?.takeIf { it.isNotEmpty() }
                // A transcript summary is used only when the fiche gave no title either.
                if (summary == null) summary = transcript?.summary
            }
        }
        // En dernier recours, le titre de l'en-tête, marqué provisoire.
        if (title == null) {
            // Reached for header-only signatures too, since they skip both the fiche and the
            // transcript.
            title = fetch(HEADER)?.let {
                runCatching {
                    val e = JsonParser.parseString(it).asJsonObject.getAsJsonObject("sealed")
                    val bytes = SealedText.plain(e, key)
                    JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
                }.getOrNull()
            }?.let { entete -> headerIsReadable = true; text(entete, "title") }
            provisional = title != null
        }
        val shortSummary = summary?.let {
            // Whitespace runs collapse to one space and the text is cut to 240 chars, so "a\n\n
            // b" becomes "a b".
            val normalized = it.replace(Regex("\\s+"), " ").trim().take(240)
            normalized.takeIf { it.isNotEmpty() }
        }

        // Rien d'ouvert : pas d'entrée en cache.
        if (!readable && !headerIsReadable)
            // Nothing decrypted means no cache entry. A header that opened without a title still
            // yields an entry with a null title.
            return null

        // titleAsked is carried over so the request throttle survives a reopen.
        return Known(signature, title, shortSummary, ficheSha, provisional = provisional,
            titleAsked = before?.titleAsked, speakers = speakers, speakersRead = speakersRead,
            titleBy = titleBy)
    }

    /** Lit seulement les locuteurs d'un enregistrement déjà ouvert. null = rien
     * à lire. */
    fun speakers(
        signature: String,
        key: ByteArray,
        known: Known,
        fetch: (String) -> String?
    ): Known? {
        // Header-only signatures have no transcript, and speakers already read are not read again.
        if (signature.substringBefore(':') == HEADER || known.speakersRead) return null
        val blob = fetch(signature.substringBefore(':')) ?: return null
        val clear = runCatching {
            if (SealedText.isSealed(blob)) SealedText.open(blob, key).body else blob
        }.getOrNull() ?: return null
        val speakers = runCatching {
            SpeakerLine.fromTranscript(JsonParser.parseString(clear).asJsonObject)
        }.getOrNull()
        // speakersRead is set even when parsing gave null, so the transcript is read at most once.
        return known.copy(speakers = speakers, speakersRead = true)
    }

    /** Ajoute [found] au cache local. */
    fun store(context: Context, found: Map<String, Known>) {
        if (found.isEmpty()) return
        // Load, merge and save stay under one lock. For the same id, found overrides the cached
        // entry.
        synchronized(this) {
        OfflineStore.putSealedTitles(context, encode(load(context) + found))
        }
    }

    /**
     * Non-primitive or blank values count as absent.
     */
    private fun text(obj: JsonObject, key: String): String? {
        val value = obj.get(key)
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?.trim()
            ?: return null
        return value.takeIf { it.isNotEmpty() }
    }

    /** Cache local illisible : vide. Les entrées sans signature sont ignorées. */
    fun decode(json: String?): Map<String, Known> {
        if (json == null) return emptyMap()
        return runCatching {
            // Gson can fill a non-null Kotlin type with nulls, so entries without a value or
            // signature are dropped. Any parse error yields an empty map, and the next save
            // replaces the stored JSON.
            Gson().fromJson<Map<String, Known>>(json, TYPE).filterValues { it?.signature != null }
        }.getOrDefault(emptyMap())
    }

    fun encode(map: Map<String, Known>): String = Gson().toJson(map)
    fun load(context: Context): Map<String, Known> = decode(OfflineStore.sealedTitles(context))

    /** Renommage manuel d'un titre scellé déjà en cache. null si l'enregistrement
     * n'y est pas. */
    fun retitle(context: Context, id: String, title: String): Unit? {
        // Same lock as the other writers. Only the title changes, and fields such as provisional
        // are copied unchanged.
        synchronized(this) {
        val map = load(context)
        // Unit versus null tells the caller whether the id was cached.
        val known = map[id] ?: return null
        OfflineStore.putSealedTitles(context, encode(map + (id to known.copy(title = title))))
        return Unit
        }
    }

    fun open(context: Context, todo: List<Pair<String, String>>): Map<String, Known> =
        openReport(context, todo).found

    /** Résultat d'une ouverture : titres trouvés, motifs d'échec par id, et ids
     * que la clé de cet appareil n'ouvre pas. */
    data class Report(
        val found: Map<String, Known> = emptyMap(),
        val failed: Map<String, String> = emptyMap(),
        val closed: Set<String> = emptySet()
    )

    /** Ouvre [todo] (id, signature) en parallèle et garde ce qui s'est ouvert. */
    fun openReport(context: Context, todo: List<Pair<String, String>>): Report {
        if (todo.isEmpty()) return Report()
        val settings = AppSettings(context)
        /**
         * With no private key, every id fails with NO_KEY, which unreadable() turns into
         * NO_ACCESS.
         */
        val key = AudioKeyVault(context).privateKey()
            ?: return Report(failed = todo.associate { it.first to NO_KEY })
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        /**
         * At most four downloads and decryptions run at once.
         */
        val pool = Executors.newFixedThreadPool(4)
        try {
            // The cache is read once before the tasks start, to supply each id's previous entry.
            val cache = load(context)
            val futures = todo.map { (id, signature) ->
                pool.submit(Callable {
                    id to attempt(signature, key, cache[id]) { objet -> api.fetchTranscriptRaw(id, objet) }
                })
            }
            // A task that threw is dropped here. Its id then lands in silent with TRY_LATER.
            val done = futures.mapNotNull { runCatching { it.get() }.getOrNull() }
            val found = done.mapNotNull { (id, attempt) -> attempt.known?.let { id to it } }.toMap()
            val answered = done.map { it.first }.toSet()
            // Sans réponse : à retenter plus tard.
            val silent = todo.map { it.first }.filter { it !in answered }.associateWith { KeyWords.TRY_LATER }
            // failed gathers download errors of ids that opened nothing, plus the silent ids.
            val failed = done.filter { it.second.known == null && it.second.error != null }
                .associate { it.first to it.second.error!! } + silent
            // Fermés sans erreur : la clé de cet appareil ne les ouvre pas.
            val closed = done.filter { it.second.known == null && it.second.error == null }
                .map { it.first }.toSet()
            if (found.isNotEmpty()) {
                // The cache is reloaded inside the lock, so writes made while the tasks ran are
                // kept.
                synchronized(this) {
                OfflineStore.putSealedTitles(context, encode(load(context) + found))
                }
            }
            return Report(found, failed, closed)
        } finally {
            // Runs on every exit from the try block, so the pool is shut down and the key bytes
            // are zeroed even when an exception escapes.
            pool.shutdown()
            key.fill(0)
        }
    }

    /** Demande au serveur un titre scellé pour les enregistrements de
     * [untitled]. Retourne le nombre de demandes acceptées. */
    @Throws(UnsupportedEncodingException::class)
    fun askTitles(
        context: Context,
        rows: List<ServerApi.Recording>,
        now: Long = System.currentTimeMillis()
    ): Int {
        // untitled() applies the throttle, ownership, mode and signature checks before any
        // request.
        val todo = untitled(rows, load(context), now)
        if (todo.isEmpty()) return 0
        var asked = 0
        val s = AppSettings(context)
        val api = ServerApi(s.baseUrl, s.deviceToken)
        val flow = RedactionFlow(context)
        todo.forEach { (id, mode) ->
            val (note, err) = flow.handOver(id, mode, null, "title", true)
            if (note != null) {
                // The id is URL-encoded before being placed in the path.
                val enc = URLEncoder.encode(id, "UTF-8")
                val body = JsonObject().apply { add("text", note) }
                val r = api.call("POST", "/api/audio/recordings/$enc/title/sealed", body.toString())
                // Only a 202 answer counts as accepted.
                if (r.code == 202) asked++
                else AppLog.append("titre scellé : demande refusée (${r.code})")
            } else {
                AppLog.append("titre scellé : passe non confiée (${err ?: "?"})")
            }
            // La date de demande est notée, acceptée ou non.
            synchronized(this) {
            val line = load(context)
            val known = line[id]
            // An id removed from the cache meanwhile is not recreated.
            if (known != null) {
                OfflineStore.putSealedTitles(context,
                    encode(line + (id to known.copy(titleAsked = now))))
            }
            }
        }
        return asked
    }

    /** Une tentative d'ouverture : le titre trouvé, ou la première erreur de
     * téléchargement. */
    data class Attempt(val known: Known?, val error: String?)

    fun attempt(
        signature: String,
        key: ByteArray,
        before: Known?,
        withSpeakers: Boolean = true,
        fetch: (String) -> ServerApi.Raw
    ): Attempt {
        /**
         * error is written from the fetch callback, which resolve() calls several times in
         * sequence.
         */
        var error: String? = null
        val known = resolve(signature, key, before, withSpeakers) { path ->
            val raw = fetch(path)
            // Un 404 n'est pas une erreur ; seule la première erreur est gardée.
            if (raw.body == null && raw.code != 404 && error == null)
                // A positive code gives a server message, and any other code gives the transport
                // error or the unreachable text.
                error = if (raw.code > 0) ErrorText.server(raw.code, raw.errorBody)
                    else raw.error ?: L.t(R.string.direct_mode_conclave_injoignable)
            raw.body
        }
        /**
         * Errors are reported only when nothing opened. A fiche answered with 500 but a readable
         * header still yields a provisional title and no error.
         */
        return Attempt(known, error.takeIf { known == null })
    }

    /** La ligne « non ouverts » : la cause la plus fréquente en tient lieu ;
     * [retry] dit si une nouvelle tentative peut changer le verdict. */
    data class Unread(val text: String, val cause: String?, val retry: Boolean)

    fun unreadLine(failed: Map<String, String>, closed: Set<String>, offline: Boolean = false): Unread? {
        val n = failed.size
        /**
         * No failures means no line.
         */
        if (n == 0) return null
        // Hors-ligne : pas de cause à donner, la reconnexion suffira.
        if (offline) return Unread(L.plural(R.plurals.sealed_titles_reconnexion, n, n), null, false)
        /**
         * The most frequent cause wins, so {a:X, b:Y, c:X} gives X. On a tie, maxByOrNull keeps
         * the first maximum in iteration order.
         */
        val cause = failed.values.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        return Unread(L.plural(R.plurals.sealed_titles_pas_encore_ouverts, n, n), cause, true)
    }

    /**
     * Gson needs the full generic type, which is erased at runtime, to rebuild Known values
     * instead of raw maps.
     */
    private val TYPE = object : TypeToken<Map<String, Known>>() {}.type
}
