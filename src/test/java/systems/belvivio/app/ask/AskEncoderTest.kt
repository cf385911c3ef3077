package systems.belvivio.app.ask

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AskEncoderTest {

    @After
    fun close() = AskEncoder.close()

    /** The question is tokenized with the vocabulary, run through the model from its file, and
     *  the first row of the first output comes back (here: how often each word occurs). */
    @Test
    fun encodesAQuestionThroughTheModel() {
        val app = RuntimeEnvironment.getApplication()
        TinyEncoder.install(app)
        val ids = AskTokenizer(TinyEncoder.VOCAB).encode("query: bonjour le monde", AskEncoder.MAX_TOKENS)
        val counts = FloatArray(AskTokenizer(TinyEncoder.VOCAB).size) { w -> if (w in TinyEncoder.WORDS) ids.count { it == w }.toFloat() else 0f }
        assertArrayEquals(counts, AskEncoder.query(app, "bonjour le monde"), 0f)
    }
}
