/*
 * Builds the user-facing wording for a shared recording: a list marker taken from ListFilter's
 * shared section, header and read-only lines, a colored "by" line and a spoken summary. Every text
 * comes from L.t with a resource id, and the WITH and WHOLE_CONCLAVE getters call it on each read
 * instead of storing a value. header and viewOnly treat a null or blank owner alike and fall back
 * to the unnamed wording, while byLine falls back only on null. spoken reuses header for shares
 * received.
 */
package systems.belvivio.app.recordings

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Wording for who shared a recording and with whom, kept apart from any view so it
 * is stated once and translated once.
 */
object SharedBy {

    /** A leading marker on a row, or its absence. */
    enum class Marker { NONE, BY_ME, WITH_ME }

    /** Which marker this share gets in the list. */
    fun marker(e: Entry): Marker = when (ListFilter.sharedSection(e)) {
        // The when is used as a value, so it must cover null and every Shared value; a new Shared
        // value needs a branch here.
        null -> Marker.NONE
        ListFilter.Shared.WITH_ME -> Marker.WITH_ME
        ListFilter.Shared.BY_ME -> Marker.BY_ME
    }

    /** The text of a "Partagé par ..." row, naming who shared it when known. */
    fun header(owner: String?): String =
        owner?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { L.t(R.string.shared_by_partage_par_lecture_seule, it) }
            ?: L.t(R.string.shared_by_partage_avec_vous_lecture_seule)

    /** Why a shared recording is read-only, naming who shared it when known. */
    fun viewOnly(owner: String?): String =
        owner?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { L.t(R.string.shared_by_view_only, it) }
            ?: L.t(R.string.shared_by_view_only_you)

    /** The "by" label followed by the owner, with only the name in `ink`; without an
     * owner, the plain "shared with you" line. */
    fun byLine(owner: String?, ink: Int): CharSequence {
        // Only null selects the unnamed wording; the owner is appended as given, without the
        // trimming that header and viewOnly apply.
        if (owner == null) {
            return L.t(R.string.shared_by_partage_avec_vous)
        }
        val par = L.t(R.string.shared_by_par)
        return SpannableStringBuilder(par).append(" ").append(owner).also {
            // The span starts one past the label to skip the space and runs to the end, so only
            // the name is colored: a 3-character label with owner "Ana" colors 4 to 7. With
            // EXCLUSIVE_EXCLUSIVE, text inserted at either edge later stays uncolored.
            if (owner.isNotEmpty()) it.setSpan(ForegroundColorSpan(ink), par.length + 1, it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** The translated "with". */
    val WITH: String get() = L.t(R.string.shared_by_avec)

    /** The translated name for the whole conclave. */
    val WHOLE_CONCLAVE: String get() = L.t(R.string.shared_by_tout_conclave)

    /** What a marker says aloud, with how many I shared it with counted. */
    fun spoken(marker: Marker, owner: String?, sharedWith: Int, conclave: Boolean = false): String? =
        when (marker) {
            Marker.NONE -> null
            Marker.WITH_ME -> header(owner)
            // A member count wins over the conclave flag: 3 passes "s" as the plural suffix, 1
            // passes an empty one. Only at zero does conclave choose the whole-conclave wording,
            // else the generic label.
            Marker.BY_ME -> if (sharedWith > 0) {
                L.t(R.string.shared_by_partage_avec_membre, sharedWith, if (sharedWith > 1) "s" else "")
            } else if (conclave) {
                L.t(R.string.shared_by_partage_avec_tout_conclave)
            } else {
                L.t(R.string.contributions_activity_partage)
            }
        }
}
