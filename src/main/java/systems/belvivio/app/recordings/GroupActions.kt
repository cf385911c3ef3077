package systems.belvivio.app.recordings

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Rules for the actions that work on many selected recordings at once: which
 * recordings an action applies to and why the others are left out, the wording
 * that tells the person what happened, and the tag change to apply. Pure rules
 * over [Entry].
 */
object GroupActions {

    /**
     * Read through a getter, so L.t is called on every access instead of once when the object
     * loads.
     */
    val SHARED_WITH_ME: String
        get() = L.t(R.string.group_actions_partage_avec_vous_seul_son)

    val NOT_SENT: String
        get() = L.t(R.string.group_actions_pas_encore_sur_conclave)

    val CONFIDENTIAL: String
        get() = L.t(R.string.group_actions_confidentiel_retirez_marque_pour_partage)

    /**
     * The kind changes the outcome in refusal in two ways: only DELETE gets its own reason for
     * recordings that are not mine, and only SHARE checks locked.
     */
    enum class Kind { SHARE, TAG, DELETE }

    data class Failure(val title: String, val reason: String)

    data class Split(val ok: List<Entry>, val skipped: List<Failure>)

    /**
     * Why [entry] cannot take part in [kind], or null when it can.
     */
    fun refusal(kind: Kind, entry: Entry): String? = when {
        // Not on the server (yet).
        entry.place != Place.SERVER || entry.serverId == null -> NOT_SENT
        // Shared with this user by someone else.
        !entry.mine -> when (kind) {
            Kind.DELETE -> L.t(R.string.group_actions_partage_avec_vous_archivez_plutot)
            else -> SHARED_WITH_ME
        }
        /**
         * The checks run in order, so a recording that is neither on the server nor mine reports
         * NOT_SENT. The locked check is reached only for the user's own server recordings.
         */
        kind == Kind.SHARE && entry.locked -> CONFIDENTIAL
        else -> null
    }

    fun split(kind: Kind, selected: List<Entry>): Split {
        val skipped = mutableListOf<Failure>()
        val ok = mutableListOf<Entry>()
        for (entry in selected) {
            val refusal = refusal(kind, entry)
            // Every selected entry lands in exactly one list, and both lists keep the selection
            // order.
            if (refusal != null) skipped += Failure(entry.title, refusal) else ok += entry
        }
        return Split(ok, skipped)
    }

    // ── Wording ─────────────────────────────────────────────────────────────

    fun noun(n: Int) = if (n > 1) {
        L.t(R.string.group_actions_enregistrement_plusieurs)
    } else {
        L.t(R.string.group_actions_enregistrement_un)
    }

    // In French the past participle takes an "s" in the plural.
    private fun agree(past: String, n: Int): String =
        if (n > 1 && L.locale().language == "fr") past + "s" else past

    /**
     * The sentence telling what happened, followed by the first failures and
     * their reasons.
     */
    class Report(val total: Int, val failures: List<Failure>) {

        /**
         * For example, total 5 with 2 failures gives 3 done.
         */
        val done: Int get() = total - failures.size

        fun message(past: String): String {
            val head = when {
                // An empty selection and a run where every recording failed share this wording.
                // The failure list is still appended in the second case.
                total == 0 -> L.t(R.string.group_actions_aucun_enregistrement, past)
                // When nothing failed, the count, noun and past form are joined directly. Agree
                // adds an "s" to the past form only for more than one recording in a French
                // locale.
                failures.isEmpty() -> "$total ${noun(total)} ${agree(past, total)}"
                done == 0 -> L.t(R.string.group_actions_aucun_enregistrement, past)
                else -> L.t(R.string.group_actions_sur, done, total, noun(total), agree(past, total))
            }
            if (failures.isEmpty()) return head
            // Only the first SHOWN failures are listed, each with its reason.
            val shown = failures.take(SHOWN)
                .joinToString("\n") { "${L.quote(it.title)} : ${it.reason.trim()}" }
            // With 5 failures, 3 are listed and more is 2, which appends "et 2 autres". With 3 or
            // fewer failures, more is zero or negative and nothing is appended.
            val more = failures.size - SHOWN
            return head + "\n" + shown + if (more > 0) "\net $more ${if (more > 1) "autres" else "autre"}" else ""
        }

        companion object {
            const val SHOWN = 3
        }
    }

    // ── Tagging ─────────────────────────────────────────────────────────────

    // Project names are compared trimmed and case-insensitively.
    fun has(entry: Entry, aliases: Set<String>): Boolean =
        entry.projects.any { it.trim().lowercase() in aliases }

    /**
     * How many of [selected] carry each project name (trimmed, lower-cased),
     * each recording counted once.
     */
    fun tagCounts(selected: List<Entry>): Map<String, Int> =
        selected
            .flatMap { entry -> entry.projects.map { it.trim().lowercase() }.distinct() }
            .groupingBy { it }
            .eachCount()

    /**
     * The change to apply to [selected] for [tag], as a pair of lists per
     * recording: when every selected recording already carries one of
     * [aliases], the tag goes in the second list for all of them; otherwise it
     * goes in the first list for those that carry none of them.
     */
    fun tagChange(
        tag: String,
        aliases: Set<String>,
        selected: List<Entry>,
    ): Map<Entry, Pair<List<String>, List<String>>> {
        // Has lower-cases and trims the project names but not the aliases, so aliases only match
        // when given in that form. An empty selection is never a removal, and the filter then
        // yields an empty map. For example, if 2 of 3 entries carry an alias, only the third gets
        // the tag in the first list. If all 3 carry one, each gets it in the second list.
        val removal = selected.isNotEmpty() && selected.all { has(it, aliases) }
        return selected
            .filter { has(it, aliases) == removal }
            .associate { entry ->
                entry to if (removal) emptyList<String>() to listOf(tag) else listOf(tag) to emptyList<String>()
            }
    }
}
