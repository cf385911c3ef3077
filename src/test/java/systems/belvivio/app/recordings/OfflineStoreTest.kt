package systems.belvivio.app.recordings

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.stub.KeystoreStandIn

/** The offline copies: sealed at rest, read back with their save time, cleared without losing note drafts, pruned when old. */
@RunWith(RobolectricTestRunner::class)
class OfflineStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun copiesAreSealedKeptAndCleared() {
        KeystoreStandIn.install()
        OfflineStore.putTranscript(app, "r 1/a", "fast", """{"title":"Budget"}""")
        OfflineStore.putTranscript(app, "r 1/a", "deep", """{"title":"Budget 2027"}""")
        OfflineStore.putNotes(app, "drafts", "[1]")
        val saved = OfflineStore.transcript(app, "r 1/a", "fast")!!
        assertEquals("""{"title":"Budget"}""", saved.value)
        assertTrue(System.currentTimeMillis() - saved.at < 60_000)
        assertEquals(setOf("fast", "deep"), OfflineStore.transcriptModes(app, "r 1/a").toSet())
        // Nothing readable lies on disk.
        assertFalse(File(app.filesDir, "offline").walk().filter { it.isFile }.any { "Budget" in it.readText(Charsets.ISO_8859_1) })

        OfflineStore.clearCopies(app)
        assertNull(OfflineStore.transcript(app, "r 1/a", "fast"))
        assertEquals("[1]", OfflineStore.notes(app, "drafts")?.value)

        OfflineStore.putTranscript(app, "r2", "fast", "{}")
        File(app.filesDir, "offline/t/r2/fast").setLastModified(System.currentTimeMillis() - 40L * 86_400_000L)
        assertEquals(1, OfflineStore.prune(app))
        assertFalse(OfflineStore.has(app, "r2", "fast"))
        OfflineStore.forgetAll(app)
        assertEquals(0L, OfflineStore.size(app))
    }
}
