/*
 * Builds one status line per transcript variant from a recording detail JSON. parse finds the
 * transcripts object, walks LABELS in order and hands each present mode to line, which picks a
 * State, pill and detail from its status field. stamp shortens timestamps against the same now,
 * and why explains untouched variants; malformed pieces yield an empty list or an omitted line
 * rather than an error.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import systems.belvivio.app.Clock
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recordings.Recordings

/**
 * WHERE EVERY VARIANT STANDS — read off the recording detail JSON
 * (`transcripts.<mode>`). One line per mode present, in the order of
 * [LABELS].
 */
object VersionStatus {

    /** The modes worth showing, in display order (the fast base first). */
    private val LABELS = linkedMapOf(
        "fast" to L.t(R.string.recorder_timeline_rapide),
        "deep" to L.t(R.string.recorder_timeline_approfondie),
        "retouched" to L.t(R.string.transcript_activity_corrigee_automatique),
        "context" to L.t(R.string.version_status_corrigee_reecoute),
        "corrected" to L.t(R.string.pass_steps_corrigee),
    )

    /**
     * The queued and pending statuses both map to ASKED, and any status outside the five handled
     * ones, including a missing one, ends as NOT_ASKED.
     */
    enum class State { DONE, RUNNING, ASKED, NOT_ASKED, FAILED }

    data class Line(
        val mode: String,
        val label: String,
        val state: State,
        /** Short status pill, already human. */
        val pill: String,
        /** When it happened / why it waits — one muted line. */
        val detail: String,
    )

    /** Parse the detail JSON; empty when there is no transcripts object (degrade quietly). */
    fun parse(detailJson: String, now: Long = System.currentTimeMillis()): List<Line> {
        /**
         * runCatching absorbs both malformed text and a root that is valid JSON but not an object,
         * so either gives an empty list.
         */
        val root = runCatching { JsonParser.parseString(detailJson).asJsonObject }.getOrNull()
            ?: return emptyList()
        /**
         * Accepts the transcripts either wrapped in a recording object or directly at the top
         * level.
         */
        val recording = root.get("recording")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
        val transcripts = recording.get("transcripts")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return emptyList()
        /**
         * Output order follows LABELS, not the JSON: modes absent from transcripts are skipped,
         * and modes not in LABELS never appear.
         */
        return LABELS.mapNotNull { (mode, label) ->
            val t = transcripts.get(mode)?.takeIf { it.isJsonObject }?.asJsonObject
                ?: return@mapNotNull null
            line(mode, label, t, now)
        }
    }

    /**
     * Returns null for a missing key, a JSON null, an object or array, or a blank string, so
     * callers treat all of these as absent.
     */
    private fun str(o: JsonObject, key: String): String? =
        o.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    private fun line(mode: String, label: String, t: JsonObject, now: Long): Line {
        // When the date cannot be parsed, stamp returns null and the time simply drops out of the
        // detail.
        val updated = str(t, "updated_at")?.let { stamp(it, now) }
        val note = str(t, "note") // the server's reason for why a job waits
        // A missing status becomes "none", which falls to the else branch like any unknown value;
        // for failed and done the detail joins whichever of time and error or model exist with " ·
        // ", so a model "a/b/m1" shows as just "m1".
        return when (val status = str(t, "status") ?: "none") {
            "failed" -> Line(
                mode, label, State.FAILED,
                L.t(R.string.card_pair_activity_echec),
                listOfNotNull(updated, str(t, "error")).joinToString(" · "),
            )
            "running" -> Line(
                mode, label, State.RUNNING, "En cours",
                updated?.let { L.t(R.string.node_status_depuis, it) } ?: "",
            )
            "queued" -> Line(
                mode, label, State.ASKED,
                L.t(R.string.update_demandee),
                L.t(R.string.version_status_file_attente) +
                    (updated?.let { L.t(R.string.version_status_depuis, it) } ?: ""),
            )
            "pending" -> Line(
                mode, label, State.ASKED,
                L.t(R.string.update_demandee),
                str(t, "retry_at")?.let { stamp(it, now) }
                    ?.let { L.t(R.string.version_status_attente_nouvel_essai, it) }
                    ?: L.t(R.string.version_status_attente_son_tour),
            )
            "done" -> Line(
                mode, label, State.DONE,
                L.t(R.string.version_status_faite),
                listOfNotNull(updated, str(t, "model")?.substringAfterLast('/')).joinToString(" · "),
            )
            else -> Line(mode, label, State.NOT_ASKED,
                L.t(R.string.version_status_pas_demandee), why(mode, note))
        }
    }

    /** Why an untouched variant waits — the indexer's own note when it has
     * one, otherwise the default for this mode. */
    private fun why(mode: String, note: String?): String = when {
        // && binds tighter than ||, so either marker phrase in the note triggers the fixed
        // replacement message instead of the note itself.
        note != null && note.contains(L.t(R.string.version_status_se_demande)) ||
            note?.contains("la demander") == true ->
            L.t(R.string.version_status_retouche_faite_sur_votre_conclave)
        // Any other non-null note is shown verbatim; only a null note falls back to the per-mode
        // default.
        note != null -> note
        else -> when (mode) {
            "retouched" -> L.t(R.string.version_status_elle_se_lance_depuis_letape)
            "corrected" -> L.t(R.string.version_status_creee_par_retouche_ou_premiere)
            "fast" -> L.t(R.string.version_status_pas_passe_rapide_pour_cet)
            else -> L.t(R.string.version_status_pas_encore_lancee)
        }
    }

    /**
     * Days are compared as yyyyMMdd strings in the default time zone, so a stamp from earlier
     * today gets only a time, while one from late yesterday, even an hour ago, gets the date
     * pattern.
     */
    private fun stamp(iso: String, now: Long): String? {
        val ts = Recordings.parseDate(iso) ?: return null
        val sameDay = SimpleDateFormat("yyyyMMdd", L.locale()).format(Date(now)) ==
            SimpleDateFormat("yyyyMMdd", L.locale()).format(Date(ts))
        return if (sameDay) "à ${Clock.time(ts)}"
        else "le ${java.text.SimpleDateFormat(L.t(R.string.share_activity_mmm_hh_mm), L.locale()).format(Date(ts))}"
    }
}
