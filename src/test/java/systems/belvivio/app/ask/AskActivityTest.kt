package systems.belvivio.app.ask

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
 *  the matching recordings as numbered sources, and a source opens its transcript. The ranking
 *  that finds them is the encoder's (TinyEncoder): Ask.terms has a blank pattern, so BM25 scores
 *  nothing. */
@RunWith(RobolectricTestRunner::class)
class AskActivityTest {
    private val server = ConclaveServer().start()

    @After
    fun stop() {
        server.stop()
        AskEncoder.close()
    }

    @Test
    fun questionListsSourcesThatOpenTheTranscript() {
        val app = RuntimeEnvironment.getApplication()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        AskSettings.choose(app, true)
        TinyEncoder.install(app)
        assertEquals(AskIndexer.Outcome.Done, AskIndexer.run(app))

        val screen = Robolectric.buildActivity(AskActivity::class.java).setup().get()
        val field = waitFor { find(screen.window.decorView) { it is TextInputEditText } }
        field.setText("roof repair")
        find(screen.window.decorView) { it.text.toString() == L.t(R.string.ask_search_only) }!!.performClick()
        val source = waitFor { find(screen.window.decorView) { it.text.startsWith("[1] ") } }
        assertEquals("[1] Site visit", source.text.toString())

        (generateSequence(source as View) { it.parent as? View }.first { it.hasOnClickListeners() }).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(TranscriptActivity::class.java.name, opened.component?.className)
        assertEquals("r3", opened.getStringExtra(TranscriptActivity.EXTRA_ID))
    }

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
