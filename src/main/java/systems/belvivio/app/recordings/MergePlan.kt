/*
 * Checks whether a user's selection of recordings may be merged and, if so, returns them in
 * playback order. `check` runs the blocking rules in a fixed order, so the first rule that fails
 * supplies the message. When nothing blocks, it sorts with `order` and wraps the result in
 * `Verdict.Ok`, whose flags are recomputed on each read from the sorted list.
 */
package systems.belvivio.app.recordings

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Decide whether a selection of recordings can be merged, and in which
 * order.
 */
object MergePlan {

    sealed class Verdict {
        /** Why it cannot be done, already localized and ready to show. */
        data class Blocked(val reason: String) : Verdict()

        /**
         * [ordered] is already in playback order.
         */
        data class Ok(
            val ordered: List<Entry>,
            /** Start of the first recording, or 0 when it has none. */
            val startedAt: Long,
        ) : Verdict() {
            /**
             * Whether any recording comes from a wireless microphone or
             * a pin.
             */
            val wirelessMics: Boolean
                get() = ordered.any { it.origin?.kind?.lowercase() in setOf("wireless_mic", "pin") }

            /**
             * Whether a recording starts before the previous one ends.
             */
            val overlapping: Boolean
                get() = ordered.zipWithNext().any { (a, b) ->
                    val aStart = a.startedAt ?: 0L
                    // A recording with no duration ends where it starts, so it can never overlap
                    // the next one.
                    val aEnd = aStart + (a.durationMs ?: 0L)
                    val bStart = b.startedAt ?: 0L
                    // The range starts at 1 so that a next recording with no start time is not
                    // counted as overlapping. For example, if a starts at 1000 and lasts 500, then
                    // b at 1200 overlaps, and b at 1500 does not.
                    bStart in 1..<aEnd
                }

            /**
             * Whether any recording is confidential.
             */
            val confidential: Boolean
                get() = ordered.any { it.locked }
        }
    }

    /**
     * Playback order. Recordings with no start date go last; the key
     * breaks ties.
     */
    val order: Comparator<Entry> =
        compareBy<Entry> { it.startedAt?.takeIf { t -> t > 0L } ?: Long.MAX_VALUE }
            .thenBy { it.key }

    /**
     * @param selected what the user picked.
     * @param live server ids of the conclave's recordings, or null to
     *   skip that check.
     * @param busy recordings that may not be merged right now.
     */
    fun check(
        selected: List<Entry>,
        all: List<Entry> = selected,
        live: Set<String>? = null,
        busy: (Entry) -> Boolean = { false },
    ): Verdict {
        // The checks run in this order, so a selection that breaks several rules shows only the
        // first message.
        if (selected.size < 2) return Verdict.Blocked(NEED_TWO)
        if (selected.any { !it.mine }) return Verdict.Blocked(NOT_MINE)
        // A confidential selection may not contain a recording shared
        // with the conclave or with anyone.
        if (selected.any { it.locked })
            // Sharing blocks the merge only when at least one selected recording is confidential.
            if (selected.any { it.sharedConclave || it.sharedWith > 0 })
                return Verdict.Blocked(CONFIDENTIAL_SHARED)
        // Every recording must already be on the server with a server id. Otherwise the `live`
        // check below could not match it.
        if (selected.any { !(it.place == Place.SERVER && it.serverId != null) })
            return Verdict.Blocked(NOT_SENT)
        // This check is skipped when `live` is null. A recording whose server id is not among the
        // conclave's recordings counts as not sent.
        if (
            live != null &&
            selected.any { it.serverId !in live }
        ) return Verdict.Blocked(NOT_SENT)
        if (selected.any(busy)) return Verdict.Blocked(BUSY)
        // Recordings with a start of 0 or no start sort as `Long.MAX_VALUE`, so they go after
        // every dated one. Ties are broken by key.
        val ordered = selected.sortedWith(order)
        // `first()` cannot fail, because at least two recordings are guaranteed. The first has no
        // usable start only when none of them does.
        return Verdict.Ok(
            ordered = ordered,
            startedAt = ordered.first().startedAt ?: 0L,
        )
    }

    /**
     * The messages are getters, so each read looks up the text in the current language.
     */
    val NEED_TWO get() = L.t(R.string.merge_plan_choisissez_moins_deux_enregistrements)
    val NOT_MINE get() = L.t(R.string.merge_plan_enregistrement_autre_membre_ne_se)
    val CONFIDENTIAL_SHARED get() = L.t(R.string.merge_plan_confidentiel_ne_se_fusionne_pas)
    val NOT_SENT get() = L.t(R.string.merge_plan_enregistrement_doit_abord_etre_envoye)
    val BUSY get() = L.t(R.string.merge_plan_enregistrement_est_cours_suppression)
}
