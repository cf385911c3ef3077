package systems.belvivio.app.sync

import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.AppLog
import systems.belvivio.app.ConclaveApp
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.recorder.TranscriptActivity
import systems.belvivio.app.settings.SyncSettings

/** The background sync: the periodic pass and the one-off runs, through WorkManager, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConclaveSyncTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val work get() = WorkManager.getInstance(app)
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder()
            .setWorkerFactory((app as ConclaveApp).workManagerConfiguration.workerFactory)
            .setExecutor(SynchronousExecutor()).build())
    }

    /** A recording whose fast transcript has just finished, as the server lists it. */
    private fun finished(id: String, title: String) {
        server.store.recordings[id] = JsonParser.parseString("""{"id":"$id","display_title":"$title","start_at":"2026-12-16T09:00:00Z",
            "status":"done","mine":true,"transcripts":{"fast":{"status":"done"}}}""").asJsonObject
    }

    @Test fun periodicPassNotifiesAFinishedRecordingThatOpensItsTranscript() {
        RecordingsPoller(app).poll() // the last pass's view of the list, 20 minutes ago
        app.getSharedPreferences(ConclaveSync.STATE, Context.MODE_PRIVATE).edit()
            .putLong("recordings_last_poll", System.currentTimeMillis() - 20 * 60_000L).commit()
        finished("r9", "Weekly call")
        ConclaveSync.schedule(app)
        val periodic = work.getWorkInfosForUniqueWork(ConclaveSync.UNIQUE_PERIODIC).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(periodic.id)
        waitFor("the notice") { notices.allNotifications.any { it.extras.getString("android.title") == "Weekly call" } }
        val notice = notices.allNotifications.single { it.extras.getString("android.title") == "Weekly call" }
        assertEquals(SyncSettings.CHANNEL_TRANSCRIPT_READY, notice.channelId)
        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(TranscriptActivity::class.java.name, tap.component!!.className)
        // The other steps of the pass ran against the stand-in too (account for the server notices).
        waitFor("the server notices step") { server.log.any { it.startsWith("GET /api/conclave/account") } }
    }

    @Test fun presenceOfTheRecorderRunsAOneOffSync() {
        app.getSharedPreferences("companion_presence", Context.MODE_PRIVATE).edit()
            .putString("plaud_address", "AA:BB:CC:DD:EE:FF").putBoolean("plaud_observed", true).commit()
        val service = Robolectric.buildService(PresenceService::class.java).create().get()
        service.onDeviceDisappeared("aa:bb:cc:dd:ee:ff")
        val presence = { work.getWorkInfosForUniqueWork("conclave-sync-presence-plaud").get() }
        assertTrue(presence().isEmpty())
        service.onDeviceAppeared("aa:bb:cc:dd:ee:ff")
        assertTrue(CompanionPresence.present(app, "plaud"))
        waitFor("the presence run") { presence().single().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, presence().single().state)
        assertTrue(AppLog.snapshot().any { "Sync window (presence:plaud" in it })
    }
}
