/*
 * Searches the lexicon texts and the correction memories for a query and returns matching lines,
 * each tagged with the section it came from. run trims and folds the query and rejects short
 * queries. It then walks the four sources in a fixed order into one list and stably sorts it so
 * that titles starting with the query come first. count turns a result total into a label.
 */
package systems.belvivio.app.home

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.notes.Lexique
import systems.belvivio.app.recordings.Search
import systems.belvivio.app.reglages.CorrectionsMemory

/**
 * Searching everything the app learned — the Conclave's lexicon, yours, and the corrections
 * memory, both the Conclave's and yours.
 *
 * Results keep the section they came from, so a hit is never shown apart from where it is kept.
 */
internal object RulesSearch {

    /**
     * Queries whose folded, trimmed form is shorter than 2 characters return no hits at all.
     */
    const val MIN = 2
    const val SHOWN = 30

    /**
     * Each label is computed when the enum is first used, and it becomes the prefix of every hit's
     * detail.
     */
    enum class Where(val label: String) {
        CONCLAVE_LEXICON(L.t(R.string.rules_search_lexique_conclave)),
        MY_LEXICON(L.t(R.string.rules_search_votre_lexique)),
        CONCLAVE_CORRECTIONS(L.t(R.string.rules_search_corrections_conclave)),
        MY_CORRECTIONS(L.t(R.string.rules_search_vos_corrections))
    }

    /** The texts and memories to search; any of them may be missing. */
    data class Sources(
        val conclaveLexicon: String? = null,
        val myLexicon: String? = null,
        val corrections: CorrectionsMemory.Memory? = null
    ) {
        /**
         * True only when all three are null; an empty string still counts as a source.
         */
        val empty: Boolean
            get() = conclaveLexicon == null && myLexicon == null && corrections == null
    }

    data class Hit(
        val title: String,
        /** Where it came from. */
        val detail: String,
        val where: Where,
        val focus: String
    )

    /** "heard → means" — how a correction reads. */
    fun correction(t: CorrectionsMemory.Transition): String =
        "${t.heard} → ${t.means}"

    /** Every line that holds the query, Conclave's first. */
    fun run(query: String, s: Sources): List<Hit> {
        // The length check below applies to the folded form, after trimming, so surrounding spaces
        // never count toward MIN.
        val q = Search.fold(query.trim())
        if (q.length < MIN) return emptyList()

        val hits = ArrayList<Hit>()

        // A null text is searched as an empty string. Each matching line is both the title and the
        // focus, and the detail reads "label · section title".
        fun lexicon(text: String?, where: Where) {
            Lexique.sections(text.orEmpty()).forEach { section ->
                section.lines.forEach { line ->
                    if (Search.fold(line).contains(q)) {
                        hits += Hit(line, "${where.label} · ${section.title}", where, line)
                    }
                }
            }
        }

        // A null memory gives no hits. A transition matches on either side, and both its title and
        // its focus read "heard → means".
        fun corrections(memory: CorrectionsMemory.Stats?, where: Where) {
            memory?.transitions.orEmpty().forEach { t ->
                if (Search.fold(t.heard).contains(q) || Search.fold(t.means).contains(q)) {
                    hits += Hit(
                        correction(t),
                        "${where.label} · ${CorrectionsMemory.times(t.count)}",
                        where,
                        correction(t)
                    )
                }
            }
        }

        // This call order sets the order among equal sort keys. For example, a lexicon line "x ab"
        // and a correction "ab → y" for query "ab" end up with the correction first, because only
        // it starts with the query.
        lexicon(s.conclaveLexicon, Where.CONCLAVE_LEXICON)
        corrections(s.corrections?.conclave, Where.CONCLAVE_CORRECTIONS)
        lexicon(s.myLexicon, Where.MY_LEXICON)
        corrections(s.corrections?.mine, Where.MY_CORRECTIONS)

        // A hit whose title STARTS with the query rises, whatever group it came from.
        // The sort is stable, so otherwise the Conclave's rules stay in front of yours.
        return hits.sortedBy { if (Search.fold(it.title).startsWith(q)) 0 else 1 }
    }

    /**
     * Zero and one have their own strings; any other n is passed to the string as a format
     * argument.
     */
    fun count(n: Int) = when (n) {
        0 -> L.t(R.string.main_activity_aucun_resultat)
        1 -> L.t(R.string.rules_search_1_resultat)
        else -> L.t(R.string.rules_search_resultats, n)
    }
}
