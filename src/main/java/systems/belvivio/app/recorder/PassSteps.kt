/*
 * Builds the recorder's pass timeline from a map of mode names to state strings and an Info read
 * from the recording JSON: an optional imported step, then fast, deep, and one correction step
 * that stands for several corrected modes. Info.of parses the body once. steps, canRetranscribe,
 * canPrioritize and autoRunning then read only that Info and the versions map, so callers should
 * pass them the same snapshot. Each Step carries a state, an optional Status that fit can swap for
 * its short form and icon when space is tight, and the Tap the screen should act on.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.Clock
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recordings.QueuePlace
import systems.belvivio.app.sync.RecordingsDiff
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Chaîne des passes de l'enregistreur : rapide → précise → corrigée, plus la
 * transcription importée quand il y en a une.
 */
object PassSteps {

    /** Une étape de la timeline : sa barre, son état, ce qu'elle dit, le tap
     *  que l'on fait dessus. [mode] désigne la barre ; [loop] marque l'étape
     *  de correction. */
    data class Step(
        val mode: String,
        val label: String,
        val state: StepState,
        val status: Status?,
        val tap: Tap,
        /** L'étape de correction, qui regroupe plusieurs sous-passes. */
        val loop: Boolean = false,
        /** Ce qui se charge au tap : le mode lui-même pour une étape simple,
         *  la sous-passe corrigée pour la correction. */
        val target: String = mode,
    )

    /** Le tap possible sur une étape. NONE : rien. */
    enum class Tap { NONE, LOAD, PRIORITIZE, RETOUCH_STATE, HISTORY, CORRECT, WAIT, RETRANSCRIBE }

    /** Le mode que charge le tap sur [step]. */
    fun modeOf(step: Step): String = step.target

    /**
     * Le statut en toutes lettres si sa largeur, donnée par [measure], tient
     * dans [slotPx] ; sinon sa forme courte et son pictogramme.
     * @return la ligne qui tient, ou la forme courte avec le pictogramme.
     */
    fun fit(status: Status, slotPx: Float, iconPx: Float, measure: (String) -> Float): Pair<String, Icon?> =
        if (measure(status.text) <= slotPx) status.text to null else status.short to status.icon

    /** Le statut d'une étape : le texte entier, et sa forme courte. */
    data class Status(val text: String, val icon: Icon? = null, val short: String = text)

    /** Le pictogramme qui accompagne la forme courte d'un statut. */
    enum class Icon { CLOCK, CHECK, SKIP, ERROR }

    /**
     * The mode of the correction step. Its Tap loads Step.target instead, which is a real
     * corrected mode or "corrected".
     */
    const val CORRECT = "correct"
    const val HISTORY = "historique"
    const val PRIORITY = "prioritaire"
    const val RUNNING = "En cours"

    /** Les noms possibles de la passe corrigée, dans l'ordre où on les cherche. */
    val CORRECTED = listOf("corrected", "context", "retouched")

    /** Les libellés de l'étape de correction. */
    val CORRECT_LABEL get() = L.t(R.string.correct_corriger)
    /**
     * Declared with get(), so each read calls L.t again rather than keeping one string from object
     * initialisation.
     */
    val CORRECTED_LABEL get() = L.t(R.string.pass_steps_corrigee)

    /** Statuts communs des étapes. */
    val SKIPPED get() = L.t(R.string.pass_steps_sautee)
    val AUTOMATIC get() = L.t(R.string.live_text_automatique)
    val NOT_DONE get() = L.t(R.string.pass_steps_non_faite)
    val FAILED get() = L.t(R.string.card_pair_activity_echec)

    /** Le statut affiché pour la cause [reason] d'une correction non faite ;
     *  null pour une cause sans statut propre. */
    fun reasonStatus(reason: String?): Status? = when (reason) {
        // Only these causes get a status of their own. QUEUED, and any unknown or null cause,
        // yields null, so steps falls back to the retouched state.
        Reason.INTERRUPTED -> Status(L.t(R.string.pass_steps_interrompue))
        Reason.MANUAL -> Status(L.t(R.string.pass_steps_sur_demande))
        Reason.GAVE_UP -> Status(FAILED, Icon.ERROR)
        Reason.OFF -> Status(L.t(R.string.pass_steps_desactivee))
        // The long text says the correction waits for the phone, and the short form keeps only the
        // phone word, with the clock icon.
        Reason.PHONE -> Status(L.t(R.string.pass_steps_attend_telephone), Icon.CLOCK, L.t(R.string.pass_steps_telephone))
        Reason.RETRY -> Status(L.t(R.string.pass_steps_nouvel_essai), Icon.CLOCK, L.t(R.string.pass_steps_nouvel_essai))
        else -> null
    }

    /** Les causes de non-correction lues dans l'enregistrement. */
    object Reason {
        /**
         * steps never shows this cause as a status. It turns a finished deep pass with no
         * correction into a queued correction step.
         */
        const val QUEUED = "queued"
        /**
         * When steps is called with handsOver, this cause is treated like QUEUED. Without
         * handsOver, it shows the phone-waiting status.
         */
        const val PHONE = "phone"
        const val RETRY = "retry"
        const val GAVE_UP = "gave_up"
        const val INTERRUPTED = "interrupted"
        const val MANUAL = "manual"
        const val OFF = "off"
    }

    /** Le libellé de l'étape d'importation : d'où vient la transcription. */
    fun importedFrom(from: String?): String = when (from) {
        "otter" -> L.t(R.string.pass_steps_importee_otter)
        "plaud" -> L.t(R.string.pass_steps_importee_plaud)
        "pocket" -> L.t(R.string.pass_steps_importee_pocket)
        "granola" -> L.t(R.string.pass_steps_importee_granola)
        "fireflies" -> L.t(R.string.pass_steps_importee_fireflies)
        else -> L.t(R.string.pass_steps_transcription_importee)
    }

    /** Libellés de la retranscription. */
    val RETRANSCRIBE: String get() = L.t(R.string.pass_steps_retranscrire)
    val RETRANSCRIBE_TITLE: String get() = L.t(R.string.pass_steps_retranscrire_titre)
    val RETRANSCRIBE_DETAIL: String get() = L.t(R.string.pass_steps_retranscrire_detail)
    val RETRANSCRIBE_SENT: String get() = L.t(R.string.pass_steps_retranscription_demandee)

    /**
     * Retranscrire n'est possible que hors lecture seule, pour une
     * transcription importée dont l'audio est là, et tant qu'aucune passe
     * rapide ou précise n'est en file, en cours ou faite.
     */
    fun canRetranscribe(
        versions: Map<String, String>,
        info: Info,
        readOnly: Boolean,
    ): Boolean {
        // A missing imported block leaves hasAudio true, so only an explicit has_audio false
        // blocks retranscription here.
        if (readOnly || info.importedMode == null || !info.hasAudio) return false
        return listOf("fast", "deep").none {
            // A mode absent from versions is read as "none". Failed or skipped fast and deep
            // passes therefore still allow retranscription.
            StepState.of(versions[it] ?: "none") in
                setOf(StepState.QUEUED, StepState.RUNNING, StepState.DONE)
        }
    }

    /** Ce que l'on lit des transcripts d'un enregistrement. */
    data class Info(
        val times: Map<String, String> = emptyMap(),
        val retouches: List<Retouch> = emptyList(),
        val sealed: Boolean = false,
        val reason: String? = null,
        val importedFrom: String? = null,
        val importedMode: String? = null,
        /** L'audio est-il là ? Sinon la retranscription est impossible. */
        val hasAudio: Boolean = true,
    ) {
        companion object {
            /**
             * Gives null for a missing key, JSON null, an object or an array. A number or boolean
             * comes back as its string form.
             */
            private fun str(o: JsonObject, key: String): String? =
                o[key]?.takeIf { it.isJsonPrimitive }?.asString

            /**
             * runCatching turns a non-numeric primitive such as "abc" into null instead of an
             * exception.
             */
            private fun int(o: JsonObject, key: String): Int? =
                o[key]?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }

            /** [body] : le JSON de l'enregistrement (avec ou sans enveloppe
             *  `recording`). Un corps illisible donne [Info] par défaut. */
            fun of(body: String?): Info = try {
                if (body == null) Info() else {
                    // A body whose root is not an object throws here and ends in the catch, which
                    // returns the default Info.
                    var o = JsonParser.parseString(body).asJsonObject
                    // Unwraps an optional recording envelope, so both the wrapped and the bare
                    // recording give the same result.
                    o.getAsJsonObject("recording")?.let { o = it }
                    // With no transcripts object, nothing about an import is known, so hasAudio
                    // stays true and importedMode stays null.
                    val t = o.getAsJsonObject("transcripts") ?: return Info()
                    // Keeps only the transcript entries that are objects with an updated_at
                    // primitive. For example, {"fast":{"updated_at":"…"},"deep":3} gives a map
                    // with only "fast".
                    val times = t.entrySet().mapNotNull { (k, el) ->
                        if (el.isJsonObject) str(el.asJsonObject, "updated_at")?.let { k to it } else null
                    }.toMap()
                    val ret = t.getAsJsonObject("retouched")

                    Info(
                        times = times,
                        retouches = ret?.getAsJsonArray("history")?.mapNotNull { el ->
                            if (!el.isJsonObject) null else el.asJsonObject.let {
                                // History entries that are not objects are dropped. In the ones
                                // kept, each field may be null on its own.
                                Retouch(str(it, "at"), int(it, "changed"), int(it, "segments"), str(it, "model"))
                            }
                        } ?: emptyList(),
                        sealed = ret?.get("sealed")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                        reason = ret?.let { str(it, "reason") },
                        importedFrom = o.get("imported")?.takeIf { it.isJsonObject }?.asJsonObject?.let { str(it, "from") },
                        importedMode = t.keySet().firstOrNull { k -> k == "imported" },
                        hasAudio = o.get("imported")?.takeIf { it.isJsonObject }?.asJsonObject?.get("has_audio")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true,
                    )
                }
            } catch (e: Throwable) {
                // Catches every Throwable, so a malformed or unexpected body never reaches the
                // caller. It yields an empty Info.
                Info()
            }
        }
    }

    /** Une entrée de `transcripts.retouched.history`. */
    data class Retouch(val at: String?, val changed: Int?, val segments: Int?, val model: String?)

    // ── Libellés ────────────────────────────────────────────────────────

    /** Jour et heure d'un horodatage ISO, null s'il est absent ou illisible. */
    fun time(iso: String?, zone: TimeZone = TimeZone.getDefault()): String? = format(iso, "dd/MM HH:mm", zone)

    /** L'heure seule d'un horodatage ISO, null s'il est absent ou illisible. */
    fun clock(iso: String?, zone: TimeZone = TimeZone.getDefault()): String? =
        iso?.let(RecordingsDiff::parseIso)?.let { Clock.time(it, zone) }

    private fun format(iso: String?, pattern: String, zone: TimeZone): String? {
        val ms = iso?.let(RecordingsDiff::parseIso) ?: return null
        // Builds a new formatter on each call, with the app locale and the given zone. An instant
        // on the fifth of March at 14:07 in that zone prints "05/03 14:07".
        return SimpleDateFormat(pattern, L.locale()).apply { timeZone = zone }.format(Date(ms))
    }

    /** Une ligne d'historique de retouche : sa date et le nombre de
     *  répliques changées. */
    fun historyLine(r: Retouch, zone: TimeZone = TimeZone.getDefault()): String {
        val at = time(r.at, zone)
        // Stays null when the entry has no changed count. The line then shows only the date.
        val changed = r.changed?.let {
            // Three wordings by count: none, exactly one, or a formatted count for two or more.
            when (it) {
                0 -> L.t(R.string.pass_steps_aucune_replique_changee)
                1 -> L.t(R.string.pass_steps_1_replique_changee)
                else -> L.t(R.string.pass_steps_repliques_changees, it)
            } +
                (r.segments?.takeIf { it > 0 }?.let { L.t(R.string.share_activity_sur, it) } ?: "")
        }
        // Joins the date and count with " · ". If both are missing or unreadable, it falls back to
        // the generic retouch label.
        return listOfNotNull(at, changed).joinToString(" · ").ifEmpty { L.t(R.string.pass_steps_retouche) }
    }

    /** Le premier mode de [CORRECTED] achevé, ou null. */
    fun correctedMode(versions: Map<String, String>): String? =
        CORRECTED.firstOrNull { versions[it] == "done" }

    /** Le texte de base d'une correction : le corrigé achevé, à défaut la
     *  passe `deep` achevée, sinon null. */
    fun correctionBase(versions: Map<String, String>): String? =
        correctedMode(versions) ?: "deep".takeIf { versions["deep"] == "done" }

    /**
     * La timeline : l'importation si elle y est, la rapide, la précise, puis
     * l'étape de correction.
     */
    fun steps(
        versions: Map<String, String>,
        info: Info,
        current: String,
        readOnly: Boolean,
        fastOnly: Boolean,
        priority: Boolean,
        queue: Map<String, Int>,
        /** Avec la cause [Reason.PHONE], met la correction en file comme
         *  [Reason.QUEUED]. */
        handsOver: Boolean = false,
    ): List<Step> {
        // Always holds fast, deep and the correction step, in that order, with the imported step
        // first when there is one: three or four steps.
        val steps = mutableListOf<Step>()

        // L'étape importée, en premier.
        info.importedMode?.let { mode ->
            val state = StepState.of(versions[mode] ?: "done")
                // Une étape importée sans état se lit comme faite.
                .let { if (it == StepState.NONE) StepState.DONE else it }
            steps += Step(mode, importedFrom(info.importedFrom), state, null,
                when {
                    // LOAD wins when the import is finished and not on screen. A finished import
                    // that is already loaded can still offer RETRANSCRIBE if canRetranscribe
                    // allows it.
                    current != mode && state == StepState.DONE -> Tap.LOAD
                    canRetranscribe(versions, info, readOnly) -> Tap.RETRANSCRIBE
                    else -> Tap.NONE
                },
            )
        }

        // Avec une importation, une rapide sautée ne s'affiche pas comme sautée.
        val fastState = StepState.of("fast", versions).let { if (it == StepState.SKIPPED && info.importedMode != null) StepState.NONE else it }
        // Shared by all three passes. The priority flag marks every running or queued pass alike,
        // not only the one that was prioritised.
        fun waiting(mode: String, state: StepState): Status? = when (state) {
            StepState.RUNNING -> Status(
                if (priority) "En cours (prioritaire)" else "En cours",
                Icon.CLOCK,
                "En cours",
            )
            StepState.QUEUED -> {
                // queue maps a mode to its place in the queue. With no entry, both texts fall back
                // to the generic waiting label.
                val rank = queue[mode]
                Status(
                    (rank?.let(QueuePlace::inQueue) ?: L.t(R.string.devices_page_attente)) + if (priority) " (prioritaire)" else "",
                    Icon.CLOCK,
                    rank?.let { StepState.rank(it) } ?: L.t(R.string.devices_page_attente),
                )
            }
            StepState.FAILED -> Status(FAILED, Icon.ERROR)
            else -> null
        }
        val fastStatus = when (fastState) {
            // A finished fast pass needs no status line. Its row just offers LOAD.
            StepState.DONE -> null
            StepState.SKIPPED -> Status(SKIPPED, Icon.SKIP, SKIPPED)
            else -> waiting("fast", fastState)
        }
        steps += Step("fast", RecorderTimeline.label("fast"), fastState, fastStatus,
            when {
                // The fast step is never prioritisable from here. Only deep offers PRIORITIZE.
                fastState == StepState.DONE && current != "fast" -> Tap.LOAD
                else -> Tap.NONE
            },
        )

        // La profonde : toujours une étape.
        val deepState = StepState.of("deep", versions)
        val deepStatus = when (deepState) {
            StepState.DONE -> null
            else -> waiting("deep", deepState)
        }
        steps += Step("deep", RecorderTimeline.label("deep"), deepState, deepStatus,
            when {
                deepState == StepState.DONE -> if (current != "deep") Tap.LOAD else Tap.NONE
                // Checked only after DONE, so a queued deep pass offers PRIORITIZE unless the view
                // is read-only.
                deepState == StepState.QUEUED && !readOnly -> Tap.PRIORITIZE
                else -> Tap.NONE
            },
        )

        // La correction : un mode corrigé achevé fait foi, sinon l'état de
        // « retouched ».
        val corrected = correctedMode(versions)
        // Correction only makes sense after the deep pass has finished. Every correction branch
        // below first checks this flag.
        val done = deepState == StepState.DONE
        val stopped = info.reason == Reason.QUEUED || (info.reason == Reason.PHONE && handsOver)

        // Once a corrected mode is done, the retouched state is ignored, so a stale failure cannot
        // override it.
        var retouchedState = if (corrected != null) StepState.NONE else StepState.of("retouched", versions)
        // A stopped cause after deep is done shows as a queued correction, unless retouched is
        // already running.
        if (corrected == null && done && stopped && retouchedState != StepState.RUNNING) retouchedState = StepState.QUEUED
        val corrState = if (corrected != null) StepState.DONE else retouchedState
        // A cause is shown only while nothing is queued or running. After the forcing just above,
        // QUEUED and handed-over PHONE never reach reasonStatus.
        val causeStatus = if (corrected == null && done && retouchedState != StepState.QUEUED && retouchedState != StepState.RUNNING) reasonStatus(info.reason) else null
        // Order: finished correction, then the stated cause, then the queue or run state, then
        // "automatic" while deep is unfinished. Example: deep done, retouched none and no cause
        // give NOT_DONE.
        val corrStatus = when {
            corrected != null -> null
            causeStatus != null -> causeStatus
            retouchedState == StepState.QUEUED || retouchedState == StepState.RUNNING || retouchedState == StepState.FAILED ->
                waiting("retouched", retouchedState)
            // Deep is not done yet, so the correction will start on its own later. "Auto" is the
            // short form.
            !done -> Status(AUTOMATIC, Icon.CLOCK, "Auto")
            else -> Status(NOT_DONE)
        }

        // Also checked in order. A finished correction loads, read-only blocks everything,
        // fastOnly or an unfinished deep pass means waiting, and a plain or queued state offers
        // CORRECT.
        val correctTap = when {
            corrected != null -> if (current != corrected) Tap.LOAD else Tap.NONE
            readOnly -> Tap.NONE
            fastOnly || !done -> Tap.WAIT
            causeStatus == null && retouchedState != StepState.FAILED -> Tap.CORRECT
            else -> Tap.RETOUCH_STATE
        }
        steps += Step(CORRECT, CORRECTED_LABEL, corrState, corrStatus,
            correctTap, loop = true, target = corrected ?: "corrected",
        )

        return steps
    }

    /** Une correction automatique attend ou tourne : aucun mode corrigé
     *  achevé, et « retouched » en file ou en cours. */
    fun autoRunning(versions: Map<String, String>): Boolean =
        correctedMode(versions) == null &&
            StepState.of("retouched", versions).let { it == StepState.QUEUED || it == StepState.RUNNING }

    /** Priorisable : hors lecture seule, au moins une passe est en file. */
    fun canPrioritize(versions: Map<String, String>, readOnly: Boolean): Boolean =
        !readOnly && listOf("fast", "deep", "retouched", "context")
            .any { StepState.of(it, versions) == StepState.QUEUED }

    /** Libellés de la priorité. */
    val PRIORITIZE get() = L.t(R.string.pass_steps_passer_priorite)
    /**
     * Like the other labels, this reads L.t on each access.
     */
    val UNPRIORITIZE get() = L.t(R.string.pass_steps_retirer_priorite)
}
