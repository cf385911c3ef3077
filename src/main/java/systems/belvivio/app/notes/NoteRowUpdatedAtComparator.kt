/*
 * Orders note rows newest first by swapping the arguments given to compareValues on updatedAt.
 */
package systems.belvivio.app.notes

import kotlin.comparisons.compareValues

class NoteRowUpdatedAtComparator : Comparator<CoffreFilesSection.NoteRow> {
    override fun compare(row: CoffreFilesSection.NoteRow, other: CoffreFilesSection.NoteRow): Int =
        compareValues(other.updatedAt, row.updatedAt)
}
