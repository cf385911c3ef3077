/*
 * Reads the `merge` record of a recording into a `MergeUndo`: the number of joined recordings and
 * the pauses between takes. A null result marks an ordinary recording. The companion object holds
 * the undo messages, the undo key, pause-label formatting and the grouping of pauses under the
 * take that follows them.
 */
package systems.belvivio.app.recordings

import com.google.gson.JsonObject
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Durations

/**
 * Tells a merged recording from an ordinary one, and carries what
 * undoing the merge needs, read from the recording's ``merge`` record.
 */
data class MergeUndo(
    /** How many recordings were joined. */
    val from: Int,
    /** Pauses left between takes, sorted by playback position. */
    val gaps: List<Gap>,
) {
    /**
     * The title is filled with the number of joined recordings.
     */
    val title get() = L.t(R.string.merge_undo_fusion_enregistrements, from)

    /**
     * One pause: its position [atS] and its length in [seconds].
     */
    data class Gap(val atS: Double, val seconds: Double) {
        // This delegates to `pauseLabel`, so gaps and other callers format pauses the same way.
        val label get() = pauseLabel(seconds)
    }

    /**
     * These texts are getters, so each read is localized at the time it is made.
     */
    companion object {
        val ACTION get() = L.t(R.string.merge_undo_annuler_fusion)
        val DETAIL get() = L.t(R.string.merge_undo_originaux_dans_supprimes_recemment)
        val RUNNING get() = L.t(R.string.merge_undo_annulation_fusion)
        val DONE get() = L.t(R.string.merge_undo_fusion_annulee_originaux_restaures)
        val FAILED get() = L.t(R.string.merge_undo_fusion_pas_annulee)

        /**
         * Key for undoing the merge of [mergedId].
         */
        fun key(mergedId: String): String = "defusion:$mergedId"

        /**
         * Reads the merge record of a recording, or null. Gaps that
         * cannot be read are skipped.
         */
        fun of(recording: JsonObject?): MergeUndo? {
            // If `merge` is missing or is not an object, the recording is not a merged one.
            val merge = recording?.get("merge")
                ?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
            // The count is the length of the `from` array. When that array is missing, the result
            // is null even if gaps are present.
            val from = merge["from"]
                ?.takeIf { it.isJsonArray }?.asJsonArray?.size() ?: return null
            val gaps = merge["gaps"]
                ?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull {
                    // A gap that is not an object, or that lacks a numeric `at_s` or `s`, throws
                    // here and becomes null. It is then dropped instead of failing the whole read.
                    runCatching {
                        val g = it.asJsonObject
                        Gap(g["at_s"].asDouble, g["s"].asDouble)
                    }.getOrNull()
                } ?: emptyList()
            // Gaps are sorted here, so later code can rely on playback order.
            return MergeUndo(from, gaps.sortedBy { it.atS })
        }

        fun pauseLabel(seconds: Double): String {
            val whole = Math.round(seconds).toInt()
            // 172800 seconds is two days. For example, 200000 seconds gives 200000 / 86400 ≈ 2.31,
            // which rounds to 2 days.
            if (whole >= 172800) {
                // Two days and more read in days.
                val days = Math.round(whole / 86400.0)
                return L.t(R.string.merge_undo_pause_jours, days)
            }
            // Pauses under a minute show bare seconds, so 45 gives "45s".
            val span = if (whole < 60) "${whole}s" else Durations.minutes(whole.toDouble())
            return L.t(R.string.merge_undo_pause, span)
        }

        /**
         * Groups [gaps] by the index of the first of [starts] at or after
         * each gap; gaps past every start are left out.
         */
        fun before(starts: List<Double>, gaps: List<Gap>): Map<Int, List<Gap>> {
            // A `LinkedHashMap` keeps the tracks in the order their first gap appears.
            val spliced = LinkedHashMap<Int, MutableList<Gap>>()
            for (g in gaps) {
                // For example, with starts [0, 10, 25], a gap at 12 goes to index 2. A gap at 30
                // gives -1 and is skipped.
                val track = starts.indexOfFirst { it >= g.atS }
                if (track < 0) continue
                spliced.getOrPut(track) { mutableListOf() }.add(g)
            }
            return spliced
        }
    }
}
