package systems.belvivio.app.ask

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.recorder.TranscriptActivity
import systems.belvivio.app.stub.ConclaveServer

/** The Ask screen with the index built: the model is unavailable here, so a typed question lists
 *  the closest recordings as numbered sources, and a source opens its transcript. The ranking
 *  that finds them is the encoder's (the stand-in shipped as assets): Ask.terms has a blank pattern, so BM25 scores
 *  nothing. */
@RunWith(RobolectricTestRunner::class)
class AskActivityTest {
    private val server = ConclaveServer().start()

    @After
    fun stop() {
        AskIndexing.end(app)
        server.stop()
        AskEncoder.close()
    }

    private val app = RuntimeEnvironment.getApplication()

    /** Ask switched on, and its index built by the app's worker. */
    private fun indexed() {
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        AskIndexing.on(app)
    }

    @Test
    fun questionListsSourcesThatOpenTheTranscript() {
        indexed()
        val screen = Robolectric.buildActivity(AskActivity::class.java).setup().get()
        val field = waitFor { find(screen.window.decorView) { it is TextInputEditText } }
        field.setText("roof repair")
        find(screen.window.decorView) { it.text.toString() == L.t(R.string.ask_search_only) }!!.performClick()
        val source = waitFor { find(screen.window.decorView) { it.text.matches(SITE_VISIT) } }

        (generateSequence(source as View) { it.parent as? View }.first { it.hasOnClickListeners() }).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(TranscriptActivity::class.java.name, opened.component?.className)
        assertEquals("r3", opened.getStringExtra(TranscriptActivity.EXTRA_ID))
    }

    /** The assistant's voice entry hands its question to the Ask screen, which asks it at once
     *  and keeps the sources when it comes back to the front. */
    @Test
    fun aSpokenQuestionListsItsSources() {
        indexed()
        val voice = Intent(SpokenAsk.ACTION_ASK).setClass(app, AskVoiceActivity::class.java).putExtra(SpokenAsk.EXTRA_QUESTION, "roof repair")
        Robolectric.buildActivity(AskVoiceActivity::class.java, voice).setup()
        val screen = Robolectric.buildActivity(AskActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        waitFor { find(screen.get().window.decorView) { it.text.matches(SITE_VISIT) } }
        screen.pause().resume()
        waitFor { find(screen.get().window.decorView) { it.text.matches(SITE_VISIT) } }
    }

    /** Sources are numbered in date order: the site visit, where the roof repair is spoken of, is one. */
    private val SITE_VISIT = Regex("\\[\\d] Site visit")

    /** Retrieval runs off the main thread: idle the main looper until [find] sees its view. */
    private fun <T : Any> waitFor(find: () -> T?): T {
        Screens.waitFor("the answer") { find() != null }
        return find()!!
    }

    private fun find(view: View, match: (TextView) -> Boolean): TextView? = when {
        view is TextView && match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }
}
