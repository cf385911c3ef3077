package systems.belvivio.app.sync

import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.recorder.TranscriptActivity
import systems.belvivio.app.settings.SyncSettings

/** The notices a sync pass raises beside the recordings: transcribing in progress, power events. */
@RunWith(RobolectricTestRunner::class)
class SyncNoticesTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun recording(status: String) {
        server.store.recordings["r7"] = JsonParser.parseString("""{"id":"r7","display_title":"Site visit","start_at":"2026-12-16T10:00:00Z",
            "status":"$status","mine":true,"transcripts":{"fast":{"status":"$status"}}}""").asJsonObject
    }

    @Test fun transcribingNoticeFollowsTheRecordingUntilItsTranscriptIsReady() {
        recording("processing")
        ConclaveSync.pollNow(app)
        waitFor("the transcribing notice") { notices.getNotification(TranscribingNotice.NOTIFICATION_ID) != null }
        val tap = shadowOf(notices.getNotification(TranscribingNotice.NOTIFICATION_ID).contentIntent).savedIntent
        assertEquals(TranscriptActivity::class.java.name, tap.component!!.className)
        waitFor("the end of the pass") { WorkManager.getInstance(app).getWorkInfosForUniqueWork("conclave-poll-now").get().all { it.state.isFinished } }

        recording("done")
        ConclaveSync.pollNow(app)
        waitFor("the ready notice") { notices.allNotifications.any { it.extras.getString("android.title") == "Site visit" } }
        waitFor("the transcribing notice to go") { notices.getNotification(TranscribingNotice.NOTIFICATION_ID) == null }
    }

    @Test fun aNoticeForARecordingWithABlankDisplayTitleUsesItsTitle() {
        fun flagged(on: Boolean) {
            server.store.recordings["r8"] = JsonParser.parseString("""{"id":"r8","display_title":"","title":"Site visit","start_at":"2026-12-16T10:00:00Z",
                "status":"done","mine":true,"flagged":$on,"transcripts":{"fast":{"status":"done"}}}""").asJsonObject
        }
        flagged(false)
        ConclaveSync.pollNow(app)
        waitFor("the end of the pass") { WorkManager.getInstance(app).getWorkInfosForUniqueWork("conclave-poll-now").get().all { it.state.isFinished } }

        flagged(true)
        ConclaveSync.pollNow(app)
        waitFor("the low-quality notice") { notices.allNotifications.any { it.channelId == SyncSettings.CHANNEL_TRANSCRIPT_LOW_QUALITY } }
        assertEquals("Site visit", notices.allNotifications.single { it.channelId == SyncSettings.CHANNEL_TRANSCRIPT_LOW_QUALITY }.extras.getString("android.title"))
    }

    @Test fun aPowerCutOnTheConclaveIsAnnouncedToItsAdmin() {
        val at = System.currentTimeMillis() / 1000 - 60
        server.store.account.add("power", JsonParser.parseString(
            """{"ups":{"on_battery":true,"percent":80},"events":[{"id":$at,"kind":"coupure","percent":80}]}""").asJsonObject)
        ConclaveSync.runNow(app)
        waitFor("the power notice") { notices.allNotifications.any { it.channelId == SyncSettings.CHANNEL_POWER } }
        val notice = notices.allNotifications.single { it.channelId == SyncSettings.CHANNEL_POWER }
        assertEquals(app.getString(R.string.power_notices_coupure_courant), notice.extras.getString("android.title"))
    }
}
