/*
 * Builds one time-sorted column for display by wrapping access events, log readers and correction
 * entries in the sealed Item type, each dated through Recordings.parseDate. mergeEvents and merge
 * both map their inputs, join the lists and sort with the same comparator, so both columns order
 * rows the same way. Nothing is stored between calls.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.recordings.AccessEvents
import systems.belvivio.app.recordings.AccessLog
import systems.belvivio.app.recordings.Recordings

/**
 * Joins access records and corrections into one dated list.
 */
object Journal {

    /** A row of the journal, dated by its parsed timestamp. */
    sealed class Item {
        /**
         * Null when parseDate yields no time; such rows always end up after every dated row.
         */
        abstract val at: Long?
    }

    /** A correction entry. */
    data class Change(val entry: Correct.Entry, override val at: Long?) : Item()

    /** An access event. */
    data class Event(val event: AccessEvents.Event, override val at: Long?) : Item()

    /** A reader from the access log, dated by its first access. */
    data class Read(val reader: AccessLog.Reader, override val at: Long?) : Item()

    /**
     * Events and changes in one column: undated rows last, the rest newest first.
     * When there are changes, "edit" events are left out.
     */
    fun mergeEvents(events: List<AccessEvents.Event>, changes: List<Correct.Entry>): List<Item> {
        /**
         * The filter runs before wrapping, so one change plus events of kinds edit and view leaves
         * only the view event, while with no changes every event passes.
         */
        val shown = if (changes.isNotEmpty()) events.filter { it.kind != "edit" } else events
        /**
         * False sorts before true, so dated rows come first and at values 5, null, 9 end as 9, 5,
         * null; undated rows all tie on 0 and keep input order because sortedWith is stable.
         */
        return (shown.map { Event(it, Recordings.parseDate(it.at)) } +
            changes.map { Change(it, Recordings.parseDate(it.at)) })
            .sortedWith(compareBy<Item> { it.at == null }.thenByDescending { it.at ?: 0L })
    }

    /**
     * Readers and changes in one column: undated rows last, the rest newest first.
     */
    fun merge(readers: List<AccessLog.Reader>, changes: List<Correct.Entry>): List<Item> =
        (readers.map { Read(it, Recordings.parseDate(it.firstAt)) } +
            changes.map { Change(it, Recordings.parseDate(it.at)) })
            .sortedWith(compareBy<Item> { it.at == null }.thenByDescending { it.at ?: 0L })
}
