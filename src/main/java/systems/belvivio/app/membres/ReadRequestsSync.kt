/*
 * Polls the server's queue of read requests and settles each one with the access keys held on this
 * phone. run drives the sequence: fetch gathers the requests and the keys by id, autoAnswer
 * answers the admissible ones at once, and the rest are notified once each, with their titles
 * resolved by titles. answer serves both the automatic path and decisions made by hand. On success
 * it cancels the notification under the same idOf number that run posted it with.
 */
package systems.belvivio.app.membres

import android.content.Context
import android.content.Intent

import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.HubJson
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.CaseTags
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.partage.SealedHandOver
import systems.belvivio.app.recordings.SealedTitles
import systems.belvivio.app.sync.Notifications

/**
 * Récupère la file des demandes de lecture et tranche chaque demande avec la
 * connexion concernée : accord, refus, ou accord d'office quand il est admis.
 * Les demandes qui restent en file lèvent une notification et sont tranchées à la main.
 */
class ReadRequestsSync(context: Context) {

    private val ctx = context.applicationContext
    private val settings = AppSettings(ctx)
    /**
     * Lazy, so MembresApi is only built once fetch has passed the configuration check.
     */
    private val api by lazy { MembresApi(settings) }

    /** État frais : les demandes ouvertes, et les clés d'accès par identifiant. */
    data class Pending(
        val requests: List<ReadRequests.Request>,
        val keys: Map<String, MembresApi.AccessKey>
    )

    /** Relevé de la file et des connexions détenues ; null si l'appareil n'est pas configuré ou si la file n'a pu être lue. */
    fun fetch(): Pending? {
        if (!settings.isConfigured) return null
        val list = api.readRequests()
        /**
         * An unavailable queue gives an empty Pending rather than null, so run stops quietly at
         * its isEmpty check.
         */
        if (list.unavailable) return Pending(emptyList(), emptyMap())
        val requests = list.value ?: return null
        /**
         * An empty queue skips the access-key request entirely.
         */
        if (requests.isEmpty()) return Pending(emptyList(), emptyMap())
        /**
         * A failed key request gives an empty map; every request then lacks its key, and answer
         * reports the unknown-connection text for it. With duplicate ids, associateBy keeps the
         * last key.
         */
        val keys = api.accessKeys().value?.cles.orEmpty().associateBy { it.id }
        return Pending(requests, keys)
    }

    /**
     * Accorde d'office les demandes admissibles. Renvoie les autres, ainsi que celles
     * dont l'accord d'office a échoué : elles restent en file pour décision humaine.
     */
    fun autoAnswer(p: Pending): List<ReadRequests.Request> {
        val (needsHuman, autoAllowed) = ReadRequests.split(p.requests,
            { req -> CaseTags.themesOf(req) },
            { access -> p.keys[access]?.askThemes })
        val keepPending = ArrayList<ReadRequests.Request>()
        for (req in autoAllowed) {
            val out = answer(p, req, ReadRequests.Decision.ALLOW)
            // Échec : la demande reste en file, pour décision à la main.
            if (!out.ok) {
                AppLog.append("Lecture autorisée d’office pour ${req.assistant} : " + out.error)
                keepPending.add(req)
            }
        }
        // Requests needing a human come first, followed by the automatic ones whose answer failed.
        return needsHuman + keepPending
    }

    /**
     * Répond à une demande avec la connexion choisie ; une réponse réussie retire
     * la notification de la demande.
     */
    fun answer(p: Pending, r: ReadRequests.Request,
               d: ReadRequests.Decision): ReadRequests.Outcome {
        // ReadRequests.answer receives three steps: wrap the recordings' keys for the assistant,
        // send the body, and prepare read versions of the recordings.
        val out = ReadRequests.answer(r, d,
            { req ->
                val key = p.keys[req.access]
                if (key == null) L.t(R.string.read_requests_sync_connexion_inconnue_sur_ce_telephone)
                else TextKeys(ctx).wrapForAssistant(key.id, key.public, req.recordings)
            },
            { id, body ->
                // 404 et 409 ne comptent pas comme des échecs.
                val res = api.answerReadRequest(id, body)
                // Null here means no error; any other code passes the response's error through.
                if (res.code == 404 || res.code == 409) null else res.error
            },
            { req ->
                // Les titres ne sont lus que pour une demande portant sur plusieurs enregistrements.
                val titles = if (req.recordings.size > 1)
                    // A failed title lookup falls back to an empty map, so preparation still runs.
                    runCatching { titles(req) }.getOrDefault(emptyMap()) else emptyMap()
                // Each recording id goes through SealedHandOver, whose blob is uploaded with
                // prepareReadVersionRaw; that call's error becomes the result for the id.
                ReadRequests.prepareAll(req, titles) { id ->
                    SealedHandOver.call(ctx, id) { blob ->
                        api.prepareReadVersionRaw(req.id, id, blob)
                    }.error
                }
            })
        // Only a successful answer cancels the notification; a failure leaves it visible.
        if (out.ok) done(ctx, r.id)
        return out
    }

    // ---- Le titre des enregistrements ----

    /**
     * Le titre de chaque enregistrement de la demande : lu d'abord dans les titres
     * scellés de cet appareil, sinon dans l'enregistrement téléchargé, à défaut
     * le titre par défaut.
     */
    fun titles(r: ReadRequests.Request): Map<String, String> {
        // If the sealed store cannot load, every title is fetched from the server instead.
        val store = runCatching { SealedTitles.load(ctx) }.getOrDefault(emptyMap())
        // Built on each call from the current base URL and device token.
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        return r.recordings.associateWith { id ->
            val known = store[id]?.takeUnless { it.untitled }?.title
            known ?: runCatching {
                val raw = api.fetchRecordingRaw(id).body
                // Wraps the single raw recording as {"recordings":[…]} so the list parser can read
                // it, then takes its first element.
                val rec = raw?.let { HubJson.parseRecordings("{\"recordings\":[$it]}") }?.firstOrNull()
                    ?: return@runCatching null
                val sig = SealedTitles.signature(rec)?.let { body ->
                    SealedTitles.open(ctx, listOf(id to body))[id]
                }?.takeUnless { it.untitled }?.title
                // Fallback order: the opened sealed title, then a non-blank display title other
                // than UNTITLED, then a title built from the recording date.
                sig ?: rec.displayTitle?.takeIf { it.isNotBlank() && it != ReadRequests.Texts.UNTITLED }
                    ?: ReadRequests.untitled(rec.date)
            }.getOrNull() ?: ReadRequests.Texts.UNTITLED
        }
    }

    companion object {
        private const val STATE = "read_requests"
        private const val NOTIFIED = "notified"
        private const val ID_BASE = 0x1C000

        /**
         * The low 12 bits of the hash (0 to 4095) are added to 0x1C000. Example: hashCode 0x12345
         * gives 0x345, so the id is 0x1C345 = 115525.
         */
        fun idOf(requestId: String) = ID_BASE + (requestId.hashCode() and 0xFFF)

        /**
         * Répond d'office aux demandes admissibles, puis notifie les autres. Une demande
         * déjà notifiée ne l'est plus ; seules les 50 dernières clés notifiées sont gardées.
         */
        fun run(context: Context) {
            val ctx = context.applicationContext!!
            val sync = ReadRequestsSync(ctx)
            // Stops on an unconfigured device or an unreadable queue.
            val pending = sync.fetch() ?: return
            if (pending.requests.isEmpty()) return
            val needsHuman = sync.autoAnswer(pending)
            val state = ctx.getSharedPreferences(STATE, Context.MODE_PRIVATE)
            val notified = state.getStringSet(NOTIFIED, emptySet()) ?: emptySet()
            // Requests are compared by notifyKey, not by id.
            val toNotify = needsHuman.filterNot { ReadRequests.notifyKey(it) in notified }
            for (req in toNotify) {
                // Titles are resolved per request, which can mean network calls for each
                // notification.
                val p = ReadRequests.prompt(req, sync.titles(req))
                // With no items, the generic notification text is used.
                val body = if (p.items.isEmpty()) ReadRequests.Texts.NOTIFY_TEXT
                else p.items.joinToString("\n")
                // Tapping the notification opens MainActivity with the request id in the
                // READ_REQUEST extra.
                Notifications.post(ctx, "notify_approvals", "access_requests",
                    idOf(req.id), p.title, body,
                    Intent(ctx, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("systems.belvivio.app.extra.READ_REQUEST", req.id), icon = R.drawable.ic_file_note)
            }
            if (toNotify.isNotEmpty()) {
                // Stored only when something new was posted. The new keys are appended after the
                // stored ones, so they survive the trim to 50; the keys of requests still waiting
                // are kept ahead of the rest.
                state.edit().putStringSet(NOTIFIED,
                    (notified.sortedBy { k -> needsHuman.any { ReadRequests.notifyKey(it) == k } } + toNotify.map { ReadRequests.notifyKey(it) })
                        .toList().takeLast(50).toSet()).apply()
            }
        }

        /** Retire la notification d'une demande tranchée. */
        fun done(context: Context, requestId: String) =
            Notifications.cancel(context.applicationContext, idOf(requestId))
    }
}
