package systems.belvivio.app.recorder

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.MainActivity
import systems.belvivio.app.recordings.ImportQueue

/** Audio shared to the app goes to the main screen's import extra, then into the import queue. */
@RunWith(RobolectricTestRunner::class)
class ShareAudioImportTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun sharedAudioReachesTheImportQueue() {
        val file = File(app.cacheDir, "meeting.m4a").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val uri = Uri.fromFile(file)
        val share = Robolectric.buildActivity(ImportShareActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("audio/mp4").putExtra(Intent.EXTRA_STREAM, uri)).setup().get()
        val next = shadowOf(share).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val uris = next.getParcelableArrayListExtra("systems.belvivio.app.extra.IMPORT", Uri::class.java)!!
        assertEquals(listOf(uri), uris)
        assertTrue(AudioImports.add(app, uris, wait = true).isEmpty())
        assertEquals(ImportQueue.State.QUEUED, AudioImports.items(app).single().state)
    }
}
