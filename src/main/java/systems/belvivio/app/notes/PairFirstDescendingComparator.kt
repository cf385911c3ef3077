/*
 * Sorts pairs by their string key in descending order by swapping the compareValues arguments.
 */
package systems.belvivio.app.notes

import kotlin.comparisons.compareValues

class PairFirstDescendingComparator : Comparator<Pair<String, *>> {
    override fun compare(pair: Pair<String, *>, other: Pair<String, *>): Int =
        compareValues(other.first, pair.first)
}
