package systems.belvivio.app.recorder

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.recordings.QueuePlace

/** The recording screen's status pieces, opened from the launcher's card: the pass strip, the context pass, the out-of-reach panel. */
@RunWith(RobolectricTestRunner::class)
class TranscriptStatusTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val kept = mutableListOf<ActivityController<*>>()

    @After fun tearDown() { kept.reversed().forEach { it.pause().stop().destroy() } }

    private fun transcripts(id: String) = server.store.recordings.getValue(id).getAsJsonObject("transcripts")

    /** The launcher, then the card [title]: the recording screen it opens. */
    private fun open(title: String, before: () -> Unit = {}): TranscriptActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)).setup().also { kept += it }.get()
        waitFor("the list") { views(home.body).any { it is TextView && it.text.toString() == title } }
        before()
        (views(home.body).first { it is TextView && it.text.toString() == title }.parent as android.view.View).performClick()
        val opened = generateSequence { shadowOf(home).nextStartedActivity }.first { it.component?.className == TranscriptActivity::class.java.name }
        return Robolectric.buildActivity(TranscriptActivity::class.java, opened).setup().also { kept += it }.get()
    }

    @Test
    fun thePassStripShowsTheQueuePlaceAndTheContextPassItsLine() {
        // r1's deep pass waits behind r2's, asked first; its context pass waits alone; a delivery replaced 3 edits.
        transcripts("r1").add("deep", JsonParser.parseString("""{"status":"queued"}"""))
        transcripts("r1").add("context", JsonParser.parseString("""{"status":"queued"}"""))
        transcripts("r2").add("deep", JsonParser.parseString("""{"status":"queued"}"""))
        server.store.recordings.getValue("r2").addProperty("priority", true)
        server.store.recordings.getValue("r1").add("follows", JsonParser.parseString("""{"replaced":{"count":3,"at":"2026-12-01T10:00:00Z"}}"""))
        val t = open("Budget review")
        waitFor("the deep pass's queue place") {
            views(t.window.decorView).any { it is Chip && it.text.toString() == "${RecorderTimeline.label("deep")} · ${QueuePlace.inQueue(2)}" }
        }
        waitFor("the context pass's line") { "${ContextPass.ACTION} · ${QueuePlace.inQueue(1)}" in t.status.text.toString() }
        waitFor("the replacements told") { FollowPrompt.replacedText(3) in shown(t.window.decorView) }
        // The finished fast pass is the one loaded; a tap on the correction does not load anything.
        assertTrue(views(t.window.decorView).any { it is Chip && it.isChecked && it.text.toString() == RecorderTimeline.label("fast") })
    }

    @Test
    fun aWaitingCorrectionLeavesTheQueuedContextPassOnTheStatusLine() {
        server.store.transcripts.getValue("r1")["deep"] = server.store.transcripts.getValue("r1").getValue("fast").deepCopy()
        transcripts("r1").add("deep", JsonParser.parseString("""{"status":"done"}"""))
        transcripts("r1").add("context", JsonParser.parseString("""{"status":"queued"}"""))
        val t = open("Budget review")
        val context = "${ContextPass.ACTION} · ${QueuePlace.inQueue(1)}"
        waitFor("the context pass's line") { context in t.status.text.toString() }
        // A correction that listens to the audio again waits until its next read, a poll later.
        tap(t.window.decorView, t.getString(R.string.transcript_activity_actions))
        Fixtures.pick(Correct.ACTION)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        views(sheet).filterIsInstance<TextInputEditText>().single().setText("budget -> money")
        views(sheet).filterIsInstance<MaterialCheckBox>().single().isChecked = true
        views(sheet).filterIsInstance<MaterialButton>().single().performClick()
        Fixtures.settle(1_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue(t.status.text.toString(), context in t.status.text.toString())
    }

    @Test
    fun aStoppedServerShowsTheOutOfReachPanelWhichRetriesIntoTheTranscript() {
        val port = server.port
        val t = open("Hiring call") { server.stop() }
        waitFor("the out-of-reach panel") {
            shown(t.window.decorView).any { it == L.t(R.string.fiche_unreachable_title) || it == L.t(R.string.main_activity_telephone_hors_ligne) }
        }
        assertTrue("We have two candidates for the design role." !in shown(t.window.decorView))
        server.start(port)
        // Its button tries again (unless the app's next answer from the server already did).
        find(t.window.decorView, L.t(R.string.main_activity_reessayer))?.let { tap(t.window.decorView, L.t(R.string.main_activity_reessayer)) }
        waitFor("the transcript") { "We have two candidates for the design role." in shown(t.window.decorView) }
        assertTrue(L.t(R.string.fiche_unreachable_title) !in shown(t.window.decorView))
    }
}
