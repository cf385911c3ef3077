package systems.belvivio.app.recorder

import android.content.Intent
import android.net.Uri
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.Fixtures
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.recordings.ImportQueue
import systems.belvivio.app.stub.AudioKeyRoutes
import systems.belvivio.app.stub.RecorderRoutes
import systems.belvivio.app.stub.StandIn

/** Audio shared to the app goes through the main screen's import extra into the import queue, up to the Conclave, and into the list. */
@RunWith(RobolectricTestRunner::class)
class ShareAudioImportTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server

    @Test
    fun sharedAudioIsQueuedAndUploaded() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        AudioImports.items(app).forEach { AudioImports.remove(app, it.id) }
        val file = File(app.cacheDir, "meeting.m4a").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val uri = Uri.fromFile(file)
        val share = Robolectric.buildActivity(ImportShareActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("audio/mp4").putExtra(Intent.EXTRA_STREAM, uri)).setup().get()
        val next = shadowOf(share).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val home = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The home has taken the queue's answer too: only then does it listen for the arrival.
        waitFor("the queued import") { AudioImports.items(app).singleOrNull()?.state == ImportQueue.State.QUEUED && Fixtures.answered(home) }

        // The upload job: sealed for the Conclave's confirmed key; the arrival is handed over to the list.
        AudioKeyVault(app).apply { create() }
            .confirmBox(AudioKeyRoutes.keys(server.store).single { it["name"].asString == "boite" }["public"].asString)
        StandIn.online(app)
        runBlocking { TestListenableWorkerBuilder<AudioImports.ImportWorker>(app).build().doWork() }
        val sent = AudioImports.items(app).single()
        assertEquals(sent.error, ImportQueue.State.SENT, sent.state)
        assertTrue(RecorderRoutes.uploads(server.store).getValue(sent.recordingId!!).metadata["encrypted"].asBoolean)
        val title = server.store.recordings.getValue(sent.recordingId!!)["title"].asString
        // Newest first, under today's day header.
        waitFor("the new recording under today") { Fixtures.shown(home.findViewById(R.id.mainList)).let { it.indexOf(home.getString(R.string.main_activity_today)) in 0 until it.indexOf(title) } }
    }
}
