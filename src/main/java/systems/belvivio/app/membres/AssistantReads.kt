/*
 * Turns server notices of the read kind into Read values and builds every string the bell and the
 * read card show from them. of() is the entry point, and fresh() applies it to the unread, unseen
 * part of a feed. Every other function takes the resulting Read, and the card rows also take a map
 * from recording id to title. Device details are inferred from the assistant's own display name:
 * device() takes the text after " on " or " sur ", and cardTitle and byline both rely on it so the
 * machine is named only once. Apart from Texts.LIST, every text is looked up through t() at call
 * time, so it follows the current language.
 */
package systems.belvivio.app.membres

import systems.belvivio.app.L
import systems.belvivio.app.L.t
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.notices.Notices
import android.icu.text.ListFormatter

/**
 * Read notices from the server: what an assistant read, turned into the bell's title and the
 * card's lines.
 *
 * Pure and context-free, like [ReadRequests]: it works straight off the notice body.
 */
object AssistantReads {

    /** The kind the server writes on every read notice. Anything else is not this signal. */
    const val KIND = "assistant_read"

    /** What the card shows line by line; the rest collapses to a count. */
    const val PREVIEW = 3

    const val TARGET = "assistant"

    /**
     * One read, as a notice reports it. [recordings] carries ids rather than titles, and
     * [notes] counts the notes that were read.
     */
    data class Read(
        val id: String,
        val access: String,
        val assistant: String,
        val recordings: List<String>,
        val notes: Int,
        val always: Boolean,
        val active: Boolean,
    )

    /**
     * The read a notice reports, or null when it is not one. A read notice with no access id is
     * refused as well.
     */
    fun of(n: Notices.Notice): Read? {
        /**
         * The kind is checked first, so a notice of another kind returns null before any of its
         * other fields is read.
         */
        if (n.kind != KIND) return null
        /**
         * Binding the access id here lets Read keep access non-null; callers get the same null for
         * a foreign notice and for an incomplete one.
         */
        val access = n.access ?: return null
        return Read(
            id = n.id,
            access = access,
            // No assistant on the notice: fall back to a non-blank title of a notice without a
            // recording, else to the generic assistant label.
            assistant = n.assistant ?: n.title?.takeIf { it.isNotBlank() && n.recordingId == null }
                ?: t(R.string.device_approvals_assistant),
            recordings = n.recordings,
            notes = n.notes,
            always = n.always,
            active = n.active,
        )
    }

    /** What the bell says: who read, and how much. */
    fun title(r: Read): String {
        // The short name is used both for the sentence and for the plural test.
        val who = ReadRequests.shortName(r.assistant)
        return if (plural(who)) t(R.string.assistant_reads_ont_lu, who, counted(r.recordings.size, r.notes))
        else t(R.string.assistant_reads_lu, who, counted(r.recordings.size, r.notes))
    }

    /** The card's title: like [title], without the device part when [device] found one. */
    fun cardTitle(r: Read): String {
        // The regex cuts from the first whitespace-delimited "on" or "sur" to the end of the name,
        // e.g. "Reader on the Laptop" becomes "Reader". ifBlank keeps the whole short name when
        // nothing would be left.
        val who = ReadRequests.shortName(r.assistant)
        // A named device is already carried by [byline]; only the assistant's part stays here.
        val subject = if (device(r).name != null) who.replace(Regex("""\s+(sur|on)\s.*$""", RegexOption.IGNORE_CASE), "")
            .ifBlank { who } else who
        // The verb is chosen on subject, not who, so the plural test sees the name after the
        // device part is cut.
        return if (plural(subject)) t(R.string.assistant_reads_ont_lu, subject, counted(r.recordings.size, r.notes))
        else t(R.string.assistant_reads_lu, subject, counted(r.recordings.size, r.notes))
    }

    /** Several assistants in one name, which takes the plural verb. */
    fun plural(name: String): Boolean =
        Regex("""^(assistants|tous les|all )""", RegexOption.IGNORE_CASE).containsMatchIn(name.trim())

    /** The full connection name, or null when the short name already is it. */
    fun note(r: Read): String? {
        val full = r.assistant
        val short = ReadRequests.shortName(full)
        // Equality with shortName's result is the only test, so any change shortName makes brings
        // back the connexion line with the full name.
        return if (short == full) null else t(R.string.assistant_reads_connexion, full)
    }

    /** Recordings and notes joined by the current language's "and", without the absent part. */
    fun counted(recordings: Int, notes: Int): String {
        // Each part is added only when its count is above zero. A count of one uses its own
        // singular string, and higher counts pass the number.
        val parts = buildList {
            if (recordings > 0) add(if (recordings == 1) t(R.string.assistant_reads_1_enregistrement) else t(R.string.admin_activity_enregistrements, recordings))
            if (notes > 0) add(if (notes == 1) t(R.string.assistant_reads_1_note) else t(R.string.assistant_reads_notes, notes))
        }
        // The joiner follows the current language. For example, counted(1, 3) gives the
        // one-recording line, the language's "and", then the notes line with 3, and counted(0, 0)
        // falls back to the generic recordings line.
        return ListFormatter.getInstance(L.locale()).format(parts).ifEmpty { t(R.string.assistant_reads_vos_enregistrements) }
    }

    /** The lead line, by what the connection is set to do now. */
    fun lead(r: Read): String = when {
        // Inactivity is checked first, so a disconnected assistant shows GONE even when always is
        // still true.
        !r.active -> Texts.GONE
        r.always -> Texts.ALWAYS_LEAD
        else -> Texts.ASKED_LEAD
    }

    // ── The card ───────────────────────────────────────────────────────────────

    /**
     * The card's rows, before the preview cuts them. A recording without a title still counts:
     * its line says so instead of vanishing from the total.
     */
    fun items(r: Read, titles: Map<String, String>): List<String> {
        // The rows keep the order of r.recordings, duplicates included. An id missing from titles,
        // or mapped to a blank title, becomes the untitled line.
        val recs = r.recordings.map { titles[it]?.takeIf(String::isNotBlank) ?: ReadRequests.Texts.UNTITLED }
        // All notes collapse into one row, which always comes after every recording.
        val notes = if (r.notes <= 0) null else
            if (r.notes == 1) t(R.string.assistant_reads_1_note_vos_bases) else t(R.string.assistant_reads_notes_vos_bases, r.notes)
        return recs + listOfNotNull(notes)
    }

    /** The lines to show, and how many gave way. */
    data class Preview(val lines: List<String>, val more: Int)

    fun preview(r: Read, titles: Map<String, String>): Preview {
        val all = items(r, titles)
        /**
         * For example, 4 recordings and 2 notes give 5 items: the first 3 are shown and more is 2.
         * Recordings come first, so previewIds lines up with these lines, and previewSize counts
         * the same rows without needing titles.
         */
        return Preview(all.take(PREVIEW), (all.size - PREVIEW).coerceAtLeast(0))
    }

    /** How many rows a card shows before it is opened. */
    fun previewSize(r: Read): Int = (r.recordings.size + (if (r.notes > 0) 1 else 0)).coerceAtMost(PREVIEW)

    /** The recording ids behind the card's first rows. */
    fun previewIds(r: Read): List<String> = r.recordings.take(PREVIEW)

    /** "and one more" / "and N more" — the count appended to a truncated list. */
    fun moreLine(n: Int): String? = when {
        // This takes Preview.more directly: zero or a negative count adds no line.
        n <= 0 -> null
        n == 1 -> t(R.string.assistant_activity_et_un_autre)
        else -> t(R.string.assistant_activity_et_autres, n)
    }

    // ── The device, read off the connection's own words ────────────────────────

    enum class Kind { COMPUTER, PHONE, ASSISTANT }

    /**
     * A machine named by the connection ("Reader on the Laptop" → "Laptop"), or nothing, with
     * the kind of device it looks like.
     */
    data class Device(val kind: Kind, val name: String?)

    /** The device named after " on " / " sur " in the assistant's name, and its kind. */
    fun device(r: Read): Device {
        /**
         * Anything after the middle dot is dropped before the search, so "Reader on the Laptop ·
         * x" is searched as "Reader on the Laptop".
         */
        val short = r.assistant.substringBefore(" \u00b7 ").trim()
        // Only " on " and " sur " introduce a machine.
        val after = Regex("""\s(?:sur|on)\s""", RegexOption.IGNORE_CASE).find(short)
            ?.let { short.substring(it.range.last + 1).trim() }?.takeIf { it.isNotEmpty() }
        /**
         * For example, "Reader sur le portable" gives "le portable", then "portable", then
         * "Portable". "iPad" stays as it is because its second letter is uppercase. An after part
         * that is only "l'" leaves an empty name, which is returned as is.
         */
        val name = after
            // Drop a leading article.
            ?.replace(Regex("""^(le |la |les |l'|l’|the )""", RegexOption.IGNORE_CASE), "")
            // Capitalise the first letter unless the name already carries its own capitals.
            ?.let { n -> if (n.length > 1 && n[1].isUpperCase() || n.isEmpty()) n else n[0].titlecase(L.locale()) + n.substring(1) }
        // The kind is judged on the part after " on " / " sur " when there is one, else on the whole name.
        val judged = (after ?: short).lowercase()
        /**
         * Phone words are tested before computer words, and all of them except "pc" match inside
         * longer words, e.g. "macbook" counts as a computer. When neither list matches, the kind
         * is ASSISTANT.
         */
        val kind =
            if (Regex("""iphone|android|t[ée]l[ée]phone|phone|pixel|galaxy|ipad""").containsMatchIn(judged)) Kind.PHONE
            else if (Regex("""mac|ordinateur|computer|\bpc\b|windows|linux|laptop|portable|desktop|imac""").containsMatchIn(judged)) Kind.COMPUTER
            else Kind.ASSISTANT
        /**
         * The name can be null while the kind is still judged on the whole short name.
         */
        return Device(kind, name)
    }

    /** The device name and the time stamp, joined by " · ", e.g. "Laptop · 15:10". */
    fun byline(r: Read, stamp: String?): String =
        listOfNotNull(device(r).name, stamp?.takeIf(String::isNotBlank)).joinToString(" \u00b7 ")

    /** The fixed lines of the read card and its notification, in the current language. */
    object Texts {
        // OK is the same text in every language.
        const val OK = "OK"

        // These getters call t() on every read, so they follow a change of language.
        val ASK_BEFORE: String get() = ReadRequests.Texts.ASK
        val ALWAYS_LEAD: String get() = t(R.string.assistant_reads_il_lit_sans_demander)
        val ASKED_LEAD: String get() = t(R.string.assistant_reads_lectures_que_vous_aviez_autorisees)
        val GONE: String get() = t(R.string.assistant_reads_cet_assistant_nest_plus_connecte)
        val MANAGE: String get() = t(R.string.assistant_reads_voir_lassistant)
        val NOTIFY_TEXT: String get() = t(R.string.assistant_reads_touchez_pour_voir_ce_quil)

        // LIST is built once, when Texts is first used, so it keeps the strings of the language
        // active at that moment.
        val LIST: List<String> = listOf(ASK_BEFORE, OK, ALWAYS_LEAD, ASKED_LEAD, GONE, MANAGE, NOTIFY_TEXT)
    }

    /** The notification text: the first rows of what was read, or the generic line. */
    fun notifyText(r: Read, titles: Map<String, String>): String =
        items(r, titles).take(6).joinToString("\n").ifEmpty { Texts.NOTIFY_TEXT }

    /** From a notices feed: the unread reads not already seen. */
    fun fresh(feed: Notices.Feed, seen: Set<String>): List<Read> =
        feed.notices.filter { !it.read && it.id !in seen }.mapNotNull { of(it) }

    /** The line shown when the assistant still reads without asking, with the server's error. */
    fun kept(r: Read, error: String): String = t(R.string.assistant_reads_lit_toujours_sans_demander, ReadRequests.shortName(r.assistant), ServerApi.sentence(error))

    /**
     * What a revocation tells the resident, naming the assistant; [removed] picks the wording
     * for when something was removed.
     */
    fun revoked(r: Read, removed: Int?): String {
        // The same short name as in the card title is used here.
        val who = ReadRequests.shortName(r.assistant)
        // A null or zero removed count selects the plain wording.
        return if (removed != null && removed > 0) t(R.string.assistant_reads_demandera_avant_chaque_lecture_ce, who)
        else t(R.string.assistant_reads_demandera_avant_chaque_lecture, who)
    }
}
