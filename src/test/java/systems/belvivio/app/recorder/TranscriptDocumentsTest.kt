package systems.belvivio.app.recorder

import android.content.Intent
import android.net.Uri
import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.pick
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.document.DocumentNames
import systems.belvivio.app.document.RecapDocument
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.RecordingRoutes
import systems.belvivio.audio.AudioEnvelope

/** The transcript screen's documents, from the launcher's card, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TranscriptDocumentsTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val screens = mutableListOf<ActivityController<*>>()

    @After fun tearDown() = screens.forEach { it.pause().stop().destroy() }

    private fun open(title: String) = Fixtures.transcript(app, title, screens)

    /** Actions, Document, then [format]. */
    private fun ask(t: TranscriptActivity, format: RecapDocument.Format) {
        tap(t.window.decorView, t.getString(R.string.transcript_activity_actions))
        pick(t.getString(R.string.transcript_activity_document))
        pick(format.label)
    }

    /** r1's deep version, done; sealed to this phone's key when [sealedTo] is given. */
    private fun deep(sealedTo: String? = null) {
        val plain = """{"title":"Budget review","segments":[{"start":0.0,"end":2.0,"speaker":"Alice","text":"Sealed words."}]}"""
        val mode = if (sealedTo == null) JsonParser.parseString(plain).asJsonObject
            else JsonObject().apply { add("sealed", AccessKeys.seal(plain.toByteArray(), listOf("moi" to AudioEnvelope.unb64u(sealedTo)), "rec:r1:deep")) }
        server.store.transcripts["r1"] = mutableMapOf("deep" to mode)
        server.store.recordings.getValue("r1").add("transcripts", JsonParser.parseString("""{"deep":{"status":"done"}}"""))
    }

    @Test fun aDocumentOnASealedRecordingIsWrittenThroughTheSealedRoute() {
        deep(AudioKeyVault(app).apply { create() }.ownerPublic!!)
        val t = open("Budget review")
        waitFor("the opened text") { "Sealed words." in shown(t.window.decorView) }
        ask(t, RecapDocument.Format.SYNTHESE)
        waitFor("the document listed") { shown(t.window.decorView).any { it.startsWith("Budget review - synthese") } }
        val pdf = String(RecordingRoutes.detail(server.store, "r1").pdfs.values.single(), Charsets.ISO_8859_1)
        assertTrue(pdf, "Sealed text:" in pdf && "Sealed words" !in pdf)
        // The text sealed for the box is the opened transcript's: its title and its lines.
        assertTrue(pdf, "Sealed text: ${"Budget review\n\nAlice : Sealed words.".length} bytes" in pdf)
    }

    @Test fun aWorkersLayoutFailureNamesTheWritingService() {
        RecordingRoutes.detail(server.store, "r1").recaps.add(JsonParser.parseString("""{"id":"d1","status":"failed","where":"worker",
            "format":"synthese","error":"cannot load library libpango","requested_at":"2026-12-05T10:00:00Z"}"""))
        val t = open("Budget review")
        waitFor("the failure") { "The writing service wrote the document but could not lay it out." in shown(t.window.decorView) }
    }

    @Test fun aDocumentTheConclaveRefusesSaysWhyInPlainWords() {
        deep()
        server.store.extra["recap_refused"] = 503
        val t = open("Budget review")
        waitFor("the text") { "Sealed words." in shown(t.window.decorView) }
        ask(t, RecapDocument.Format.SYNTHESE)
        val why = L.t(R.string.document_failure_etait_occupe_ou_train_redemarrer, L.t(R.string.admin_activity_conclave))
        waitFor("the reason") { why in shown(t.window.decorView) }
        assertTrue(shown(t.window.decorView).none { "Document service unavailable" in it })
    }

    @Test fun aRecapAskedAndWrittenShowsAsOneDocument() {
        deep()
        val t = open("Budget review")
        waitFor("the text") { "Sealed words." in shown(t.window.decorView) }
        ask(t, RecapDocument.Format.COMPTE_RENDU)
        waitFor("the written recap") { t.recaps.any { it.status == "done" } && !t.documents.sending }
        assertEquals(listOf("done"), t.recaps.map { it.status })
        assertTrue(shown(t.window.decorView).none { it == RecordingLayout.allDocumentsButton(2) })
    }

    @Test fun aRequestedDocumentShowsQueuedSurvivesARestartThenItsFirstPageAndIsSharedUnderItsTitle() {
        deep()
        server.store.extra["recap_held"] = mutableListOf<() -> Unit>()
        val t = open("Budget review")
        waitFor("the text") { "Sealed words." in shown(t.window.decorView) }
        ask(t, RecapDocument.Format.SYNTHESE)
        waitFor("the queued row") { t.recaps.singleOrNull()?.status == "queued" && !t.documents.sending }
        screens.removeAt(screens.size - 1).pause().stop().destroy()
        val again = Robolectric.buildActivity(TranscriptActivity::class.java, t.intent).setup().also { screens += it }.get()
        val root = again.window.decorView
        waitFor("the queued row after a restart") { again.recaps.singleOrNull()?.status == "queued" && shown(root).any { it.startsWith(RecapDocument.Format.SYNTHESE.label) } }
        RecordingRoutes.release(server.store)
        // Its first page, in a frame a page high until drawn (this host's PdfRenderer can't open a file: the frame stays).
        Fixtures.settle(1_000) { views(root).any { it is MaterialCardView && it.minimumHeight == again.estimatedPageHeight() } }
        assertEquals("done", again.recaps.single().status)
        tap(root, "Budget review - synthese")
        waitFor("the document") { Fixtures.alert().isShowing }
        Screens.positive()
        val shared = shadowOf(again).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(DocumentNames.fileName("Budget review - synthese", DocumentNames.kindOf("synthese")), shared.lastPathSegment)
    }

    @Test fun aDocumentsSharedCopyIsErasedWhenTheAppOpensAgainAndItsKeptPdfStays() {
        deep()
        val t = open("Budget review")
        val root = t.window.decorView
        waitFor("the text") { "Sealed words." in shown(root) }
        ask(t, RecapDocument.Format.SYNTHESE)
        waitFor("the written document") { t.recaps.singleOrNull()?.status == "done" && Screens.find(root, "Budget review - synthese") != null }
        tap(root, "Budget review - synthese")
        waitFor("the document") { Fixtures.alert().isShowing }
        Screens.positive()
        val copy = File(app.cacheDir, "documents/shared/" + DocumentNames.fileName("Budget review - synthese", DocumentNames.kindOf("synthese")))
        assertTrue(copy.isFile)
        // The app opens again (ConclaveApp.onCreate): the decrypted copy named for the share is gone, the kept PDF stays.
        RecapDocument.closeAll(app)
        assertFalse(copy.exists())
        assertTrue(copy.parentFile!!.parentFile!!.listFiles()!!.any { it.isFile && it.name.startsWith("r1.") && it.name.endsWith(".pdf") })
    }
}
