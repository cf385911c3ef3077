/*
 * Plain data holder for a lexicon's name, description, count, domains and projects.
 */
package systems.belvivio.app.reglages

data class ThemedLexicon(
    val name: String,
    val description: String,
    val count: Int,
    val domains: List<String>,
    val projects: List<String>,
)
