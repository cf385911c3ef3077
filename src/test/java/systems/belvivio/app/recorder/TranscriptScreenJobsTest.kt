package systems.belvivio.app.recorder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.content.ClipboardManager
import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.notices.FicheFocus
import systems.belvivio.app.ui.Focus
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.AudioSeal
import systems.belvivio.app.stub.RecordingRoutes
import systems.belvivio.audio.AudioEnvelope
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.idle
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.ui.SealedGate
import systems.belvivio.app.ui.TagPalette
import systems.belvivio.app.vault.Vault

/** The transcript screen's joined jobs, from the launcher and a card against the stand-in: the vault gate, ... */
@RunWith(RobolectricTestRunner::class)
class TranscriptScreenJobsTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val kept = mutableListOf<ActivityController<*>>()

    @After fun tearDown() { kept.forEach { it.pause().stop().destroy() }; Vault.lock() }

    /** Launcher -> ([tab]) -> the [title] card -> its transcript screen. */
    private fun open(tab: Int? = null, title: String = "Budget review"): TranscriptActivity {
        val main = Fixtures.launch(app).also { kept += it }.get()
        tab?.let { main.findViewById<View>(it).performClick() }
        waitFor("the card") { find(main.body, title) != null }
        tap(main.body, title)
        return Fixtures.next(main, TranscriptActivity::class.java, kept)
    }

    private fun text(a: TranscriptActivity) = shown(a.window.decorView)

    /** Drags the [line] of [a] by [dx] (right when positive) and lets it go. */
    private fun swipe(a: TranscriptActivity, line: String, dx: Float) {
        val v = views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == line }
        listOf(MotionEvent.ACTION_DOWN to 150f, MotionEvent.ACTION_MOVE to 150f + dx / 2, MotionEvent.ACTION_MOVE to 150f + dx, MotionEvent.ACTION_UP to 150f + dx)
            .forEach { (action, x) -> v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5f, 0)) }
        idle()
    }

    /** The vault code's field, while a shown dialog asks it. */
    private fun code() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { views(it.window!!.decorView).toList() }.filterIsInstance<EditText>().firstOrNull()

    /** Gives the vault code [pin], then draws [a]'s frames (the host draws none; the seal answers on them) until [done]. */
    private fun unlock(a: TranscriptActivity, pin: String, done: () -> Boolean) {
        code()!!.setText(pin)
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        Fixtures.settle(50) { a.window.decorView.draw(frame); done() }
    }

    @Test fun aConfidentialRecordingShowsItsTextOnlyAfterTheVaultCode() {
        Vault.setPin(app, "4821"); Vault.setBiometric(app, false); Vault.lock(); Vault.mark(app, "r1", true)
        AudioKeyVault(app).create()
        // The confidential list opens with the vault (through its curtain, drawn here frame by frame); then the vault
        // closes again, as its time runs out, while the list still shows the card.
        Vault.unlock()
        val main = Fixtures.launch(app).also { kept += it }.get()
        main.findViewById<View>(R.id.nav_confidential).performClick()
        val shown = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        Fixtures.settle(50) { main.window.decorView.draw(shown); find(main.body, "Budget review") != null }
        Vault.lock()
        tap(main.body, "Budget review")
        val a = Fixtures.next(main, TranscriptActivity::class.java, kept)
        waitFor("the vault code") { code() != null }
        code()!!.setText("0000")
        idle()
        assertNotNull(code())
        assertNotNull(a.window.decorView.findViewWithTag<View>(SealedGate.GATE_TAG))
        assertFalse("Let us go over the budget." in text(a))
        unlock(a, "4821") { "Let us go over the budget." in text(a) }
        assertTrue("Let us go over the budget." in text(a))
        assertNull(a.window.decorView.findViewWithTag<View>(SealedGate.GATE_TAG))
    }

    @Test fun aGateHiddenWhileTheSealUnlocksStillShowsTheText() {
        Vault.setPin(app, "4821"); Vault.setBiometric(app, false); Vault.lock(); Vault.mark(app, "r1", true)
        AudioKeyVault(app).create()
        // The app's own notice on the recording opens it under the locked vault.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("systems.belvivio.app.extra.OPEN_RECORDING", "r1")).setup().also { kept += it }.get()
        val a = Fixtures.next(main, TranscriptActivity::class.java, kept)
        waitFor("the vault code") { code() != null }
        // The gate is hidden while its seal unlocks: no frame draws it, and the text still comes.
        a.window.decorView.findViewWithTag<View>(SealedGate.GATE_TAG).visibility = View.INVISIBLE
        unlock(a, "4821") { "Let us go over the budget." in text(a) }
        assertTrue("Let us go over the budget." in text(a))
    }

    @Test fun theCorrectedVersionThatCameUnderTheLockIsOfferedOnceTheVaultOpens() {
        Vault.setPin(app, "4821"); Vault.setBiometric(app, false); Vault.lock(); Vault.mark(app, "r1", true)
        AudioKeyVault(app).create()
        server.store.transcripts.getValue("r1")["corrected"] = server.store.transcripts.getValue("r1").getValue("fast").deepCopy().apply {
            getAsJsonArray("segments")[1].asJsonObject.addProperty("text", "The budget for 2028 is approved.")
        }
        server.store.recordings.getValue("r1").getAsJsonObject("transcripts").add("corrected", JsonParser.parseString("""{"status":"done"}"""))
        // The app's own notice on the recording opens it under the locked vault; the corrected version is read there.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("systems.belvivio.app.extra.OPEN_RECORDING", "r1")).setup().also { kept += it }.get()
        val a = Fixtures.next(main, TranscriptActivity::class.java, kept)
        waitFor("the vault code and the corrected version read") { code() != null && a.correctedReady != null }
        // Its line, with the count of changes when this host can read the corrected version at once.
        val offered = { listOf(L.t(R.string.transcript_activity_version_corrigee_prete), L.plural(R.plurals.transcript_activity_corrigee_changements, 1, 1)).any { it in a.status.text } }
        unlock(a, "4821") { offered() }
        assertTrue(a.status.text.toString(), offered())
    }

    @Test fun aSealedRecordingIsFetchedOnceThenSeeksAndChangesSpeed() {
        val me = AudioSeal.Recipient("moi", AudioEnvelope.unb64u(AudioKeyVault(app).apply { create() }.ownerPublic!!))
        val sent = IntranetUploader(server.baseUrl, server.issueToken().token, "other", encryption = Encryption(listOf(me), File(app.cacheDir, "other")))
            .uploadFile(JsonObject().apply { addProperty("title", "Roof visit") }, File(app.cacheDir, "roof.wav").apply { writeBytes(RecordingRoutes.wav()) }, "audio/wav", "roof.wav")
        server.store.transcripts[sent.recordingId] = mutableMapOf("fast" to JsonParser.parseString("""{"segments":[{"start":0.0,"end":2.0,"speaker":"A","text":"The roof."}]}""").asJsonObject)
        server.store.recordings.getValue(sent.recordingId).add("transcripts", JsonParser.parseString("""{"fast":{"status":"done"}}"""))
        // Robolectric's player stands in for the decoder: it reads a WAV buffer and nothing else.
        val buffer = File(app.cacheDir, "play/${sent.recordingId}.audio")
        ShadowMediaPlayer.setMediaInfoProvider { if (buffer.readBytes().take(4) == "RIFF".toByteArray().toList()) ShadowMediaPlayer.MediaInfo(10_000, 0) else null }
        val a = open(title = "Roof visit")
        waitFor("the text") { "The roof." in text(a) }
        tap(a.window.decorView, a.getString(R.string.transcript_activity_ecouter))
        waitFor("the playback") { a.audio.playing }
        val bar = views(a.window.decorView).filterIsInstance<QuietSeekBar>().single()
        repeat(4) { bar.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        idle()
        assertTrue(a.audio.positionMs.toString(), a.audio.positionMs in 2000..2999)
        // The time follows on the player's next tick.
        Fixtures.settle(50) { "0:02 / 0:10" in text(a) }
        assertTrue(text(a).toString(), "0:02 / 0:10" in text(a))
        tap(a.window.decorView, "1×")
        assertEquals(1.5f, a.audio.speed)
        assertTrue("1,5×" in text(a))
        tap(a.window.decorView, a.getString(R.string.transcript_activity_pause))
        tap(a.window.decorView, a.getString(R.string.transcript_activity_ecouter))
        waitFor("the playback again") { a.audio.playing }
        // The sealed audio once, opened here with the envelope the recording holds for this phone: no playable copy, no second fetch.
        assertEquals(listOf(""), server.log.filter { it.startsWith("GET") && it.substringBefore("?").endsWith("/audio") }.map { it.substringAfterLast("/audio") })
    }

    @Test fun aLineSwipedRightTakesACommentAndSwipedLeftIsHidden() {
        AudioKeyVault(app).create()
        val a = open()
        waitFor("the text") { "The budget for 2027 is approved." in text(a) }
        swipe(a, "Let us go over the budget.", 120f)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText("Check the figures")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the comment on screen") { text(a).any { "Check the figures" in it } }
        assertEquals(1, RecordingRoutes.detail(server.store, "r1").comments.size())
        swipe(a, "The budget for 2027 is approved.", -120f)
        waitFor("the hidden line on the server") { server.store.transcripts.getValue("r1").getValue("fast").getAsJsonArray("segments")[1].asJsonObject.has("redacted") }
    }

    @Test fun aColleaguesSharedRecordingKeepsItsLineOnALeftSwipe() {
        val a = open(title = "Site visit")
        val line = "The roof needs repair before winter, which affects the budget."
        waitFor("the text and the recording read") { line in text(a) && a.versions.isNotEmpty() }
        swipe(a, line, -120f)
        // Not greyed as a line being hidden, and nothing asked of the Conclave.
        assertEquals(1f, views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == line }.alpha)
        assertTrue(a.pendingRedactions.isEmpty())
    }

    @Test fun aCommentShowsItsAuthorGoesIntoTheCopyAndIsDeleted() {
        AudioKeyVault(app).create()
        val a = open()
        // The comments read with the text are taken first (the sensitive passages are asked next): taken after
        // the new one, they would put back the list without it.
        waitFor("the text and its comments") { "Let us go over the budget." in text(a) && server.log.any { it.startsWith("GET") && it.endsWith("/r1/sensitive") } }
        views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Let us go over the budget." }.performLongClick()
        idle()
        Fixtures.pick(a.getString(R.string.transcript_activity_commenter))
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText("Check the figures")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val said = { text(a).firstOrNull { "💬 Check the figures" in it } }
        waitFor("the comment on screen") { said() != null }
        assertTrue(said()!!, said()!!.contains(" — ${L.t(R.string.profile_activity_vous)}"))
        tap(a.window.decorView, a.getString(R.string.transcript_activity_actions))
        Fixtures.pick(a.getString(R.string.main_activity_copier))
        Fixtures.pick(a.getString(R.string.key_release_transcription))
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.startsWith("Let us go over the budget. [Commentaire") && "Check the figures]" in copied)
        tap(a.window.decorView, said()!!)
        Fixtures.pick(said()!!)
        waitFor("the comment gone") { said() == null }
        assertEquals(0, RecordingRoutes.detail(server.store, "r1").comments.size())
    }

    @Test fun theLineANoticeJumpsToFlashes() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("systems.belvivio.app.extra.OPEN_RECORDING", "r1").putExtra("systems.belvivio.app.extra.OPEN_FOCUS", FicheFocus.At(4.0).encode()))
            .setup().also { kept += it }.get()
        val a = Fixtures.next(main, TranscriptActivity::class.java, kept)
        waitFor("the text") { "The budget for 2027 is approved." in text(a) }
        val line = { t: String -> views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == t } }
        assertEquals(Focus.MARK, line("The budget for 2027 is approved.").getTag(R.id.focus_mark))
        assertNull(line("Let us go over the budget.").getTag(R.id.focus_mark))
    }

    @Test fun aParagraphBreakInsideAVoiceOpensANewParagraph() {
        server.store.transcripts.getValue("r1")["fast"] = JsonParser.parseString("""{"mode":"fast","title":"Budget review","segments":[
            {"start":0.0,"end":4.0,"speaker":"Alice","text":"Let us go over the budget."},
            {"start":4.0,"end":9.0,"speaker":"Alice","text":"First the roof."},
            {"start":9.0,"end":12.0,"speaker":"Alice","text":"Then the hiring.","para_break":true}]}""").asJsonObject
        val a = open()
        waitFor("the text") { "Then the hiring." in text(a) }
        val top = { t: String -> views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == t }.paddingTop }
        assertTrue(top("Then the hiring.") > top("First the roof."))
    }

    @Test fun tagsShowAsPillsAndLinesWearAMarkPerTagAndSensitivePassage() {
        RecordingRoutes.detail(server.store, "r1").annotations = JsonParser.parseString("""[{"start":0.0,"end":4.0,"tags":["Roof","Budget"]}]""").asJsonArray
        RecordingRoutes.detail(server.store, "r1").sensitive.add(JsonParser.parseString("""{"id":"p1","start":4.0,"end":9.0,"kinds":[]}"""))
        val a = open()
        waitFor("the pills and the flagged passage") { "Roof" in text(a) && a.sensitive?.passages?.isNotEmpty() == true }
        assertFalse(text(a).toString(), text(a).any { it.startsWith("#") })
        val view = { t: String -> views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == t } }
        fun bars(v: View) = mutableListOf<Int>().also { drawn -> v.background.apply { setBounds(0, 0, 10, 40) }.draw(object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) { drawn += paint.color } }) }
        assertEquals(listOf("Roof", "Budget").map { TagPalette.tint(a, LineMarks.slot(it)) }, bars(view("Let us go over the budget.")))
        assertEquals(listOf(a.ui.color(R.color.cardinal)), bars(view("The budget for 2027 is approved.")))
        // A hold on a pill takes its tag off the passage.
        val pill = view("Roof")
        pill.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        pill.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        waitFor("the tag off at the stand-in") { "Roof" !in RecordingRoutes.detail(server.store, "r1").annotations.toString() }
        waitFor("the pill gone") { "Roof" !in text(a) }
    }

    @Test fun aLineHeldStillOpensItsMenuAndAMovedHoldDoesNot() {
        val a = open()
        waitFor("the text") { "Let us go over the budget." in text(a) }
        val line = views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Let us go over the budget." }
        fun hold(dy: Float) = listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_MOVE to 100L, MotionEvent.ACTION_UP to 200L)
            .forEach { (action, at) -> line.dispatchTouchEvent(MotionEvent.obtain(0, at, action, 5f, 5f + if (at > 0) dy else 0f, 0)); idle() }
        hold(300f)
        assertNull(ShadowDialog.getLatestDialog())
        hold(0f)
        val menu = Fixtures.alert().listView.adapter
        assertTrue((0 until menu.count).any { menu.getItem(it).toString() == a.getString(R.string.transcript_activity_modifier_ligne) })
    }
}
