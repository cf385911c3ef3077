/*
 * Groups access records by normalised person and via and folds each group into one Reader, with
 * whatRank and modeRank choosing the strongest read, the parsed dates choosing first and last, and
 * productName settling the scope.
 */
package systems.belvivio.app.recordings

import systems.belvivio.app.ServerApi
import systems.belvivio.app.recorder.ContextPass

/**
 * Merges the server's access records into one row per reader: a person and a
 * via, the scope (the filter or the full text), what was read (audio,
 * transcript, recap, segments, speakers, proposal, fiche) and the mode.
 * Several reads make one row: the highest-ranked read stands, the dates merge.
 *
 * The filter is still called `bayes` on the wire; [productName] maps it onto
 * its product name.
 */
object AccessLog {
    /** What the filter is called over the wire. */
    private const val LEGACY_FILTRE = "bayes"

    const val FILTRE = "filtre"

    /**
     * Only the exact wire value is renamed; null and every other scope pass through unchanged.
     */
    fun productName(v: String?): String? = if (v == LEGACY_FILTRE) FILTRE else v

    /** Ranking of what was read: earlier in the list ranks higher; unknown kinds rank last. */
    private val WHAT = listOf("audio", "transcript", "recap", "segments", "speakers", "proposal", "fiche")
    private val MODES = ContextPass.BEST_FIRST

    /**
     * indexOf gives -1 for an unknown kind, which maps to WHAT.size: "audio" ranks 0, "fiche" 6,
     * anything else 7.
     */
    private fun whatRank(w: String): Int = WHAT.indexOf(w).let { if (it < 0) WHAT.size else it }

    /** Ranks a mode by its place in [ContextPass.BEST_FIRST]; unknown modes rank last and break ties. */
    private fun modeRank(m: String?): Int = MODES.indexOf(m).let { if (it < 0) MODES.size else it }

    /**
     * Who is trimmed and lower-cased, so " Ana" and "ana" share a row; via is compared exactly.
     */
    private fun mergeKey(a: ServerApi.Access): String = a.who.trim().lowercase() + "|" + a.via

    /** One row per person (case-insensitive) and via; rows are sorted newest first. */
    fun merge(access: List<ServerApi.Access>): List<Reader> = access
        .groupBy { mergeKey(it) }
        .map { (_, rows) ->
            val dates = rows.sortedBy { Recordings.parseDate(it.at) ?: Long.MAX_VALUE }
            // Kind is compared first and mode only breaks ties, so an audio read in the worst mode
            // beats a transcript in the best; groupBy never yields an empty group, so minWith does
            // not throw.
            val top = rows.minWith(compareBy({ whatRank(it.what) }, { modeRank(it.mode) }))
            // Who and via come from the earliest dated row; unparseable dates sort last, so lastAt
            // may be an unparseable string; any scope that is not the filter, null included, makes
            // the row complet.
            Reader(
                who = dates.first().who,
                via = dates.first().via,
                scope = if (rows.any { productName(it.scope) != FILTRE }) "complet" else FILTRE,
                what = top.what,
                mode = top.mode,
                firstAt = dates.first().at,
                lastAt = dates.last().at,
                reads = rows.size,
            )
        }
        .sortedByDescending { Recordings.parseDate(it.firstAt) ?: 0L }

    data class Reader(
        val who: String,
        val via: String,
        val scope: String,
        val what: String,
        val mode: String?,
        val firstAt: String?,
        val lastAt: String?,
        val reads: Int,
    )
}
