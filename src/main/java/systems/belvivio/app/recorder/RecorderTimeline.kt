/*
 * Merges recordings stored on the phone with recordings reported by the server into one history,
 * newest first, then derives the processing stages shown for each row. merge pairs each local
 * entry with at most one server recording, and the private row function decides which side wins
 * for each field. towerStep, workerStep and stagesVersion map version statuses onto the four-value
 * Step. stages assembles these steps in display order, and current picks the first step that is
 * not finished. Everything is computed from its arguments, with no shared state.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/**
 * Projection pure de l'historique unifié (local téléphone + serveur) :
 * fusion par identité de session, libellé lisible, et déroulé visuel des
 * étapes — téléchargé → envoyé → transcrit → classée.
 */
object RecorderTimeline {
    /** Un enregistrement présent sur le téléphone. */
    data class Local(
        val sessionId: Long,
        val durationMs: Long?,
        val bytes: Long?,
        /** Identifiant serveur de l'envoi, s'il a eu lieu. */
        val uploadId: String?,
    )

    /** Une ligne de l'historique fusionné. */
    data class Row(
        val title: String?,
        val startMs: Long?,
        val startLocal: String?,
        val durationS: Double?,
        val onPhone: Boolean,
        val uploaded: Boolean,
        val versions: List<ServerApi.Version>,
        val transcribing: Boolean,
        val recordingId: String?,
        val summary: String?,
        /** Projets rattachés à l'enregistrement. */
        val projects: List<String> = emptyList(),
        val todoCount: Int = 0,
    ) {
        /**
         * True as soon as any version is done, so towerStep reports DONE even while another pass
         * is still queued or running.
         */
        val transcribed: Boolean get() = versions.any { it.done }

        /** Modes terminés, dans l'ordre de ContextPass.BEST_FIRST. */
        val readable: List<String> get() =
            ContextPass.BEST_FIRST.filter { m -> versions.any { it.mode == m && it.done } }
    }

    /** Vrai si le titre est absent, vide, ou un nom automatique daté
     *  (préfixe d'enregistreur suivi d'une date, ou « … JJ/MM HH:MM »). */
    fun provisional(title: String?): Boolean =
        title == null
            || title.isBlank()
            || Regex("^(Enregistreur|" + LegacyNames.OLD_TITLE_PREFIX + ")\\b.*\\d{2}/\\d{2}").containsMatchIn(title)
            || title.matches(Regex("^.{1,40} \\d{2}/\\d{2} \\d{2}:\\d{2}$"))

    /**
     * A local entry is matched first by its upload id and then by its session id. Each matched
     * server id is recorded so the server-only pass does not list it again.
     */
    fun merge(server: List<ServerApi.Recording>, local: List<Local>): List<Row> {
        val byUploadId = server.associateBy { it.id }
        // Server recordings without a session id can only match by upload id. If two server
        // recordings share a session id, associateBy keeps the last one.
        val bySessionId = server.filter { it.sessionId != null }.associateBy { it.sessionId }
        val usedServer = HashSet<String?>()
        val out = ArrayList<Row>()
        for (l in local) {
            // If a local uploadId does not exist on the server, the lookup falls back to the
            // session id instead of giving up. A local entry with no match still gets a row with
            // rec = null.
            val rec = l.uploadId?.let { byUploadId[it] } ?: bySessionId[l.sessionId]
            if (rec != null) usedServer.add(rec.id)
            out.add(row(rec, l))
        }
        // Server recordings that no local entry claimed become rows with onPhone = false.
        for (rec in server) if (rec.id !in usedServer) out.add(row(rec, null))
        // A row whose start is unknown sorts as 0, so it always lands after every dated row.
        out.sortByDescending { it.startMs ?: 0L }
        return out
    }

    /** Lit un horodatage ISO-8601 (fuseau Z ou ±HH:MM, fraction de seconde
     *  ignorée) ; null si absent ou illisible. */
    internal fun parseIso(value: String?): Long? {
        value ?: return null
        // Only whole-second timestamps with an explicit zone pass; a missing zone or a date-only
        // value returns null.
        val m = Regex("""^(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.\d+)?(Z|[+-]\d{2}:?\d{2})$""")
            .find(value) ?: return null
        // SimpleDateFormat's Z pattern expects an offset without a colon. For example "+02:00"
        // becomes "+0200" and "Z" becomes "+0000".
        val tz = m.groupValues[2].let { if (it == "Z") "+0000" else it.replace(":", "") }
        return runCatching {
            java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US)
                .parse(m.groupValues[1] + tz)?.time
        }.getOrNull()
    }

    /**
     * Session ids are seconds, so 1500 becomes 1500000 ms. The local id wins over the server's,
     * and the ISO date is used only when neither exists. A raw server title is dropped when
     * provisional() flags it. Duration prefers the server value over local milliseconds divided by
     * 1000.
     */
    private fun row(rec: ServerApi.Recording?, l: Local?): Row = Row(
        title = rec?.displayTitle ?: rec?.title?.takeIf { !provisional(it) },
        startMs = l?.sessionId?.times(1000) ?: rec?.sessionId?.times(1000) ?: parseIso(rec?.date),
        startLocal = rec?.date,
        durationS = rec?.durationSeconds ?: l?.durationMs?.div(1000.0),
        onPhone = l != null,
        uploaded = rec != null || l?.uploadId != null,
        versions = rec?.versions?.filter { it.status != "none" } ?: emptyList(),
        transcribing = rec?.versions?.any { it.status == "queued" || it.status == "running" } == true
            || rec?.status == "transcribing",
        recordingId = rec?.id ?: l?.uploadId,
        summary = rec?.summary,
        projects = rec?.projects ?: emptyList(),
        todoCount = rec?.todoCount ?: 0,
    )

    /**
     * Step order carries no meaning; current only checks for DONE.
     */
    enum class Step { WAITING, RUNNING, DONE, FAILED }

    /** Étape de transcription : faite si une version est terminée, en cours
     *  si une passe tourne, en échec si une version a échoué. */
    fun towerStep(row: Row): Step = when {
        // Branch order makes DONE beat RUNNING, and RUNNING beat FAILED, when versions disagree.
        row.transcribed -> Step.DONE
        row.transcribing -> Step.RUNNING
        row.versions.any { it.status == "failed" } -> Step.FAILED
        else -> Step.WAITING
    }

    /** Étape de classement, d'après le tagging des versions terminées. */
    fun workerStep(row: Row): Step {
        // Tagging values from versions that are not yet done are ignored.
        val taggings = row.versions.filter { it.done }.mapNotNull { it.tagging }
        return when {
            // One finished tagging is enough for DONE, even if another version's tagging failed.
            taggings.any { it == "done" } -> Step.DONE
            taggings.any { it == "failed" } -> Step.FAILED
            taggings.any { it == "pending" || it == "deferred" } -> Step.RUNNING
            else -> Step.WAITING
        }
    }

    /** Le déroulé des étapes d'une ligne, avec l'état de chacune. */
    fun stages(row: Row): List<Pair<String, Step>> {
        val out = ArrayList<Pair<String, Step>>()
        if (row.onPhone) out.add(L.t(R.string.recorder_timeline_telecharge) to Step.DONE)
        out.add(L.t(R.string.recorder_timeline_envoye) to if (row.uploaded) Step.DONE else Step.WAITING)
        // Without an upload, the list stops at the sending step, so current then points there.
        if (!row.uploaded) return out
        // Une étape par mode de version présent.
        var hasModeStage = false
        // Stages follow the fixed order fast, deep, retouched, whatever the order of row.versions.
        // The modes "context" and "corrected" get no stage here.
        listOf(
            "fast" to L.t(R.string.recorder_timeline_transcription_rapide_provisoire),
            "deep" to L.t(R.string.recap_document_transcription_complete),
            "retouched" to "Relue",
        ).forEach { (key, label) ->
            stagesVersion(row, key)?.let {
                // Setting this flag suppresses the generic transcription stage below.
                out.add(label to it)
                hasModeStage = true
            }
        }
        // Aucune version d'un mode connu : étape de transcription générique.
        if (!hasModeStage) out.add(L.t(R.string.key_release_transcription) to towerStep(row))
        // The classification stage always comes last, once the row has been uploaded.
        out.add(L.t(R.string.recorder_timeline_classee) to workerStep(row))
        return out
    }

    /** Étape de la première version du mode donné, null si aucune. */
    private fun stagesVersion(row: Row, key: String): Step? =
        row.versions.firstOrNull { it.mode == key }?.let {
            // Versions with status "none" were already removed in row(), so any other unknown
            // status maps to WAITING.
            when (it.status) {
                "done" -> Step.DONE
                "failed" -> Step.FAILED
                "running", "queued" -> Step.RUNNING
                else -> Step.WAITING
            }
        }

    /** Étape courante = la première non terminée (null si tout est fait). */
    fun current(row: Row): Pair<String, Step>? =
        stages(row).firstOrNull { it.second != Step.DONE }

    /** Libellé lisible d'un mode de version. */
    fun label(mode: String): String = when (mode) {
        "fast" -> L.t(R.string.recorder_timeline_rapide)
        "context" -> L.t(R.string.pass_steps_corrigee)
        "deep" -> L.t(R.string.recorder_timeline_approfondie)
        "corrected" -> L.t(R.string.pass_steps_corrigee)
        "retouched" -> L.t(R.string.pass_steps_corrigee)
        else -> mode
    }
}
