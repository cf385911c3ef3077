package systems.belvivio.app.ask

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AskEncoderTest {

    @After
    fun close() = AskEncoder.close()

    /** The question is tokenized with the shipped vocabulary and run through the shipped model
     *  from its file; the first row of the first output comes back, of unit length (the stand-in
     *  counts the text's pieces, not the "query:" mark), so the same words give the same vector. */
    @Test
    fun encodesAQuestionThroughTheModel() {
        val app = RuntimeEnvironment.getApplication()
        val vector = AskEncoder.query(app, "bonjour le monde")
        assertEquals(1.0, Ask.dot(vector, vector), 1e-5)
        assertEquals(1.0, Ask.dot(vector, AskEncoder.passage(app, "bonjour", "le monde")), 1e-5)
    }
}
