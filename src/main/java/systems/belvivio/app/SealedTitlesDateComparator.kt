/*
 * Sorts server recordings by their parsed date.
 */
package systems.belvivio.app

import systems.belvivio.app.recordings.Recordings

/** Orders recordings by date, newest first; unparsable dates count as 0. */
class SealedTitlesDateComparator : Comparator<ServerApi.Recording> {
    /**
     * The arguments are swapped so larger timestamps sort first; dates parsing to 200 and 100 put
     * the 200 one ahead.
     */
    override fun compare(
        first: ServerApi.Recording,
        second: ServerApi.Recording,
    ): Int =
        compareValues(
            Recordings.parseDate(second.date) ?: 0L,
            Recordings.parseDate(first.date) ?: 0L,
        )
}
