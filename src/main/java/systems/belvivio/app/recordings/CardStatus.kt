/*
 * Works out what a library card shows for a recording still being processed on the server: a step,
 * with an optional queue place, owner flag and server reason. The entry-level of() tries said(),
 * which reads the live progress frame and the entry's transcription flags, and falls back to
 * draft(), which reads the deep version rows of a provisional draft. label() turns a status into
 * localized text, inLine() and ordinal() spell the queue place, and the backdrop() overloads map a
 * status, a whole entry or an upload step to a HatchStage.
 */
package systems.belvivio.app.recordings

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.KeyRelease
import systems.belvivio.app.ui.HatchStage

/**
 * What a library card says about a recording the server is still working on, built from the
 * server's progress frame and the entry's own state.
 */
object CardStatus {
    /**
     * Every step has exactly one label in label() and one stage in the status backdrop(); both
     * when blocks are exhaustive, so a new step must be added to each.
     */
    enum class Step {
        /** Waiting in the queue; [Status.position] says where, when known. */
        QUEUED,

        /** A quick transcription pass is running. */
        TRANSCRIBING,

        /** A deep (or context) transcription pass is running. */
        DEEP,

        /** Waiting for the key to be released. */
        WAITING_KEY,

        /** Transcribed; waiting on a reader. */
        WAITING_READER,

        /** Only the title is still being written. */
        TITLING,

        /** The deep pass failed; the draft is what the quick pass wrote. */
        DEEP_FAILED,

        /** The deep pass was never started. */
        DEEP_MISSING,
    }

    /**
     * One card's situation. [mine] tells whether the recording is the user's own; [reason] carries
     * the server's cause for the waiting and stuck steps.
     */
    data class Status(
        val step: Step,
        val position: Int? = null,
        val mine: Boolean = true,
        val reason: String? = null,
    ) {
        /** A transcription pass is running right now. */
        val running: Boolean get() = step == Step.TRANSCRIBING || step == Step.DEEP
        /**
         * True only for QUEUED; WAITING_KEY and WAITING_READER are not counted as queued, though
         * backdrop() draws them the same way.
         */
        val queued: Boolean get() = step == Step.QUEUED

        /** Every step but a stuck draft animates the backdrop. */
        val shimmer: Boolean get() = step != Step.DEEP_FAILED && step != Step.DEEP_MISSING

        /** A draft whose deep pass failed or never started. */
        val draftStuck: Boolean get() =
            step == Step.DEEP_FAILED || step == Step.DEEP_MISSING
    }

    /**
     * These constants spell progress step names; only WAITING_READER is used as a when branch in
     * of(), while the other branches repeat the literal text.
     */
    const val DRAFT = "draft"

    const val SUMMARIZING = "summarizing"

    const val TITLING = "titling"

    const val WAITING_READER = "waiting_reader"

    /**
     * A getter rather than a stored value, so the string lookup runs again on every read.
     */
    val FIRST_SLOWER: String get() = L.t(R.string.card_status_premier_plus_long)

    /**
     * The live frame's step as a status. Null for a step that has no card status of its own.
     */
    fun of(progress: ServerApi.Progress?): Status? {
        if (progress == null) return null
        // A step not listed here, such as "summarizing", gives null. For "transcribing", any pass
        // other than "deep" or "context", including a null pass, counts as the quick pass.
        return when (progress.step) {
            "titling" -> Status(Step.TITLING)
            "queued" -> Status(Step.QUEUED, position = progress.position)
            "transcribing" -> Status(
                if (progress.pass != "deep" && progress.pass != "context") Step.TRANSCRIBING
                else Step.DEEP
            )
            // The reason picks the stuck step and rides along with it.
            "draft" -> Status(
                if (progress.reason == "deep_failed") Step.DEEP_FAILED
                else Step.DEEP_MISSING,
                reason = progress.reason,
            )
            // The reason is kept so that label() can choose between the author, conclave key and
            // key release texts.
            WAITING_READER -> Status(Step.WAITING_READER, reason = progress.reason)
            else -> null
        }
    }

    /**
     * Lists the six progress step names this file recognizes, including "summarizing", which of()
     * maps to null.
     */
    val STEPS: Set<String> = setOf("transcribing", "queued", "summarizing", "waiting_reader", "titling", "draft")

    /**
     * The card's status for a server-side entry that is not sealed: what the server said, or else
     * what the stored draft shows.
     */
    fun of(e: Entry): Status? = if (e.place != Place.SERVER || e.sealedCause != null) null else when {
        else -> said(e) ?: draft(e)
    }

    /** The status derived from the live progress frame and the entry's transcription state. */
    private fun said(e: Entry): Status? {
        // A null or unrecognized frame leaves p null, and the entry's own fields decide below.
        val p = of(e.progress)
        // A running pass outranks everything, including a pending key release.
        if (p != null && p.running) return p
        // Without a running pass, the key wait wins over any queued, titling or draft frame.
        if (e.waitingKey) return Status(Step.WAITING_KEY, mine = e.mine)
        // Summarizing is left to draft().
        if (e.progress?.step == "summarizing") return null
        // The frame does not say whose recording it is, so the entry's owner flag is copied in for
        // label().
        if (p?.step == Step.WAITING_READER) return p.copy(mine = e.mine)
        // Any remaining frame step (queued, titling, draft) is taken as the server sent it.
        if (p != null) return p
        return when {
            // With no usable frame: a pending transcript is TRANSCRIBING while work runs and
            // QUEUED otherwise; a ready transcript is DEEP while transcribing, QUEUED when it
            // holds a queue place, and null otherwise.
            e.transcript == Transcript.PENDING ->
                if (e.transcribing) Status(Step.TRANSCRIBING)
                else Status(Step.QUEUED, position = e.queuePlace?.position)
            e.transcript == Transcript.READY && e.transcribing -> Status(Step.DEEP)
            e.transcript == Transcript.READY && e.queuePlace != null ->
                Status(Step.QUEUED, position = e.queuePlace.position)
            else -> null
        }
    }

    /**
     * The status of a provisional draft, read from its deep version rows. Null when the entry is
     * not provisional.
     */
    fun draft(e: Entry): Status? {
        // CardLine.provisional decides from the transcript state and provisional title; when it
        // says no, this returns null.
        if (!CardLine.provisional(e.transcript, e.provisionalTitle)) return null
        // A summarizing frame means only the title is left, whatever the version rows say.
        if (e.progress?.step == "summarizing") return Status(Step.TITLING)
        if (e.transcript == Transcript.READY) {
            val versions = e.versions
                .filter { it.mode == "deep" || it.mode == "context" }
                .map { it.status }
            // Precedence is running, then waiting, then failed. Rows ["failed", "pending"] give
            // QUEUED, because a retry waiting in line counts before the earlier failure. With no
            // deep or context rows at all, the result is DEEP_MISSING.
            return when {
                versions.any { it in RUNNING } ->
                    Status(Step.DEEP)
                versions.any { it in WAITING } ->
                    Status(Step.QUEUED, position = e.queuePlace?.position)
                versions.any { it == "failed" || it == "error" } ->
                    Status(Step.DEEP_FAILED, reason = "deep_failed")
                // No deep row in progress or failed: the deep pass was never started.
                else -> Status(Step.DEEP_MISSING, reason = "deep_missing")
            }
        }
        // A provisional draft whose transcript is not READY is shown as writing its title.
        return Status(Step.TITLING)
    }

    /** Deep version statuses that mean the pass is running. */
    private val RUNNING = setOf("running", "processing", "claimed")

    /** Deep version statuses that mean the pass is waiting in line. */
    private val WAITING = setOf("pending", "queued", "uploaded")

    /**
     * For QUEUED with position 3 and priority, this joins the place-three text and the priority
     * text with " · ". With no position, the generic waiting text stands in for the place.
     */
    fun label(s: Status, priority: Boolean = false): String = when (s.step) {
        Step.QUEUED -> listOfNotNull(
            s.position?.let(::inLine) ?: L.t(R.string.card_status_en_attente),
            if (priority) L.t(R.string.queue_place_prioritaire) else null,
        ).joinToString(" · ")
        Step.TRANSCRIBING -> L.t(R.string.card_status_transcription_cours)
        Step.DEEP -> L.t(R.string.card_status_transcription_approfondie_cours)
        Step.WAITING_KEY -> KeyRelease.waitingLabel(s.mine)
        // An unknown or null reason falls back to the same key release text as WAITING_KEY, which
        // depends on s.mine.
        Step.WAITING_READER -> when (s.reason) {
            "no_author" -> L.t(R.string.card_status_attente_auteur)
            "conclave_key" -> L.t(R.string.card_status_attente_cle_conclave)
            else -> KeyRelease.waitingLabel(s.mine)
        }
        Step.TITLING -> L.t(R.string.card_status_redaction_titre)
        Step.DEEP_FAILED -> L.t(R.string.card_status_approfondie_echouee)
        Step.DEEP_MISSING -> L.t(R.string.card_status_approfondie_pas_lancee)
    }

    /**
     * The spoken place in the server queue: its own string for places one to five, an ordinal
     * beyond.
     */
    fun inLine(n: Int): String = when (n) {
        1 -> L.t(R.string.card_status_place_1)
        2 -> L.t(R.string.card_status_place_2)
        3 -> L.t(R.string.card_status_place_3)
        4 -> L.t(R.string.card_status_place_4)
        5 -> L.t(R.string.card_status_place_5)
        else -> L.t(R.string.card_status_place_n, ordinal(n))
    }

    /**
     * Re-read on each access, like FIRST_SLOWER.
     */
    val DECIPHERING: String get() = L.t(R.string.card_status_dechiffrement_transcription)

    val SUMMARY_WRITING: String get() = L.t(R.string.card_status_redaction_compte_rendu)

    /** The ordinal of [n] in French for a French locale, in English otherwise. */
    fun ordinal(n: Int): String =
        if (L.locale().language == "fr") {
            if (n == 1) "1re" else "${n}e"
        } else {
            // Only the last two digits decide the teen exception: 12 gives "12th", 22 gives "22nd"
            // and 111 gives "111th". In French, 1 gives "1re" and 3 gives "3e".
            val ten = n % 100
            val suffix =
                if (ten !in 11..13) {
                    when (n % 10) {
                        1 -> "st"
                        2 -> "nd"
                        3 -> "rd"
                        else -> "th"
                    }
                } else {
                    "th"
                }
            "$n$suffix"
        }

    /**
     * The backdrop stage for a status. A provisional draft shows DEEP while a pass runs and
     * PROVISIONAL otherwise; anything else follows the step.
     */
    fun backdrop(status: Status?, provisional: Boolean = false): HatchStage = when {
        // When provisional, only the running flag matters: DEEP_FAILED, QUEUED or null all show
        // PROVISIONAL.
        provisional -> if (status?.running == true) HatchStage.DEEP else HatchStage.PROVISIONAL
        else -> when (status?.step) {
            // A null status means nothing is pending, so the card looks ready; titling and stuck
            // drafts look ready too.
            null, Step.TITLING, Step.DEEP_FAILED, Step.DEEP_MISSING -> HatchStage.READY
            Step.QUEUED, Step.WAITING_KEY, Step.WAITING_READER -> HatchStage.QUEUED
            Step.TRANSCRIBING, Step.DEEP -> HatchStage.TRANSCRIBING
        }
    }

    /** The backdrop stage for a whole entry; a ready transcript counts as provisional. */
    fun backdrop(e: Entry): HatchStage =
        backdrop(of(e), e.transcript == Transcript.READY)

    /** The backdrop stage for an upload step. */
    fun backdrop(step: UploadSteps.Step): HatchStage = when (step) {
        // Upload steps come before any server status and map one to one onto their own stages.
        UploadSteps.Step.RETRIEVED -> HatchStage.FETCHING
        UploadSteps.Step.ENCRYPTING -> HatchStage.ENCRYPTING
        UploadSteps.Step.SENDING -> HatchStage.UPLOADING
        UploadSteps.Step.RECEIVED -> HatchStage.RECEIVED
        UploadSteps.Step.QUEUED -> HatchStage.QUEUED
    }
}
