/*
 * MIME filter matching for content offered by PreviewFileProvider ("image/ *", "* / *" wildcards).
 */
package systems.belvivio.app.document

/** Rapprochement d'un type MIME et d'un filtre à jokers. */
object ClipMatches {
    /** Le filtre accepte-t-il une image PNG ? */
    fun image(filter: String): Boolean = matches("image/png", filter) && filter != "*/*"

    /** Le type répond-il au filtre (« image/ * », « * / * » ou type exact) ? */
    fun matches(type: String, filter: String): Boolean {
        val (t, ts) = type.lowercase().split('/', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val (f, fs) = filter.lowercase().split('/', limit = 2).let { it[0] to it.getOrElse(1) { "*" } }
        return (f == "*" || f == t) && (fs == "*" || fs == ts)
    }
}
