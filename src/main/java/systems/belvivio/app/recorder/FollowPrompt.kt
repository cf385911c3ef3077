/*
 * Turns a recording's follow-state JSON into plain Kotlin values and decides from them what the
 * reading page shows. state() unwraps the body and passes the follows object to of(), which builds
 * a State. waitMs, prompt, menu, shown, area and replacedToast read that State together with view
 * flags the caller keeps, such as the dismissed revision, the closed undo key and the seen stamp.
 * No mutable state is held, so the functions can be called in any order. The body builders only
 * produce the JSON sent to path().
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.time.OffsetDateTime

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Follow state of a recording, read as a pure reader: it reads a body it is
 * handed and says which question to ask the reader. The requests themselves
 * are made elsewhere.
 */
object FollowPrompt {

    // Wire values of a document's sync state.
    const val CURRENT = "current"
    /**
     * OUTDATED and UPDATING are both keys of the documents object, holding id lists, and values
     * that mark() turns into notices.
     */
    const val OUTDATED = "outdated"
    const val UPDATING = "updating"
    /**
     * USER in title or summary adds a kept-text line to the prompt.
     */
    const val USER = "user"

    /** The edits the delivery replaced elsewhere, and when. */
    data class Replaced(val count: Int, val at: String?)

    /** A proposal to confirm. */
    data class Proposal(
        val title: Boolean,
        val summary: Boolean,
        val sealed: Boolean,
        val rebase: Boolean,
        val at: String?
    )

    /** An undoable regeneration. */
    data class Undo(val at: String?)

    /** The next batch and its revision. */
    data class Batch(val dueAt: String?, val rev: Int)

    /**
     * The recording's follows state. A missing `rev` reads as 0.
     */
    data class State(
        val rev: Int,
        val title: String,
        val summary: String,
        val outdatedDocs: List<String>,
        val updatingDocs: List<String>,
        val propose: Boolean,
        val sealed: Boolean = false,
        val stale: Boolean = false,
        val batch: Batch? = null,
        /** Reprocessing with no textual change: counts as updating, so it
         *  gives neither a menu nor a prompt. */
        val regenerating: Boolean = false,
        /** The edits the delivery replaced elsewhere. */
        val replaced: Replaced? = null,
        val undo: Undo? = null,
        /** The newest proposal to confirm. */
        val proposal: Proposal? = null
    ) {
        /**
         * Any one of the three cases makes updating true, for example summary == "updating" with
         * title "current". While it is true, waitMs returns null, menu is false and shown() hides
         * everything else.
         */
        val updating: Boolean
            get() = regenerating || title == UPDATING || summary == UPDATING
    }

    /** The banner question asked to the reader, and what is concerned. */
    data class Prompt(val question: String, val lines: List<String>)

    /** What the follow block shows. */
    data class Shown(val updating: Boolean, val undo: Boolean, val proposal: Proposal?)

    /** What the follow block occupies in the reading page: nothing, the
     *  progress, the proposal, the question, the failure, or the undo. */
    enum class Area { NONE, UPDATING, PROPOSAL, QUESTION, FAILURE, UNDO }

    /** The follow route of a recording. */
    fun path(id: String) = "/api/audio/recordings/$id/follow"

    /** The "regenerate" POST body. */
    fun regenerateBody(): String =
        JsonObject().apply { addProperty("regenerate", true) }.toString()

    /** The "undo" POST body — takes back the last regeneration. */
    fun undoBody(): String =
        JsonObject().apply { addProperty("undo", true) }.toString()

    /** The proposal POST: take or keep. */
    fun proposalBody(take: Boolean): String =
        JsonObject().apply { addProperty("proposal", if (take) "take" else "keep") }.toString()

    /**
     * Reads the follows state of a recording. The field is looked for under
     * `recording` when the body has one, else at the top level. Unreadable
     * body: no state.
     */
    fun state(body: String?): State? {
        return try {
            if (body == null) return null
            val root = JsonParser.parseString(body).asJsonObject
            // A recording member that is present but not an object throws; the catch then returns
            // null for the whole body.
            val rec = root.getAsJsonObject("recording") ?: root
            // A missing or non-object follows value reaches of() as null, so the result is null.
            of(rec.get("follows")?.takeIf { it.isJsonObject }?.asJsonObject)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Takes a follows object that is already parsed. Every field except rev falls back to a
     * default, so a partial object still gives a State.
     */
    fun of(f: JsonObject?): State? {
        return try {
            if (f == null) return null
            // The documents object is optional; idList gives empty lists when it is null.
            val docs = objectField(f, "documents")
            // A non-numeric rev such as "abc" makes asInt throw, and the catch below turns the
            // whole state into null.
            val rev = intField(f, "rev") ?: 0
            State(
                rev = rev,
                title = stringField(f, "title") ?: CURRENT,
                summary = stringField(f, "summary") ?: CURRENT,
                outdatedDocs = idList(docs, OUTDATED),
                updatingDocs = idList(docs, UPDATING),
                propose = flagField(f, "propose"),
                sealed = flagField(f, "sealed"),
                stale = flagField(f, "stale"),
                batch = objectField(f, "batch")?.let { b ->
                    Batch(stringField(b, "due_at"), intField(b, "rev") ?: rev)
                },
                regenerating = flagField(f, "regenerating"),
                replaced = objectField(f, "replaced")?.let { r ->
                    Replaced(intField(r, "count") ?: 0, stringField(r, "at"))
                },
                undo = objectField(f, "undo")?.let { u -> Undo(stringField(u, "at")) },
                proposal = objectField(f, "proposal")?.let { p ->
                    Proposal(
                        flagField(p, "title"), flagField(p, "summary"), flagField(p, "sealed"),
                        flagField(p, "rebase"), stringField(p, "at")
                    )
                }
            )
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * JSON null is not a primitive, so it reads as missing; numbers come back in their text form.
     */
    private fun stringField(o: JsonObject?, k: String): String? =
        o?.get(k)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Missing or non-primitive values read as false. A string primitive is true only for text that
     * Boolean.parseBoolean accepts, so "yes" is false.
     */
    private fun flagField(o: JsonObject?, k: String): Boolean =
        o?.get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    /**
     * Only non-primitive values become null; a non-numeric primitive throws to the caller's catch.
     */
    private fun intField(o: JsonObject?, k: String): Int? =
        o?.get(k)?.takeIf { it.isJsonPrimitive }?.asInt

    private fun objectField(o: JsonObject, k: String): JsonObject? =
        o.get(k)?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Numeric ids are kept as text, while nulls and nested values in the array are dropped.
     */
    private fun idList(docs: JsonObject?, k: String): List<String> =
        docs?.get(k)?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString } ?: emptyList()

    /** Epoch milliseconds of an ISO date, or null. */
    fun epochMs(iso: String?): Long? =
        if (iso == null) null
        else try { OffsetDateTime.parse(iso).toInstant().toEpochMilli() } catch (e: Throwable) { null }

    /** Time still to wait before asking — null when not due at all. */
    fun waitMs(s: State?, now: Long): Long? {
        // There is nothing to wait for when there is no proposal to make or an update is running.
        if (s == null || !s.propose || s.updating) return null
        val due = epochMs(s.batch?.dueAt)
        // A due date 5000 ms ahead gives 5000, and one 2000 ms past gives 0.
        if (due != null) return (due - now).coerceAtLeast(0L)
        // No batch, or a due date that cannot be parsed, means due at once.
        return 0L
    }

    /**
     * The prompt to give, or null. `now` is a parameter so the due-date
     * decision stays a pure function. `waitMs == null` means "asks
     * nothing", `waitMs == 0` means "due": the banner appears.
     */
    fun prompt(s: State?, dismissedRev: Int, now: Long = System.currentTimeMillis()): Prompt? {
        // The banner is asked once per revision: rev 3 with dismissedRev 3 gives null, and rev 4
        // goes on.
        if (s == null || s.rev <= dismissedRev) return null
        // Both null (not asking) and a positive wait stop here; only exactly 0 asks.
        if (waitMs(s, now) != 0L) return null
        // The lines can be empty when neither text is user-kept; the question is still returned.
        val lines = buildList {
            if (s.title == USER) add(L.t(R.string.follow_ligne_titre_garde))
            if (s.summary == USER) add(L.t(R.string.follow_ligne_resume_garde))
            // The proposed line is added once, even when both title and summary are kept.
            if (s.title == USER || s.summary == USER) {
                add(L.t(R.string.follow_ligne_proposee))
            }
        }
        return Prompt(L.t(R.string.follow_contenu_change), lines)
    }

    /** The menu shows for stale follows that are not updating: one action
     *  at a time. */
    fun menu(s: State?): Boolean {
        return s != null && s.stale && !s.updating
    }

    /** What the follow block shows. Updating takes the whole block; the undo
     *  shows until it is closed; a proposal shows when it concerns the title
     *  or the summary and is not a rebase. */
    fun shown(s: State?, undoClosed: String?): Shown {
        if (s == null) return Shown(false, false, null)
        if (s.updating) return Shown(true, false, null)
        // Closing stores undoKey, so an undo with stamp "T1" stays hidden while undoClosed is
        // "T1", and a later undo stamped "T2" shows again.
        val undo = s.undo != null && undoKey(s.undo) != undoClosed
        val proposal = s.proposal?.takeIf {
            (it.title || it.summary) && !it.rebase
        }
        return Shown(false, undo, proposal)
    }

    /** The area to show, by precedence. `prompted` = the banner is up;
     *  `failed` = an action failed. */
    fun area(s: State?, prompted: Boolean, failed: Boolean, undoClosed: String?): Area {
        if (s == null) return Area.NONE
        val shown = shown(s, undoClosed)
        // Cases are checked in order, so updating beats a proposal, and a proposal beats failure,
        // question and undo.
        return when {
            shown.updating -> Area.UPDATING
            shown.proposal != null -> Area.PROPOSAL
            // A failure shows only where an action could have been taken, meaning the banner or
            // the stale menu; otherwise it falls through to question, undo or nothing.
            failed && (prompted || s.stale) -> Area.FAILURE
            prompted -> Area.QUESTION
            shown.undo -> Area.UNDO
            else -> Area.NONE
        }
    }

    /** The key of an undo, to close it: its stamp, or a fallback value. */
    fun undoKey(u: Undo): String = u.at ?: "undo"

    /** The replacements the delivery did elsewhere, when there are some
     *  AND they have not been seen yet. */
    fun replacedToast(s: State?, seenAt: String?): Replaced? {
        val r = s?.replaced ?: return null
        if (r.count <= 0) return null
        // A null stamp equals a null seenAt, so the toast shows only when the stamp differs from
        // the one last seen.
        return if ((r.at ?: "") == (seenAt ?: "")) null else r
    }

    /** The proposal's title and summary texts, for the dialog that confirms;
     *  null when neither is there. */
    fun proposalText(body: String?): Pair<String?, String?>? {
        return try {
            if (body == null) return null
            // The proposal is read at the top level of this body, not under recording. A
            // non-object value throws and ends in null.
            val p: JsonObject = JsonParser.parseString(body).asJsonObject
                .getAsJsonObject("proposal") ?: return null
            val pair = Pair(proposalTextField(p, "title"), proposalTextField(p, "summary"))
            // One side of the pair may still be null when only that text is missing.
            if (pair.first == null && pair.second == null) null else pair
        } catch (e: Throwable) {
            null
        }
    }

    /** A proposal text field: missing, non-primitive or blank is null,
     *  never an empty string. */
    private fun proposalTextField(p: JsonObject, key: String): String? {
        // Numeric values become text; whitespace-only text counts as missing.
        val v = p.get(key)?.takeIf { it.isJsonPrimitive }?.asString
        return v?.takeIf { it.isNotBlank() }
    }

    /** The replacement notice, followed by the lexicon notice when the
     *  replacement was learned. */
    fun replacedText(count: Int, learned: Boolean = false): String {
        // Only a count of exactly 1 takes the singular string; 0 and larger counts use the
        // formatted one.
        val base = if (count == 1)
            L.t(R.string.follow_remplace_partout_1)
        else
            L.t(R.string.follow_remplace_partout, count)
        // The lexicon notice is joined to the base text with " · ".
        return if (learned) "$base · " + L.t(R.string.follow_ajoute_lexique) else base
    }

    /** The notice of an "outdated" or "updating" document. */
    fun mark(piece: String?): String? = when (piece) {
        OUTDATED -> L.t(R.string.follow_a_refaire)
        UPDATING -> L.t(R.string.follow_mise_a_jour)
        else -> null
    }
}
