package systems.belvivio.app.audio

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.AppSettings
import systems.belvivio.app.ServerApi
import systems.belvivio.app.SignedIn
import systems.belvivio.app.recordings.SealedTitles
import systems.belvivio.audio.AudioEnvelope

/** A transcript and a title sealed to this device open on it, through the server client and the sealed-titles pass. */
@RunWith(RobolectricTestRunner::class)
class SealedTextTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server

    @Test fun sealedTranscriptAndTitleOpenOnThisDevice() {
        val vault = AudioKeyVault(app).apply { create() }
        val me = listOf("moi" to AudioEnvelope.unb64u(vault.ownerPublic!!))
        fun sealed(plain: JsonObject, ref: String) = JsonObject().apply {
            add("sealed", AccessKeys.seal(plain.toString().toByteArray(), me, ref)); addProperty("mode", "fast")
        }
        val transcript = JsonObject().apply {
            addProperty("title", "Budget review"); addProperty("text", "Alice: the budget is approved.")
            add("segments", com.google.gson.JsonArray())
        }
        server.store.transcripts["r1"] = mutableMapOf(
            "fast" to sealed(transcript, "rec:r1:fast"),
            "fiche" to sealed(JsonObject().apply { addProperty("title", "Budget 2027"); addProperty("summary", "Approved.") }, "rec:r1:fiche"),
        )
        val settings = AppSettings(app)
        val opened = ServerApi(settings.baseUrl, settings.deviceToken).fetchTranscript("r1", "fast") { vault.privateKey() }
        assertNotNull(opened.error, opened.transcript)
        assertEquals("Budget review", opened.transcript!!.title)
        val report = SealedTitles.openReport(app, listOf("r1" to "fast:1"))
        assertEquals("Budget 2027", report.found["r1"]?.title)
        assertEquals("Budget 2027", SealedTitles.load(app)["r1"]?.title)
    }
}
