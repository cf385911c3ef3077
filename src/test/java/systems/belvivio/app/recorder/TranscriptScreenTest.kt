package systems.belvivio.app.recorder

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.R
import systems.belvivio.app.MainActivity
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.RecordingRoutes
import systems.belvivio.app.stub.SpacesRoutes

/** The recording screen against the stand-in server: open, search, voices, lines, correction, redaction. */
@RunWith(RobolectricTestRunner::class)
class TranscriptScreenTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private var controller: ActivityController<TranscriptActivity>? = null

    @Before
    fun setUp() {
        // A deeper version beside the seed's fast one, with a name guess for the second voice.
        val deep = JsonParser.parseString("""{"mode":"deep","title":"Budget review","summary":"Approved.","model":"seed",
            "segments":[{"start":0.0,"end":4.0,"speaker":"Alice","text":"Euh, let us go over the budget."},
                        {"start":4.0,"end":9.0,"speaker":"SPEAKER_01","text":"The budget for 2027 is approved."},
                        {"start":9.0,"end":65.0,"speaker":"SPEAKER_01","text":"And the roof too."}],
            "speaker_guesses":{"SPEAKER_01":{"name":"Bruno Keller","confidence":0.9}}}""").asJsonObject
        server.store.transcripts.getValue("r1")["deep"] = deep
        server.store.recordings.getValue("r1").getAsJsonObject("transcripts")
            .add("deep", JsonParser.parseString("""{"status":"done"}"""))
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun open(modes: List<String> = listOf("deep")): TranscriptActivity {
        val intent = TranscriptActivity.intent(app, "r1", "Budget review", null, modes)
        return Robolectric.buildActivity(TranscriptActivity::class.java, intent).setup().also { controller = it }.get()
    }

    private fun texts(a: TranscriptActivity) = shown(a.window.decorView)
    private fun line(a: TranscriptActivity, text: String) = views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Advances the main looper's clock too, so the screen's debounced work (search) runs.
        settle(10, condition)
        check(condition()) { "timed out waiting for $what" }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun pick(label: String) {
        val d = dialog()
        val i = (0 until d.listView.adapter.count).first { d.listView.adapter.getItem(it).toString() == label }
        shadowOf(d.listView).performItemClick(i)
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun answer(text: String) {
        val d = dialog()
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun actions(a: TranscriptActivity) {
        views(a.window.decorView).filterIsInstance<Button>().first { it.text.toString() == a.getString(R.string.transcript_activity_actions) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /** Picks [action] in the screen's actions: the sheet it opens. */
    private fun sheet(a: TranscriptActivity, action: String): View {
        actions(a)
        pick(action)
        return ShadowDialog.getLatestDialog().window!!.decorView
    }
    /** Picks [action] in the screen's actions and answers [text]. */
    private fun ask(a: TranscriptActivity, action: String, text: String) {
        actions(a)
        pick(action)
        answer(text)
    }
    private fun segments(mode: String) = server.store.transcripts.getValue("r1").getValue(mode).getAsJsonArray("segments").map { it.asJsonObject }

    @Test
    fun openRecordingShowsEachVersionWithItsVoicesAndTimes() {
        val a = open()
        waitFor("the deep version") { "The budget for 2027 is approved." in texts(a) }
        // Fillers are hidden by default, voices head their turns with the start time and the guess.
        assertTrue(texts(a).toString(), "let us go over the budget." in texts(a).map { it.lowercase() })
        assertTrue(texts(a).any { it.startsWith("Alice") && it.contains("0:00") })
        assertTrue(texts(a).any { it.contains("0:04") && it.contains("Bruno Keller") })
        // The server offers fast and deep: the pass strip (fast, deep, correction), and fast opens the seed's fast text.
        waitFor("the pass strip") { views(a.window.decorView).filterIsInstance<Chip>().count() == 3 }
        views(a.window.decorView).filterIsInstance<Chip>().first { it.text != views(a.window.decorView).filterIsInstance<Chip>().first { c -> c.isChecked }.text }.performClick()
        waitFor("the fast version") { "Let us go over the budget." in texts(a) }
        assertEquals("fast", a.currentMode)
    }

    @Test
    fun theMainScreenOpensARecordingIntoThisScreen() {
        val home = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("systems.belvivio.app.extra.OPEN_RECORDING", "r1")).setup().get()
        val opened = generateSequence { shadowOf(home).nextStartedActivity }.first { it.component?.className == TranscriptActivity::class.java.name }
        assertEquals("r1", opened.getStringExtra(TranscriptActivity.EXTRA_ID))
    }

    @Test
    fun searchInTheTextHighlightsAndCountsTheMatches() {
        val a = open()
        waitFor("the text") { "The budget for 2027 is approved." in texts(a) }
        views(a.window.decorView).filterIsInstance<EditText>().first().setText("budget")
        waitFor("the count") { texts(a).any { it.contains("2") && it.contains("1") && it != "0:00" && "budget" !in it.lowercase() } }
        val hit = line(a, "The budget for 2027 is approved.").text as Spanned
        assertEquals(1, hit.getSpans(0, hit.length, BackgroundColorSpan::class.java).size)
    }

    @Test
    fun renameSpeakerEverywhereThenMergeAndSplit() {
        val a = open()
        waitFor("the text") { "And the roof too." in texts(a) }
        texts(a).first { it.startsWith("Alice") }.let { line(a, it).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        pick(dialog().listView.adapter.getItem(0).toString())
        answer("Alice Martin")
        waitFor("the rename on the server") { segments("fast").first()["speaker"].asString == "Alice Martin" }
        waitFor("the new name on screen") { texts(a).any { it.startsWith("Alice Martin") } }
        // Split the last line off to a new voice, then merge it back into the second voice.
        line(a, "And the roof too.").performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        pick(a.getString(R.string.transcript_activity_autre_voix))
        answer("Carla")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() // the plan: from here on
        waitFor("the split") { segments("deep")[2]["speaker"].asString == "Carla" }
        a.merge("Carla", "SPEAKER_01")
        waitFor("the merge") { segments("deep")[2]["speaker"].asString == "SPEAKER_01" }
    }

    @Test
    fun acceptAndDismissSpeakerGuesses() {
        val a = open()
        waitFor("the guess") { texts(a).any { it.contains("Bruno Keller") } }
        line(a, texts(a).first { it.contains("Bruno Keller") }).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val items = dialog().listView.adapter.let { ad -> (0 until ad.count).map { ad.getItem(it).toString() } }
        pick(items[2]) // "yes, it is Bruno Keller"
        waitFor("the accepted guess") { segments("deep")[1]["speaker"].asString == "Bruno Keller" }
        assertTrue(server.log.any { it == "POST /api/audio/recordings/r1/speakers" })
    }

    @Test
    fun editALineAndHideFillers() {
        val a = open()
        waitFor("the text") { "The budget for 2027 is approved." in texts(a) }
        line(a, "The budget for 2027 is approved.").performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        pick(dialog().listView.adapter.getItem(0).toString())
        answer("The budget for 2028 is approved.")
        waitFor("the edit on the server") { segments("deep")[1]["text"].asString == "The budget for 2028 is approved." }
        waitFor("the edit on screen") { "The budget for 2028 is approved." in texts(a) }
        a.hideFillers = false
        a.redraw()
        assertTrue("Euh, let us go over the budget." in texts(a))
    }

    @Test
    fun aiCorrectionAskApplyHistoryRestore() {
        val a = open()
        waitFor("the text") { "And the roof too." in texts(a) }
        // The correction sheet: its instruction, then its button.
        val correct = sheet(a, Correct.ACTION)
        views(correct).filterIsInstance<EditText>().single().setText("roof -> garage roof")
        views(correct).filterIsInstance<com.google.android.material.button.MaterialButton>().single().performClick()
        waitFor("the proposal") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 1 }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the corrected version") { "And the garage roof too." in texts(a) }
        assertEquals("corrected", a.currentMode)
        // A line edited after the correction; the history sheet offers the correction's row (not the current one) to restore.
        a.editLine(a.transcript!!.segments[1], "The budget for 2028 is approved.")
        waitFor("the edit") { CorrectedHistoryLoader(a).load()?.size == 2 }
        val correction = CorrectedHistoryLoader(a).load()!!.first()
        val sheet = sheet(a, Correct.HISTORY)
        waitFor("the history rows") { views(sheet).any { it is TextView && it.hasOnClickListeners() } }
        assertTrue(shown(sheet).toString(), shown(sheet).any { it.endsWith(" · current") })
        views(sheet).filterIsInstance<TextView>().single { it.hasOnClickListeners() }.performClick()
        // The past version opens with its text (the line as it was before the edit), then is restored.
        waitFor("the past version") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { "The budget for 2027 is approved." in shown(it.window!!.decorView).joinToString() } == true }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the restore") { CorrectedHistoryLoader(a).load()?.lastOrNull()?.restoredFrom == correction.id }
    }

    @Test
    fun theReplacePreviewShowsTheConclavesRefusalOfABodyItCannotRead() {
        val a = open()
        waitFor("the text") { "And the roof too." in texts(a) }
        val sheet = sheet(a, Correct.REPLACE)
        val (from, to) = views(sheet).filterIsInstance<EditText>().toList()
        from.setText("budget"); to.setText("plan")
        waitFor("the refusal") { "Both names needed" in shown(sheet) }
    }

    @Test
    fun nameTheWearerOfAWornMicrophoneThenCheckTheEncryption() {
        server.store.transcripts.getValue("r1").getValue("deep").add("worn_tracks", JsonParser.parseString("""[{"id":"t1","role":"worn"}]"""))
        val a = open()
        waitFor("the worn track") { "unknown wearer" in texts(a) }
        line(a, "unknown wearer").let { var v: View = it; while (!v.isClickable) v = v.parent as View; v.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        answer("Carla")
        waitFor("the wearer on the server") { server.store.transcripts.getValue("r1").getValue("deep").getAsJsonArray("worn_tracks")[0].asJsonObject["wearer"]?.asString == "Carla" }
        waitFor("the wearer on screen, corrected by hand") { "Carla" in texts(a) && texts(a).any { it.endsWith(a.getString(R.string.track_wearers_corrige_main)) } }
        // The encryption check fills its window with the report: here, this phone's key and nothing sealed.
        AudioKeyVault(app).create()
        actions(a)
        pick(a.getString(R.string.transcript_verify_encryption))
        waitFor("the report") { shown(dialog().window!!.decorView).any { it.startsWith(a.getString(R.string.sealed_text_ma_cle, "")) } }
    }

    @Test
    fun correctionsAndDocumentsWaitForTheInDepthVersion() {
        val states = server.store.recordings.getValue("r1").getAsJsonObject("transcripts").apply { remove("deep") }
        val a = open(listOf("fast"))
        waitFor("the versions") { a.versions.isNotEmpty() }
        actions(a)
        pick(a.getString(R.string.transcript_activity_document))
        waitFor("the refusal") { FastLock.REFUSAL in texts(a) }
        // The in-depth version comes: the screen's next reading lifts the lock.
        states.add("deep", JsonParser.parseString("""{"status":"done"}"""))
        waitFor("the lock lifted") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FastLock.POLL_MS)); !FastLock.locked(a.versions) }
        actions(a)
        pick(a.getString(R.string.transcript_activity_document))
        assertTrue(dialog().listView.adapter.count > 0)
    }

    @Test
    fun contextPassOffersTheNamesItBringsForMyLexicon() {
        val a = open()
        waitFor("the text") { "And the roof too." in texts(a) }
        ask(a, ContextPass.ACTION, "The roof is built by Kowalski.")
        val sheet = { ShadowDialog.getLatestDialog().window!!.decorView }
        waitFor("the suggested name") { "Kowalski" in shown(sheet()) }
        Screens.tap(sheet(), a.getString(R.string.hors_bureau_activity_ajouter))
        waitFor("the name in my lexicon") { SpacesRoutes.state(server).personal.getAsJsonArray("terms")?.any { it.asString == "Kowalski" } == true }
    }

    @Test
    fun redactATurnThenStrikeAFlaggedSensitivePassage() {
        RecordingRoutes.detail(server.store, "r1").sensitive.add(JsonParser.parseString("""{"id":"p1","start":9.0,"end":65.0,"kinds":[]}"""))
        val a = open()
        waitFor("the text") { "And the roof too." in texts(a) }
        line(a, "The budget for 2027 is approved.").performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        pick(a.getString(R.string.transcript_activity_masquer_replique))
        waitFor("the redaction on the server") { segments("deep")[1].has("redacted") }
        // The flagged passage is reviewed from the screen's actions and struck out.
        waitFor("the flagged passage") { a.sensitive?.passages?.isNotEmpty() == true }
        actions(a)
        pick(a.getString(R.string.transcript_activity_passages_sensibles))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the strike on the server") { segments("deep")[2].has("redacted") && segments("deep")[1].has("redacted") }
    }
}
