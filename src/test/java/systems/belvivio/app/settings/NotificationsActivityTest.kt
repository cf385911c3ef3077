package systems.belvivio.app.settings

import android.app.NotificationManager
import androidx.preference.SwitchPreferenceCompat
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.AppSettings
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.sync.ConclaveSync
import systems.belvivio.app.sync.RecordingsPoller

/** The notification settings: a family switched off on the screen posts nothing; the others still do. */
@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    @Before fun setUp() {
        KeystoreStandIn.install()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After fun stop() = server.stop()

    @Test fun aFamilySwitchedOffPostsNothingWhileTheOthersStillDo() {
        RecordingsPoller(app).poll() // the list as last seen
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val screen = activity.supportFragmentManager.fragments.filterIsInstance<NotificationsActivity.Choix>().single()
        val ready = screen.findPreference<SwitchPreferenceCompat>(SyncSettings.KEY_NOTIFY_TRANSCRIPT_READY)!!
        assertTrue(ready.isChecked)
        ready.performClick()
        assertFalse(SyncSettings.notifyEnabled(app, SyncSettings.KEY_NOTIFY_TRANSCRIPT_READY))
        assertNotNull(manager.getNotificationChannel(SyncSettings.CHANNEL_TRANSCRIPT_LOW_QUALITY))

        // A transcript is ready on one recording, another is flagged as poor.
        server.store.recordings["r1"]!!.addProperty("flagged", true)
        server.store.recordings["r9"] = server.store.recordings["r1"]!!.deepCopy().apply {
            addProperty("id", "r9"); addProperty("display_title", "Weekly call"); addProperty("flagged", false)
        }
        ConclaveSync.pollNow(app)
        waitFor("the poll") { WorkManager.getInstance(app).getWorkInfosForUniqueWork("conclave-poll-now").get().single().state.isFinished }
        val posted = shadowOf(manager).allNotifications
        assertTrue(posted.any { it.channelId == SyncSettings.CHANNEL_TRANSCRIPT_LOW_QUALITY })
        assertTrue(posted.none { it.channelId == SyncSettings.CHANNEL_TRANSCRIPT_READY })
    }
}
