/*
 * Turns a transcription pass fetched from the relay into text sealed for the relay's box, or into
 * a named reason why nothing was sealed. run first reads the view and settles which box key to
 * use, refreshing the pin once if needed, then fetches and opens the pass. The conversation fiche
 * and the vault lexicon are added for the tasks that take them, and the result is sealed again for
 * the box. All access to keys, network and storage goes through Port. Plaintext and member keys
 * are zeroed once used.
 */
package systems.belvivio.app.partage

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.KeyPinning
import systems.belvivio.app.audio.Rescope
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.recorder.Redactions
import systems.belvivio.app.recorder.SealedCorrection
import systems.belvivio.app.ui.KeyWords
import systems.belvivio.audio.AudioEnvelope

/**
 * The hand-over, as a plan rather than a step of the use case. A pass's text is opened on the
 * device and sealed again for the relay's box, or the reason it cannot be is named.
 */
object HandOverPlan {

    /** What the hand-over gave: the text sealed for the box, or why nothing was sealed. */
    sealed class Given {
        /**
         * Holds the JSON object returned by Rescope.sealForBox, ready to send.
         */
        data class Text(val text: JsonObject) : Given()

        /** Nothing left the device. [why] says why; [transient] marks a failure that may pass. */
        data class Failed(val why: String, val transient: Boolean = false) : Given()
    }

    /** Tasks that also get the conversation fiche. */
    val WITH_FICHE = setOf("follow")

    /** Tasks that also get the vault lexicon. */
    val WITH_LEXICON = setOf(
        "correction",
        "follow",
        "document",
        "title",
        "retouch",
    )

    /** Passes tried in this order when neither the caller nor the server names a mode. */
    val BEST_FIRST = listOf(
        "corrected",
        "context",
        "retouched",
        "deep",
        "fast",
    )

    /**
     * Everything run needs from outside. run calls view first, then pinnedBox or refreshBox, then
     * pass and keys.
     */
    interface Port {
        /** The vault lexicon, or null when there is none. */
        fun vaultLexicon(): String? = null

        /** The box key pinned on this device, or null. */
        fun pinnedBox(): String?

        /** The box the user confirmed; by default the pinned one. */
        fun confirmedBox(): String? = pinnedBox()

        /** Read the picture once, and say why when there is none to read. */
        fun view(): Pair<Redactions.View?, String?>

        /** Refreshes the pinned box; null when the relay could not be reached. */
        fun refreshBox(): KeyPinning.Decision?

        /** Fetch the pass for a mode. */
        fun pass(mode: String): ServerApi.Raw

        // run opens the pass a second time only when this returns true.
        fun fetchConclaveKey(): Boolean

        /** Keys that open sealed passes; the member key is wiped after each use. */
        fun keys(): SealedOpen.Keys

        /** A one-line account; ignored by default. */
        fun log(line: String) {}
    }

    /**
     * The order of steps matters: view, then box, then confirmation, pass, mode, open, fiche,
     * lexicon, seal. Each step can end the run with a Failed.
     */
    fun run(
        port: Port,
        mode: String,
        shownSha: String?,
        task: String,
        /** Require the box to be the one the user confirmed. */
        confirmedOnly: Boolean = false,
    ): Given {
        val (view, fault) = port.view()
        // With no view there is nothing to check the box against, so the run stops with a
        // transient failure, using the port's reason when it gives one.
        if (view == null) return Given.Failed(fault ?: L.t(R.string.direct_mode_conclave_injoignable), true)
        // The pin decides which key the text is sealed for; a key new to this device is refused
        // and named.
        val (box, refused) = box(port, view)
        if (box == null) return refused ?: Given.Failed(BOX_UNREACHABLE, true)
        // This is an exact string match against the confirmed key, and a mismatch is not
        // transient: the user must act.
        if (confirmedOnly && port.confirmedBox() != box) {
            return Given.Failed(BOX_UNCONFIRMED, false)
        }

        val raw = port.pass(mode)
        // A body that fails to parse, or is not a JSON object, counts the same as no body.
        val body = raw.body?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
        val sealed = body?.get("sealed")?.takeIf { it.isJsonObject }?.asJsonObject
        if (body == null || sealed == null) {
            // A 404 always gives PASS_MISSING, even when raw.error is set. Any other code gives
            // the server's error text, or PASS_MISSING when there is none.
            val why = if (raw.code == 404) PASS_MISSING else raw.error ?: PASS_MISSING
            return Given.Failed(why, true)
        }

        // Without a mode, take the one the server names, else the best pass the view offers.
        var mode = mode.ifEmpty { body.get("mode")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty() }
        // For example, with an empty mode, no "mode" in the body, and view.passes holding "deep"
        // and "fast", the first match in BEST_FIRST is "deep".
        if (mode.isEmpty()) mode = BEST_FIRST.firstOrNull { it in view.passes }.orEmpty()
        if (mode.isEmpty()) return Given.Failed(PASS_MISSING, true)

        // Opened on the device and sealed again for the box; the plaintext is wiped afterwards.
        var plain: ByteArray? = null
        try {
            // Each open takes fresh keys from the port and wipes the member key afterwards, so the
            // retry below gets new keys.
            var outcome = open(port, sealed)
            // A missing key is fetched once, and the pass opened again.
            if (outcome is SealedOpen.Outcome.ConclaveKeyMissing && port.fetchConclaveKey()) {
                // The key is fetched at most once, so this retry happens at most once.
                outcome = open(port, sealed)
            }
            when (outcome) {
                // Refuse to forward text that differs from what was shown.
                is SealedOpen.Outcome.Opened -> {
                    val shown = outcome.plain
                    plain = shown
                    // A null shownSha skips the check. plain is already set at this point, so the
                    // finally block still wipes the text on this early return.
                    if (shownSha != null && SealedText.sha256(shown) != shownSha) {
                        return Given.Failed(SealedCorrection.STALE, false)
                    }
                }
                // The key was still missing after the retry, or fetchConclaveKey returned false.
                SealedOpen.Outcome.ConclaveKeyMissing -> return Given.Failed(CONCLAVE_KEY_MISSING, false)
                // Sealed for no key this device holds.
                is SealedOpen.Outcome.NotHere -> {
                    port.log(L.t(R.string.hand_over_plan_partage_texte_scelle_pour_aucune, outcome.names.joinToString(", ")))
                    return Given.Failed(if (outcome.memberKeyMissing) NO_MEMBER_KEY else NOT_HERE, false)
                }
            }

            // A fiche that is not there (404) is fine; an unreadable one stops the hand-over.
            val ficheOpen: Fiche.Opened? = if (task in WITH_FICHE) {
                // For a fiche that fails, its Given.Failed is returned as run's result, and the
                // pass plaintext is still wiped by the finally block.
                when (val open = fiche(port)) {
                    is Fiche.Opened -> open
                    Fiche.Absent -> null
                    is Fiche.Failed -> return open.why
                }
            } else {
                null
            }

            // The lexicon goes only with the tasks that use it; a lexicon that cannot be read
            // counts as none.
            val lexicon: String? = if (task in WITH_LEXICON) {
                // If vaultLexicon throws, or returns a blank string, the lexicon counts as absent.
                runCatching { port.vaultLexicon() }.getOrNull()?.takeIf { it.isNotBlank() }
            } else {
                null
            }
            val objects = JsonObject().apply {
                // The pass text is keyed by the resolved mode. For example, the payload can be
                // {"objects":{"deep":"…","fiche":"…","vault-lexicon":{"text":"…"}}}.
                addProperty(mode, plain.decodeToString())
                if (ficheOpen != null) {
                    addProperty("fiche", ficheOpen.plain.decodeToString())
                    // The fiche bytes are zeroed as soon as they are copied into the JSON string.
                    ficheOpen.plain.fill(0)
                }
                if (lexicon != null) add("vault-lexicon", JsonObject().apply { addProperty("text", lexicon) })
            }
            // The fiche and the lexicon are never sealed alone; they go in the same objects map as
            // the pass text.
            val payload = JsonObject().apply { add("objects", objects) }
            // Say whether the lexicon went along.
            if (task in WITH_LEXICON) port.log(
                "Hand-over for $task: vault lexicon ${if (lexicon != null) "included" else "absent"}"
            )
            // Sealed for the box the relay advertises, bound to the task.
            val sealedBox = Rescope.sealForBox(
                payload.toString().encodeToByteArray(),
                box,
                view.box,
                "unseal:$task",
            )
            // Only this path returns text, and it is reached only after the pass was opened.
            return Given.Text(sealedBox)
        } finally {
            // This runs on every exit, including the early returns and exceptions above.
            plain?.fill(0)
        }
    }

    /** The conversation fiche: absent is fine, but unreadable stops the send. */
    private sealed class Fiche {
        /**
         * A 404 for the fiche; run then goes on without it.
         */
        object Absent : Fiche()
        class Opened(val plain: ByteArray) : Fiche()
        /**
         * Carries the Given that run returns unchanged.
         */
        class Failed(val why: Given) : Fiche()
    }

    /**
     * Unlike run, this retries nothing: a missing conclave key fails right away.
     */
    private fun fiche(port: Port): Fiche {
        val raw = port.pass("fiche")
        // The 404 is checked before the body, so an absent fiche never needs a readable body.
        if (raw.code == 404) return Fiche.Absent
        val body = raw.body?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
        val sealed = body?.get("sealed")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return Fiche.Failed(Given.Failed(raw.error ?: PASS_MISSING, true))
        return when (val outcome = open(port, sealed)) {
            is SealedOpen.Outcome.Opened -> Fiche.Opened(outcome.plain)
            SealedOpen.Outcome.ConclaveKeyMissing -> Fiche.Failed(Given.Failed(CONCLAVE_KEY_MISSING, false))
            is SealedOpen.Outcome.NotHere -> Fiche.Failed(Given.Failed(if (outcome.memberKeyMissing) NO_MEMBER_KEY else NOT_HERE, false))
        }
    }

    private fun open(port: Port, sealed: JsonObject): SealedOpen.Outcome {
        val keys = port.keys()
        try {
            return SealedOpen.open(sealed, keys)
        } finally {
            // The member key is wiped whether the open succeeded or threw.
            keys.member?.fill(0)
        }
    }

    /**
     * The pinned key is passed to unb64u, and its kid is looked up among the box kids the view
     * offers. A bad key or any exception gives false.
     */
    private fun boxOffered(view: Redactions.View, pinned: String?): Boolean {
        if (pinned == null) return false
        return runCatching {
            view.box.contains(AudioEnvelope.kid(AudioEnvelope.unb64u(pinned)))
        }.getOrDefault(false)
    }

    /**
     * The pinned box when the view offers it, else the pin after one refresh, else the reason
     * there is none.
     */
    private fun box(port: Port, view: Redactions.View): Pair<String?, Given.Failed?> {
        // A view that offers no box cannot be fixed by a refresh, so this is not transient.
        if (view.box.isEmpty()) return null to Given.Failed(ShareRefusal.NO_BOX_KEY, false)
        val pinned = port.pinnedBox()
        if (boxOffered(view, pinned)) return pinned to null
        // The refresh result only picks the message. A null result means the relay was
        // unreachable, which is transient. A non-null result means the pin no longer matches,
        // which needs the user.
        val outcome = port.refreshBox()
        val repinned = port.pinnedBox()
        if (boxOffered(view, repinned)) return repinned to null
        return null to if (outcome == null) Given.Failed(BOX_UNREACHABLE, true) else Given.Failed(BOX_CHANGED, false)
    }

    /**
     * These messages are read through L.t on every access rather than stored once.
     */
    val BOX_CHANGED: String get() = L.t(R.string.hand_over_plan_conclave_change_confirmez_dans_parametre)

    val BOX_UNCONFIRMED: String get() = L.t(R.string.hand_over_plan_confirmez_dabord_conclave_dans_parametre)
    val BOX_UNREACHABLE: String get() = L.t(R.string.hand_over_plan_conclave_injoignable_reessayez_dans_inst)
    /**
     * Returned when the pass or fiche was sealed for a member key that this device lacks.
     */
    val NO_MEMBER_KEY: String get() = KeyWords.RESTORE
    val PASS_MISSING: String get() = L.t(R.string.hand_over_plan_transcription_introuvable_pour_linstant_)
    val CONCLAVE_KEY_MISSING: String get() = L.t(R.string.hand_over_plan_administrateur_doit_dabord_approuver_ce)
    val NOT_HERE: String get() = L.t(R.string.hand_over_plan_ce_telephone_ne_peut_pas)
}
