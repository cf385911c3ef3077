package systems.belvivio.app.recorder

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.shown as texts
import systems.belvivio.app.ServerApi
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.document.RecapDocument
import systems.belvivio.app.document.RecapList
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.RecordingRoutes

/** A recording's documents, its attached files and its detail sheet against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RecordingDocumentsTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server

    @Test
    fun askARecapListItAndKeepItsPdf() {
        val controller = Robolectric.buildActivity(TranscriptActivity::class.java,
            TranscriptActivity.intent(app, "r1", "Budget review", null, listOf("fast"))).setup()
        val a = controller.get()
        waitFor("the text") { "Let us go over the budget." in texts(a.window.decorView) }
        a.request(ServerApi.RecapRequest(RecapDocument.Format.SYNTHESE.id, "Stress the decisions"))
        waitFor("the document row") { a.recaps.size == 1 && texts(a.window.decorView).any { it.startsWith("Budget review - synthese") } }
        val doc = a.recaps.single()
        assertEquals("done", doc.status)
        assertEquals("Stress the decisions", doc.consigne)
        // Opening it keeps the PDF in the cache under the document's key.
        val file = RecapDocument.cachedDoc(app, "r1", doc, a.recaps)
        assertNotNull(file)
        assertTrue(String(file!!.readBytes().take(5).toByteArray()) == "%PDF-")
        assertEquals(file, RecapDocument.cached(app, RecapList.cacheKey("r1", doc.id)))
        controller.pause().stop().destroy()
    }

    @Test
    fun attachAFileOpenItThenDeleteIt() {
        AudioKeyVault(app).create()
        val a = Robolectric.buildActivity(TranscriptActivity::class.java,
            TranscriptActivity.intent(app, "r1", "Budget review", null, listOf("fast"))).setup().get()
        val root = a.window.decorView
        fun files(n: Int) {
            waitFor("$n files") { "Attached files: $n" in texts(root) }
            Screens.tap(root, "Attached files: $n")
            waitFor("the files list") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && it.listView?.adapter?.count == n } == true }
        }
        files(0)
        Screens.positive()
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        val picked = File(app.cacheDir, "minutes.txt").apply { writeText("The roof is approved.") }
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        files(1)
        // Sealed on the phone: the server keeps no plain text.
        assertTrue("roof" !in RecordingRoutes.detail(server.store, "r1").fileBodies.values.single().toString())
        Fixtures.pick(Fixtures.alert().listView.adapter.getItem(0).toString().also { assertTrue(it, it.startsWith("minutes.txt\n1 Ko · Added from the mobile app")) })
        Screens.positive()
        waitFor("the opened text") { "The roof is approved." in Fixtures.shown(Screens.dialog()) }
        files(1)
        Fixtures.pick(Fixtures.alert().listView.adapter.getItem(0).toString())
        Fixtures.alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        Screens.idle()
        Screens.positive()
        waitFor("the file deleted") { RecordingRoutes.detail(server.store, "r1").files.isEmpty && "Attached files: 0" in texts(root) }
    }

    @Test
    fun recordingDetailShowsVersionsJournalChainAndProof() {
        // Two journal events, chained by the server.
        RecordingRoutes.record(server.store, "r1", "recap", "open", "Recap opened", "Alice Martin")
        RecordingRoutes.record(server.store, "r1", "file", "export", "File exported", "Bruno Keller")
        val controller = Robolectric.buildActivity(RecordingDetailActivity::class.java, RecordingDetailActivity.intent(app, "r1")).setup()
        val a = controller.get()
        waitFor("the journal") { views(a.window.decorView).any { it.contentDescription == "integrity" } }
        waitFor("the proof") { texts(a.window.decorView).any { it.startsWith("fast · ") } }
        assertTrue(texts(a.window.decorView).toString(), texts(a.window.decorView).any { it.contains("Bruno Keller") })
        // A broken chain is reported as such.
        RecordingRoutes.detail(server.store, "r1").events.first().addProperty("label", "changed")
        val log = ServerApi(AppSettings(app).baseUrl, AppSettings(app).deviceToken).fetchAccessLog("r1").log!!
        assertEquals(false, log.integrity!!.verified)
        controller.pause().stop().destroy()
    }
}
