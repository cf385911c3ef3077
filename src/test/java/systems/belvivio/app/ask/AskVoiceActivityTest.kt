package systems.belvivio.app.ask

import android.app.KeyguardManager
import android.content.Intent
import android.speech.tts.Voice
import android.speech.tts.TextToSpeech
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.vault.AppOpening

/** The assistant's voice entry: unlocked, it opens the Ask screen with the question; locked, it
 *  speaks the reply (here the closest passage, since the model is unavailable). */
@RunWith(RobolectricTestRunner::class)
class AskVoiceActivityTest {
    private val server = ConclaveServer().start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        AskIndexing.end(app)
        server.stop()
        AskEncoder.close()
    }

    private fun voice(question: String) =
        Intent(SpokenAsk.ACTION_ASK).setClass(app, AskVoiceActivity::class.java).putExtra(SpokenAsk.EXTRA_QUESTION, question)

    @Test
    fun unlockedOpensTheAskScreen() {
        Robolectric.buildActivity(AskVoiceActivity::class.java, voice("roof repair")).setup()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(AskActivity::class.java.name, opened.component?.className)
        assertEquals("roof repair", opened.getStringExtra(AskActivity.EXTRA_QUESTION))
    }

    @Test
    fun lockedSpeaksTheClosestPassage() {
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        AskIndexing.on(app)
        // With the app's lock on open (on by default, biometrics here), a locked phone asks to unlock.
        AppOpening.setAskOnOpen(app, false)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        ShadowTextToSpeech.addVoice(Voice("local", L.locale(), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))

        val voice = Robolectric.buildActivity(AskVoiceActivity::class.java, voice("roof repair")).setup().get()
        var spoken: String? = null
        waitFor("the answer spoken") {
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { tts ->
                shadowOf(tts).onInitListener?.onInit(TextToSpeech.SUCCESS)
                spoken = shadowOf(tts).lastSpokenText
            }
            spoken != null
        }
        assertTrue(spoken.orEmpty(), spoken.orEmpty().contains("Site visit"))
    }
}
