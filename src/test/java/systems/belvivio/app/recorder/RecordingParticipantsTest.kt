package systems.belvivio.app.recorder

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.Fixtures.pulled
import systems.belvivio.app.SignedIn

/** Participants of a card recording: saved on the phone, sent once uploaded, pulled back. */
@RunWith(RobolectricTestRunner::class)
class RecordingParticipantsTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val serial = "8810A1B2C3D4E5F6"
    private val sid = 1_765_000_000L

    @Test
    fun savesSendsAndPullsTheParticipants() {
        val store = pulled(app, serial, sid, 100, 1)
        server.store.recordings["r-1"] = JsonObject().apply {
            addProperty("id", "r-1")
            add("source_meta", JsonObject().apply { addProperty("device_sn", serial); addProperty("session_id", sid.toString()) })
        }
        store.markUploaded(serial, sid, "r-1", "uploaded")

        val participants = ParticipantsStore(app)
        assertTrue(participants.save(serial, sid, listOf("Ana", " ana ", "Bruno")))
        assertEquals(ParticipantsClient.Outcome.SAVED, participants.flush())
        assertEquals("[\"Ana\",\"Bruno\"]", server.store.recordings["r-1"]!!["participants"].toString())
        assertTrue("Bruno" in participants.suggestions())

        server.store.recordings["r-1"]!!.add("participants", JsonArray().apply { add("Ana"); add("Chloé") })
        participants.pullRemote()
        val row = store.manifests().map(store::summary).single()
        assertEquals(listOf("Ana", "Chloé"), row.participants)
    }
}
