package systems.belvivio.app.record

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import systems.belvivio.app.record.PhoneRecorderFiles.Entry

/** What the phone-recorder scan takes, leaves waiting or skips. */
class PhoneRecorderImportRulesTest {
    private val recorder = "com.phone.recorder"
    private val own = "systems.belvivio.app"

    private fun entry(id: Long, owner: String? = recorder, size: Long = 4000, added: Long = 1_000, modified: Long = added,
                      pending: Boolean = false, path: String? = null) =
        Entry(id, path, owner, size, added, modified, pending)

    @Test
    fun aScanTakesSettledRecorderFilesAndWaitsOnGrowingOnes() {
        val entries = listOf(
            entry(1),                                   // finished long ago
            entry(2, added = 1_990),                    // still being written: size unknown before
            entry(3, added = 1_990, size = 500),        // same size as the last scan: settled
            entry(4, pending = true, added = 1_000),    // MediaStore still marks it pending
            entry(5, owner = own),                      // this app's own file
            entry(6, owner = "com.other.app"),          // another app
            entry(7, owner = null, path = "Recordings/"), // owner unknown, recordings folder
            entry(8, added = 10),                       // before the cutoff
        )
        val plan = PhoneRecorderFiles.plan(entries, cutoff = 100, recorderPkg = recorder, ownPkg = own,
            records = emptyList(), sizes = mapOf(3L to 500L), nowS = 2_000)
        assertEquals(listOf(1L, 3L, 7L), plan.take.map { it.id })
        assertEquals(listOf(2L, 4L), plan.wait.map { it.id })
        assertEquals(mapOf(2L to 4000L, 4L to 4000L), plan.sizes)
    }

    @Test
    fun aTakenRecordingIsNotTakenAgainAndOlderOnesAreOffered() {
        val first = entry(1)
        val records = PhoneRecorderFiles.remember(emptyList(), listOf(first))
        assertTrue(PhoneRecorderFiles.seen(first, records))
        assertFalse(PhoneRecorderFiles.seen(first.copy(size = 9), records))
        val plan = PhoneRecorderFiles.plan(listOf(first), 100, recorder, own, records, emptyMap(), 2_000)
        assertTrue(plan.take.isEmpty())
        val taken = entry(4, added = 60)
        val older = PhoneRecorderFiles.older(listOf(entry(2, added = 50), entry(3, added = 80), taken),
            cutoff = 100, recorderPkg = recorder, ownPkg = own, records = PhoneRecorderFiles.remember(records, listOf(taken)))
        assertEquals(listOf(3L, 2L), older.map { it.id })
    }
}
