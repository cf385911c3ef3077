package systems.belvivio.app.reglages

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.CompoundButton
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.AppSettings
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.sync.AutoShareNotices

/** Auto-share: my switch turns it on, a recording filed under a theme waits its delay, and I decline it. */
@RunWith(RobolectricTestRunner::class)
class AutoShareTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val api get() = ReglagesApi(AppSettings(app))

    @After fun stop() = server.stop()

    @Test fun switchOnThenDeclineAPendingShare() {
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        val id = "0123456789abcdef"
        server.store.recordings[id] = server.store.recordings["r2"]!!.deepCopy().apply {
            addProperty("id", id); addProperty("start_at", Instant.now().minus(Duration.ofHours(1)).toString())
        }
        val root = Robolectric.buildActivity(AutoShareActivity::class.java).setup().get().window.decorView
        Screens.waitFor("my switch") { Screens.find(root, "Share automatically") != null }

        var row: View = Screens.find(root, "Share automatically")!!
        while (Screens.views(row).none { it is CompoundButton }) row = row.parent as View
        Screens.first(row, CompoundButton::class.java).performClick()
        Screens.waitFor("auto-share on") { api.autoShares().value?.setting?.effective == true }
        assertEquals(listOf(id), api.autoShares().value!!.pending.map { it.recordingId })
        // The sync's notice of the pending share names the Conclave once, with no stray argument.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AutoShareNotices.run(app)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(posted.extras.getString(Notification.EXTRA_TITLE), posted.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Shared with the Conclave "))

        Robolectric.buildActivity(AutoShareActivity::class.java).setup().get().window.decorView.let { page ->
            Screens.waitFor("the pending share") { Screens.find(page, "Don't share") != null }
            Screens.tap(page, "Don't share")
        }
        Screens.waitFor("declined") { api.autoShares().value?.pending?.isEmpty() == true }
        assertTrue(api.autoShares().value!!.due.none { it.recordingId == id })
    }
}
