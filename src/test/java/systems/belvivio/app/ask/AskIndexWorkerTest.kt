package systems.belvivio.app.ask

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.stub.ConclaveServer

/** Background indexing: the worker pages through the server's recordings, reads each one's
 *  transcript, cuts it into passages, encodes them and stores them; search then finds them. */
@RunWith(RobolectricTestRunner::class)
class AskIndexWorkerTest {
    private val server = ConclaveServer().start()

    @After
    fun stop() {
        server.stop()
        AskEncoder.close()
    }

    @Test
    fun indexesEveryTranscriptThenClears() {
        val app = RuntimeEnvironment.getApplication()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        AskSettings.choose(app, true)

        val worker = TestListenableWorkerBuilder<AskIndexWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })

        val index = AskStore.loaded(app)
        assertEquals(server.store.recordings.keys, index.records.keys)
        val progress = AskIndexer.Progress.read(app)
        assertEquals(progress.total, progress.indexed)
        val best = AskSearch.rank(index, "roof repair", AskEncoder.query(app, "roof repair")).first()
        assertEquals("r3", index.passages[best].fiche)

        // Turning Ask off drops the index.
        AskSettings.changed(app, false)
        assertTrue(!AskStore.exists(app))
    }
}
