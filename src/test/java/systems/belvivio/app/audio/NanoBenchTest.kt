package systems.belvivio.app.audio

import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The fast on-phone pass: without the speech service the bench reports the model unavailable
 *  and tries neither a download nor a transcription. */
@RunWith(RobolectricTestRunner::class)
class NanoBenchTest {
    @Test
    fun reportsUnavailableWithoutTheSpeechService() {
        val audio = File(RuntimeEnvironment.getApplication().cacheDir, "a.m4a").apply { writeBytes(ByteArray(16)) }
        val seen = mutableListOf<String>()
        val result = runBlocking { NanoBench.run(audio, Locale.FRANCE) { seen += it } }
        assertEquals("unavailable", result.status)
        assertEquals(emptyList<String>(), seen)
    }
}
