/*
 * Decides when the phone may ask the Conclave server to retouch a sealed recording, gets the text
 * to hand over from RedactionFlow, posts it, and records the result in three SharedPreferences
 * files keyed by recording id. catchUp and catchUpOne both check mayAsk and then call attempt.
 * attempt stores the ask time in PREFS, runs askFor, stores any server retry date in RETRY and any
 * kept reason in ERRORS. ERRORS also holds the single NOTICE_AT time, so notifyIfNeeded warns at
 * most once a day across all recordings. catchUp drops entries older than seven days from all
 * three files.
 */
package systems.belvivio.app.recordings

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.time.OffsetDateTime
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.partage.HandOverPlan
import systems.belvivio.app.recorder.RedactionFlow
import systems.belvivio.app.recorder.RetouchState
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.Notice

/**
 * Demande au Conclave la retouche des enregistrements scellés : le téléphone
 * remet le texte confié, et les essais sont espacés.
 */
object SealedRetouch {
    /** Préférences des dates d'essai, une clé par enregistrement. */
    private const val PREFS = "sealed_retouch"

    /** Préférences des raisons d'arrêt et des dates d'avertissement. */
    private const val ERRORS = "sealed_retouch_errors"

    /** Préférences des dates de reprise données par le serveur. */
    private const val RETRY = "sealed_retouch_retry"

    /** Clé, dans [ERRORS], de la date du dernier avertissement de l'ensemble. */
    private const val NOTICE_AT = "notice_at"

    const val TASK = "retouch"

    /** Écart minimal entre deux essais d'une version remise en file. */
    const val MIN_GAP_MS = 60_000L

    /** Écart minimal entre deux avertissements. */
    const val NOTICE_EVERY_MS = 86_400_000L

    /** Délai avant un nouvel essai quand le serveur n'a pas donné de reprise. */
    const val ASK_AGAIN_MS = 21_600_000L

    /** Statuts d'une version qui attend encore sa retouche. */
    private val WAITING = setOf("none", "failed")

    /** Vrai si la raison d'arrêt attend une confirmation (boîte non confirmée ou changée). */
    fun needsAction(error: String?): Boolean =
        error != null && (error == HandOverPlan.BOX_UNCONFIRMED ||
            error == HandOverPlan.BOX_CHANGED)

    /**
     * Vrai s'il faut avertir pour cette raison : elle requiert un geste, et le
     * dernier avertissement, s'il y en a un, date d'au moins [NOTICE_EVERY_MS].
     */
    fun shouldNotify(error: String?, lastNotice: Long?, now: Long): Boolean =
        needsAction(error) && (lastNotice == null || now - lastNotice >= NOTICE_EVERY_MS)

    /** Date ISO-8601 en epoch ms, ou null. */
    fun epochMs(iso: String?): Long? =
        iso?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }

    /**
     * Vrai si l'on peut (re)demander la retouche. Une reprise donnée par le
     * serveur ([retryAt]) doit être passée. Une version remise en file
     * ([requeued]) attend [waitingSince] + [retryAfterS], puis [MIN_GAP_MS]
     * entre deux essais ; sinon, [ASK_AGAIN_MS] sépare deux essais.
     */
    fun mayAsk(
        lastAsk: Long?,
        retryAt: Long?,
        requeued: Boolean,
        waitingSince: Long?,
        retryAfterS: Int?,
        now: Long,
    ): Boolean {
        // A server retry date still in the future blocks the ask, whatever the other fields say.
        if (retryAt != null && now < retryAt) return false
        if (requeued) {
            // With waitingSince=100_000 and retryAfterS=30, readyAt is 130_000. A null
            // waitingSince counts as 0, which leaves only the retry delay counted from the epoch.
            val readyAt = (waitingSince ?: 0L) + (retryAfterS ?: 0) * 1000L
            if (now < readyAt) return false
            // A requeued version that was never asked goes as soon as it is ready.
            if (lastAsk == null) return true
            // Remise en file plus récente que le dernier essai : seul l'écart
            // minimal compte.
            if (waitingSince == null || lastAsk < waitingSince) {
                // Example: lastAsk=50_000 is before waitingSince=100_000, and now=130_000 gives a
                // gap of 80_000, at least MIN_GAP_MS, so the ask goes. When lastAsk is at or after
                // waitingSince, control falls through to the ordinary rules below.
                return now - lastAsk >= MIN_GAP_MS
            }
        }
        // Reaching this line with a retry date means that date has passed, so the ASK_AGAIN_MS
        // spacing is skipped.
        if (retryAt != null) return true
        // With no retry date, an id never asked goes at once; otherwise at least ASK_AGAIN_MS must
        // have passed since lastAsk.
        return lastAsk == null || now - lastAsk >= ASK_AGAIN_MS
    }

    /** Secondes d'attente (`retry_after_s`) du corps d'erreur, ou null (202 compris). */
    fun retryAfterS(raw: ServerApi.Raw): Int? =
        if (raw.code == 202) null
        else raw.errorBody?.let {
            // A body that is not a JSON object, or that lacks the field, gives null. The takeIf
            // drops zero or negative seconds, so callers only ever see a positive delay.
            runCatching { JsonParser.parseString(it).asJsonObject["retry_after_s"]?.asInt }.getOrNull()
        }?.takeIf { it > 0 }

    /** Dernière raison d'arrêt gardée pour cet enregistrement, ou null. */
    fun lastError(context: Context, id: String): String? =
        context.getSharedPreferences(ERRORS, Context.MODE_PRIVATE).getString(id, null)

    /**
     * Les scellés à soi dont une version retouchée attend sa retouche, et qu'on
     * peut redemander maintenant, au plus [limit].
     */
    fun pending(
        rows: List<ServerApi.Recording>,
        asked: Map<String, Long>,
        now: Long,
        limit: Int = 2,
        retries: Map<String, Long> = emptyMap(),
    ): List<String> = rows.asSequence()
        .filter { it.sealed && Recordings.isMine(it) }
        .mapNotNull { r ->
            r.versions.firstOrNull { v ->
                v.mode == "retouched" && v.handover && (v.auto || v.requeued) && v.status in WAITING
            }?.let { r to it }
        }
        .filter { (recording, version) ->
            mayAsk(
                asked[recording.id], retries[recording.id], version.requeued,
                version.waitingSince, version.retryAfterS, now,
            )
        }
        .map { it.first.id }
        .take(limit)
        .toList()

    /** Chemin de la retouche scellée de [id]. */
    fun path(id: String): String =
        "/api/audio/recordings/" + URLEncoder.encode(id, "UTF-8") + "/retouch/sealed"

    /** Message lisible de la réponse, ou null si la retouche est acceptée (202). */
    fun outcome(raw: ServerApi.Raw): String? = when {
        // Only 202 counts as accepted; every other code, even another 2xx, yields a message.
        raw.code == 202 -> null
        // 404 and 405 get a fixed message. Other codes fall back in turn from the server's error
        // body to the transport error, then to the unreachable message.
        raw.code == 404 || raw.code == 405 -> L.t(R.string.sealed_retouch_votre_conclave_ne_sait_pas)
        else -> raw.errorBody?.let { ErrorText.server(raw.code, it) }
            ?: raw.error
            ?: L.t(R.string.direct_mode_conclave_injoignable)
    }

    /** Demande la retouche de [id] ; renvoie la raison d'échec, ou null si elle est acceptée. */
    fun ask(context: Context, id: String, shownSha: String? = null, confirmedOnly: Boolean = false): String? {
        // The retry delay from askFor is dropped here; only attempt stores it.
        return askFor(context, id, shownSha, confirmedOnly).first
    }

    private fun askFor(
        context: Context,
        id: String,
        shownSha: String?,
        confirmedOnly: Boolean,
    ): Pair<String?, Int?> {
        val settings = AppSettings(context)
        // handOver gives either the text to send or a reason when nothing can be handed over.
        // confirmedOnly is passed through unchanged, and attempt always sets it to true.
        val (text, why) = RedactionFlow(context).handOver(id, "", shownSha, "retouch", confirmedOnly)
        if (text == null) {
            // Rien à remettre : on rend la raison.
            return Pair(
                why ?: L.t(R.string.transcript_activity_texte_non_confie),
                null,
            )
        }
        val server = ServerApi(settings.baseUrl, settings.deviceToken)
        val raw = server.call(
            "POST", path(id),
            JsonObject().apply { add("text", text) }.toString(),
        )
        // Both values come from the same response, and both are null on 202. An accepted request
        // therefore makes attempt clear any stored retry date.
        return Pair(outcome(raw), retryAfterS(raw))
    }

    /**
     * Demande la retouche des scellés en attente, puis oublie les essais de plus
     * de sept jours.
     *
     * @return combien de demandes ont été acceptées ce tour-ci.
     */
    fun catchUp(context: Context, rows: List<ServerApi.Recording>, now: Long = System.currentTimeMillis()): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only Long values are read as ask times; anything else is ignored here and removed by the
        // cleanup below.
        val lastAsks = prefs.all.mapNotNull { (id, v) -> (v as? Long)?.let { id to it } }.toMap()
        val retries = context.getSharedPreferences(RETRY, Context.MODE_PRIVATE)
            .all.mapNotNull { (id, v) -> (v as? Long)?.let { id to it } }.toMap()
        // count runs attempt for every pending id, each with its own network call and preference
        // writes, and tallies the accepted ones; pending caps the list at two.
        val asked = pending(rows, lastAsks, now, retries = retries).count { attempt(context, it, now) }
        // Les essais trop anciens (ou illisibles) sont oubliés, avec leurs
        // raisons et leurs reprises.
        val keepMs = 7 * 24 * 60 * 60 * 1000L
        // An entry is gone when its value is not a Long or is older than 604_800_000 ms. Ids tried
        // in this pass carry now, so they stay.
        val gone = prefs.all.filter { (_, v) -> (v as? Long)?.let { now - it <= keepMs } != true }
        if (gone.isNotEmpty()) {
            prefs.edit().also { ed -> gone.keys.forEach { ed.remove(it) } }.apply()
            // The same ids are removed from ERRORS and RETRY, so a reason or retry date does not
            // outlive its ask time; NOTICE_AT is not a key in PREFS and is left alone.
            context.getSharedPreferences(ERRORS, Context.MODE_PRIVATE).edit().also { ed -> gone.keys.forEach { ed.remove(it) } }.apply()
            context.getSharedPreferences(RETRY, Context.MODE_PRIVATE).edit().also { ed -> gone.keys.forEach { ed.remove(it) } }.apply()
        }
        return asked
    }

    /** Un essai pour un seul enregistrement, si [mayAsk] le permet. */
    internal fun catchUpOne(
        context: Context,
        id: String,
        now: Long = System.currentTimeMillis(),
        state: RetouchState? = null,
    ): Boolean {
        // A stored 0 and a missing key both mean never asked, which mayAsk sees as null.
        val lastAsk = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(id, 0L).takeIf { it > 0L }
        val retryAt = context.getSharedPreferences(
            RETRY, Context.MODE_PRIVATE,
        ).getLong(id, 0L).takeIf { it > 0L }
        // Without a state the version is treated as not requeued, so only the retry date and
        // ASK_AGAIN_MS apply.
        if (!mayAsk(
                lastAsk, retryAt, state?.requeued ?: false,
                state?.waitingSince, state?.retryAfterS, now,
            )
        ) return false
        return attempt(context, id, now)
    }

    /** Vrai si la retouche est due depuis le téléphone pour cet état. */
    internal fun due(state: RetouchState): Boolean = state.viaPhone &&
        (state.auto || state.requeued) &&
        state.status in WAITING &&
        state.deepDone

    private fun attempt(context: Context, id: String, now: Long): Boolean {
        // The ask time is written before the call, so even when the request throws, the next pass
        // sees this attempt and spaces the next one.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(id, now).apply()
        // Any exception becomes its class's simple name as the reason, with no retry delay.
        val (err, retry) = runCatching { askFor(context, id, null, true) }
            .getOrElse { Pair(it.javaClass.simpleName, null) }
        if (err != null) {
            val tenir = retry?.let { ", nouvel essai dans ${it} s" }.orEmpty()
            AppLog.append("retouche scellée : non lancée ($err)$tenir")
        }
        // A retry delay becomes an absolute date, now plus seconds times 1000. Without one, the
        // old date is removed, and the id goes back to the normal spacing.
        context.getSharedPreferences(RETRY, Context.MODE_PRIVATE)
            .edit().also { e ->
                if (retry != null) e.putLong(id, now + retry * 1000L) else e.remove(id)
            }.apply()
        // Seule une raison sans date de reprise, et qui contient une espace,
        // est gardée ; sinon l'ancienne est effacée.
        val noter = context.getSharedPreferences(ERRORS, Context.MODE_PRIVATE)
        // A simple class name from a caught exception holds no space, so it is not kept, and a
        // reason that comes with a retry date is not kept either.
        if (err != null && retry == null && err.contains(' ')) {
            noter.edit().putString(id, err).apply()
            notifyIfNeeded(context, err, now)
            return false
        }
        noter.edit().remove(id).apply()
        // This is called on every path, but shouldNotify only fires for the two confirmation
        // reasons, so a null error never warns.
        notifyIfNeeded(context, err, now)
        // True only when askFor reported acceptance.
        return err == null
    }

    /** Avertit, s'il le faut, au plus une fois par [NOTICE_EVERY_MS], sur le fil principal. */
    private fun notifyIfNeeded(context: Context, error: String?, now: Long) {
        val prefs = context.getSharedPreferences(ERRORS, Context.MODE_PRIVATE)
        // NOTICE_AT is one key for all recordings, so a warning for one id holds back warnings for
        // every other id for a day.
        val lastNotice = prefs.getLong(NOTICE_AT, 0L).takeIf { it > 0L }
        if (!shouldNotify(error, lastNotice, now)) return
        // The time is stored before the post, so a second failure in the same pass sees it and
        // stays silent.
        prefs.edit().putLong(NOTICE_AT, now).apply()
        val app = context.applicationContext
        // Posting moves the notice to the main looper whatever thread attempt runs on. The block
        // captures the application context, and error is non-null here because shouldNotify
        // required needsAction.
        Handler(Looper.getMainLooper()).post {
            Notice.failed(
                app, L.t(R.string.sealed_retouch_attend_un_geste, error!!),
            )
        }
    }
}
