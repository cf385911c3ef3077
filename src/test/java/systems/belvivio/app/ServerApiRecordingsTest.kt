package systems.belvivio.app

import com.google.gson.JsonNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.recordings.Pages
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.StandIn

@RunWith(RobolectricTestRunner::class)
class ServerApiRecordingsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server: ConclaveServer = StandIn.link(ctx)

    @After fun stop() = server.stop()

    private fun api() = AppSettings(ctx).let { ServerApi(it.baseUrl, it.deviceToken) }

    @Test
    fun recordingsListPagesOneRecordingAndSearch() {
        val first = api().fetchRecordings(Pages.first(2))
        assertNull(first.error)
        assertEquals(listOf("r3", "r2"), first.recordings.map { it.id })
        val older = api().fetchRecordings(Pages.after(first.page!!, 2, 2)!!)
        assertEquals(listOf("r1"), older.recordings.map { it.id })

        val transcript = api().fetchTranscript("r1", "fast").transcript!!
        assertTrue(transcript.text.contains("approved"))

        val hits = api().search("budget").hits
        assertEquals(setOf("r1", "r3"), hits.keys)
    }

    @Test
    fun aRecordingWithoutSourceMetaStaysInTheList() {
        server.store.recordings.getValue("r2").add("source_meta", JsonNull.INSTANCE)
        val list = api().fetchRecordings(Pages.first(3))
        assertNull(list.error)
        assertEquals(listOf("r3", "r2", "r1"), list.recordings.map { it.id })
    }

    @Test
    fun reachGivesTheCauseForMaintenanceAndOutdatedApp() {
        StandIn.online(ctx) // a dead server is then not read as the phone being offline
        // The wait for the announced window is cut short (the window is timed by the wall clock).
        server.maintenance = 1
        ServerApi.sleeper = { throw InterruptedException() }
        assertTrue(api().fetchAccount().error != null)
        Thread.interrupted()
        ServerApi.sleeper = { Thread.sleep(it) }
        server.maintenance = null
        assertNull(api().fetchAccount().error)

        server.minimumVersion = 100_000
        assertEquals(426, api().call("GET", ServerApi.ACCOUNT_PATH).code)
        server.stop()
        assertTrue(api().fetchAccount().error != null)
        val cause = Reach.current!!
        assertTrue(Reach.message(cause).fix != null)
    }
}
