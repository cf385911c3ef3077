/*
 * Collects returned ids across threads in insertion order; drain hands over a copy and empties the
 * set.
 */
package systems.belvivio.app.recordings

/** Les identifiants rendus, vidés d'un coup par [drain]. */
object ListReturns {
    private val ids = LinkedHashSet<String>()

    @Synchronized fun add(returned: Collection<String>) { ids += returned }

    @Synchronized fun drain(): Set<String> = LinkedHashSet(ids).also { ids.clear() }
}
