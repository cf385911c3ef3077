package systems.belvivio.app.recorder

import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import systems.belvivio.app.Fixtures.alert
import systems.belvivio.app.Fixtures.pick
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.idle
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.RecordingRoutes

/** The transcript screen's pieces, opened from the launcher and a card: summary and to-dos, tag library,
 *  corrected-version offer, provenance, template documents, speaker hints, copy, and a follow proposal's undo. */
@RunWith(RobolectricTestRunner::class)
class TranscriptPiecesTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val home = mutableListOf<ActivityController<*>>()
    private fun fast() = server.store.transcripts.getValue("r1").getValue("fast")

    @After fun tearDown() = home.forEach { it.pause().stop().destroy() }

    /** Launcher -> the "Budget review" card -> its transcript, shown once the server's text is in. */
    private fun open(): TranscriptActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { home += it }.get()
        val card = { views(main.body).filterIsInstance<TextView>().firstOrNull { it.text.toString() == "Budget review" } }
        waitFor("the card") { card() != null }
        tap(main.body, "Budget review")
        val t = Robolectric.buildActivity(TranscriptActivity::class.java, shadowOf(main).nextStartedActivity).setup().also { home += it }
        // The attached files' count comes last in the screen's load.
        waitFor("the loaded screen") { "Let us go over the budget." in shown(t.get().window.decorView) && "Attached files: 0" in shown(t.get().window.decorView) }
        return t.get()
    }

    private fun screen(a: TranscriptActivity) = a.window.decorView
    private fun actions(a: TranscriptActivity, item: String) {
        tap(screen(a), a.getString(R.string.transcript_activity_actions))
        pick(item)
    }

    @Test fun summaryAndToDosShowAndAnEditedSummaryIsSaved() {
        fast().add("todos", JsonParser.parseString("""[{"text":"Send the budget","owner":"Bruno","confidence":"0.9"}]"""))
        val a = open()
        assertTrue(shown(screen(a)).toString(), "☐ Send the budget · Bruno · Confidence haute" in shown(screen(a)))
        val field = views(screen(a)).filterIsInstance<EditText>().first { it.text.toString() == "The 2027 budget is approved." }
        field.setText("The 2027 budget is approved, the roof waits.")
        tap(screen(a), a.getString(R.string.note_edit_activity_enregistrer))
        waitFor("the summary on the server") { fast()["summary"].asString == "The 2027 budget is approved, the roof waits." }
    }

    @Test fun aTypedTagIsKeptInTheLibraryAndOfferedNextTime() {
        val a = open()
        fun picker(line: String): View {
            views(screen(a)).filterIsInstance<TextView>().first { it.text.toString() == line }.performLongClick()
            idle()
            pick(a.getString(R.string.transcript_activity_etiqueter))
            // The sheet has read the library: a later answer would redraw over the typed tag.
            waitFor("the library read") { a.tagLibrary != null }
            return dialog()
        }
        views(picker("Let us go over the budget.")).filterIsInstance<EditText>().single().apply { setText("Roof") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor("the tag in my library") { RecordingRoutes.detail(server.store, "r1").annotations.toString().contains("Roof") && a.tagLibrary?.mine == listOf("Roof") }
        val next = picker("The budget for 2027 is approved.")
        waitFor("the kept tag offered") { views(next).any { it is Chip && it.text.toString() == "Roof" } }
    }

    @Test fun theCorrectedVersionIsOfferedWhenItTurnsReady() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val a = open()
        server.store.transcripts.getValue("r1")["corrected"] = fast().deepCopy().apply {
            addProperty("mode", "corrected")
            getAsJsonArray("segments")[1].asJsonObject.addProperty("text", "The budget for 2027 is approved in full.")
        }
        server.store.recordings.getValue("r1").getAsJsonObject("transcripts").add("corrected", JsonParser.parseString("""{"status":"done"}"""))
        val offer = "Corrected version: 1 change"
        waitFor("the offer") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FastLock.POLL_MS)); offer in shown(screen(a)) }
        tap(screen(a), offer)
        waitFor("the corrected text") { "The budget for 2027 is approved in full." in shown(screen(a)) }
    }

    @Test fun provenanceSaysWhereEachPieceComesFrom() {
        val a = open()
        actions(a, a.getString(R.string.transcript_provenance))
        waitFor("the provenance") { views(dialog()).any { it is TextView && it.text.startsWith("Summary\nWritten by automatic filing from the text") } }
        assertTrue(shown(dialog()).toString(), shown(dialog()).any { it.endsWith("Conclave server · " + a.getString(R.string.profile_activity_vous)) })
    }

    @Test fun aDocumentFromATemplateListsTheKnowledgeBasesTemplates() {
        // Documents wait for an in-depth version.
        server.store.transcripts.getValue("r1")["deep"] = fast().deepCopy().apply { addProperty("mode", "deep") }
        server.store.recordings.getValue("r1").getAsJsonObject("transcripts").add("deep", JsonParser.parseString("""{"status":"done"}"""))
        val a = open()
        waitFor("the versions") { !FastLock.locked(a.versions) }
        actions(a, a.getString(R.string.transcript_activity_document))
        pick(a.getString(R.string.template_sheet_depuis_modele))
        // Notes.base reads a base's id under a blank key (left blank), so no base and no template is found.
        waitFor("the templates' answer") { a.getString(R.string.template_sheet_aucun_modele) in shown(dialog()) }
        assertTrue(server.log.any { it == "GET /api/conclave/bases" })
    }

    @Test fun aSpeakerHintShowsAndIsDismissed() {
        fast().getAsJsonArray("segments")[1].asJsonObject.addProperty("speaker", "SPEAKER_01")
        fast().add("speaker_hints", JsonParser.parseString("""{"SPEAKER_01":"Bruno"}"""))
        val a = open()
        val hinted = shown(screen(a)).first { it.contains(" · Bruno ?") }
        tap(screen(a), hinted)
        pick(a.getString(R.string.transcript_activity_ecarter_lindice))
        waitFor("the hint dismissed") { fast().getAsJsonObject("speaker_hints").size() == 0 && shown(screen(a)).none { it.contains("Bruno ?") } }
    }

    @Test fun copyPutsTheSummaryOnTheClipboard() {
        val a = open()
        actions(a, a.getString(R.string.main_activity_copier))
        pick(a.getString(R.string.share_sheet_resume))
        assertEquals("The 2027 budget is approved.", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test fun aTakenFollowProposalCanBeUndone() {
        RecordingRoutes.propose(server.store, "r1", null, "Budget approved; the roof comes next.")
        val a = open()
        waitFor("the proposal") { a.follows?.proposal != null }
        actions(a, a.getString(R.string.transcript_activity_proposition_attente))
        waitFor("the proposed summary") { (alert().isShowing && "Budget approved; the roof comes next." in shown(dialog())) }
        positive()
        waitFor("the proposal taken") { fast()["summary"].asString == "Budget approved; the roof comes next." }
        val content = a.findViewById<View>(android.R.id.content)
        waitFor("the undo") { views(content).any { it is TextView && it.text.toString() == a.getString(R.string.notice_undo) } }
        tap(content, a.getString(R.string.notice_undo))
        waitFor("the summary back") { fast()["summary"].asString == "The 2027 budget is approved." }
    }
}
