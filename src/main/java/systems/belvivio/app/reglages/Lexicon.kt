/*
 * Holds one lexicon's entries as immutable lists. count adds up all four entry lists, including
 * heard corrections, while words joins only people, orgs and terms.
 */
package systems.belvivio.app.reglages

/**
 * Le lexique personnalisé : personnes, organisations, termes et corrections entendues ([heard]),
 * avec ses domaines, ses projets et le drapeau [always].
 */
data class Lexicon(
    val description: String = "",
    val people: List<String> = emptyList(), val orgs: List<String> = emptyList(),
    val terms: List<String> = emptyList(), val heard: List<Heard> = emptyList(),
    val domains: List<String> = emptyList(), val projects: List<String> = emptyList(),
    val always: Boolean = false,
) {
    /**
     * Domains, projects and description never add to the count.
     */
    val count get() = people.size + orgs.size + terms.size + heard.size
    val words get() = people + orgs + terms
}
