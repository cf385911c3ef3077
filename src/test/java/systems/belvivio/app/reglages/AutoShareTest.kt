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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.AccessRoutes
import systems.belvivio.app.sync.AutoShareNotices

/** Auto-share: my switch turns it on, a recording filed under a theme waits its delay, and I decline it or share it now. */
@RunWith(RobolectricTestRunner::class)
class AutoShareTest {
    @get:Rule val signedIn = SignedIn()
    private val app: Context get() = signedIn.app
    private val server get() = signedIn.server
    private val api get() = ReglagesApi(AppSettings(app))
    private val id = "0123456789abcdef"
    private var home: ActivityController<MainActivity>? = null

    @After fun close() { home?.pause()?.stop()?.destroy() }

    /** A copy of "Hiring call", mine and filed under "hiring", started an hour ago. */
    private fun pending() {
        server.store.recordings[id] = server.store.recordings["r2"]!!.deepCopy().apply {
            addProperty("id", id); addProperty("start_at", Instant.now().minus(Duration.ofHours(1)).toString())
        }
    }

    @Test fun switchOnThenDeclineAPendingShare() {
        pending()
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

    @Test fun aPendingShareNamedByItsTitleIsSharedNow() {
        pending()
        api.setMyAutoShare(true)
        val themes = Fixtures.themes(Fixtures.launch(app).also { home = it }.get())
        Screens.waitFor("the catalogue") { Screens.find(themes.window.decorView, L.t(R.string.conclave_activity_partage_automatique)) != null }
        Screens.tap(themes.window.decorView, L.t(R.string.conclave_activity_partage_automatique))
        val page = Fixtures.next(themes, AutoShareActivity::class.java).window.decorView
        Screens.waitFor("the pending share, named") { Screens.find(page, "Hiring call") != null }
        Screens.tap(page, L.t(R.string.bell_partager_maintenant))
        Screens.waitFor("shared, and no longer pending") {
            AccessRoutes.state(server).shares[id]?.has("conclave_at") == true &&
                Screens.find(page, L.t(R.string.auto_share_activity_rien_n_attend_partir_conclave)) != null
        }
        assertTrue(api.autoShares().value!!.pending.isEmpty())
    }
}
