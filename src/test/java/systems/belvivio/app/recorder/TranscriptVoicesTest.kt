package systems.belvivio.app.recorder

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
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
import org.robolectric.shadows.ShadowMediaPlayer
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.SignedIn
import systems.belvivio.app.analyse.SpeakerTimeline
import systems.belvivio.app.pairing.Screens.idle
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.RecorderRoutes
import systems.belvivio.app.stub.RecordingRoutes

/** The recording screen's voices, opened from the launcher's card: the speaker strip seeks, only a confident guess is offered. */
@RunWith(RobolectricTestRunner::class)
class TranscriptVoicesTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val kept = mutableListOf<ActivityController<*>>()

    @After fun tearDown() { kept.reversed().forEach { it.pause().stop().destroy() } }

    private fun tapAt(v: View, x: Float) {
        val now = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 1f, 0))
        idle()
    }

    @Test
    fun theSpeakerStripSeeksAndOnlyAConfidentGuessIsOffered() {
        // Two unnamed voices: one introduced itself (a confident guess with its words), the other's guess is weak.
        server.store.transcripts.getValue("r1")["fast"] = JsonParser.parseString("""{"mode":"fast","title":"Budget review","model":"seed",
            "segments":[{"start":0.0,"end":4.0,"speaker":"SPEAKER_00","text":"I am Bruno, let us go over the budget."},
                        {"start":4.0,"end":9.0,"speaker":"SPEAKER_01","text":"The budget for 2027 is approved."}],
            "speaker_guesses":{"SPEAKER_00":{"name":"Bruno Keller","confidence":0.9,"evidence":{"start":0.0,"quote":"I am Bruno"}},
                               "SPEAKER_01":{"name":"Carla Diaz","confidence":0.3}}}""").asJsonObject
        RecorderRoutes.uploads(server.store)["r1"] = RecorderRoutes.Upload(JsonObject(), RecordingRoutes.wav(), null)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }

        val home = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)).setup().also { kept += it }.get()
        waitFor("the list") { views(home.body).any { it is TextView && it.text.toString() == "Budget review" } }
        (views(home.body).first { it is TextView && it.text.toString() == "Budget review" }.parent as View).performClick()
        val opened = generateSequence { shadowOf(home).nextStartedActivity }.first { it.component?.className == TranscriptActivity::class.java.name }
        val t = Robolectric.buildActivity(TranscriptActivity::class.java, opened).setup().also { kept += it }.get()
        waitFor("the text") { "The budget for 2027 is approved." in shown(t.window.decorView) }

        assertTrue(shown(t.window.decorView).toString(), shown(t.window.decorView).any { "Bruno Keller" in it && L.quote("I am Bruno") in it })
        assertTrue(shown(t.window.decorView).none { "Carla Diaz" in it })

        // The strip spans the meeting (0 to 9 s): a tap at its middle plays from 4.5 s, a tap at a lane's start goes back.
        val bar = views(t.window.decorView).first { it is SpeakerTimeline.Bar }
        waitFor("the strip laid out") { bar.width > 0 }
        tapAt(bar, bar.width / 2f)
        waitFor("the playback") { t.audio.playing }
        assertTrue("${t.audio.positionMs}", t.audio.positionMs in 4_000..8_999)
        tapAt(views(t.window.decorView).first { it is SpeakerTimeline.Track }, 0f)
        assertTrue("${t.audio.positionMs}", t.audio.positionMs < 4_000)
    }

    @Test
    fun anUnnamedVoiceWearsNoPendingPill() {
        server.store.transcripts.getValue("r1")["fast"] = JsonParser.parseString("""{"mode":"fast","title":"Budget review",
            "segments":[{"start":0.0,"end":4.0,"speaker":"SPEAKER_00","text":"Let us go over the budget."}]}""").asJsonObject
        val t = Fixtures.transcript(app, "Budget review", kept)
        waitFor("the text") { "Let us go over the budget." in shown(t.window.decorView) }
        assertTrue(shown(t.window.decorView).toString(), shown(t.window.decorView).none { VoiceNames.PENDING in it })
    }
}
