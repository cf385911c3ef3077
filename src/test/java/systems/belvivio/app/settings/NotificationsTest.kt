package systems.belvivio.app.settings

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.L
import systems.belvivio.app.sync.Notifications

/** The notification settings: a family switched off posts nothing more, the others still post. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        L.init(RuntimeEnvironment.getApplication())
        SyncSettings.prefs(app).edit().clear().commit()
    }

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size

    private fun post(key: String, id: Int) =
        Notifications.post(app, key, "transcript_ready_quiet", id, "Ready", "Site visit", Intent(app, NotificationsActivity::class.java))

    @Test fun aFamilySwitchedOffPostsNothing() {
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val choix = screen.supportFragmentManager.fragments.first() as PreferenceFragmentCompat
        val ready = choix.findPreference<SwitchPreferenceCompat>(SyncSettings.KEY_NOTIFY_TRANSCRIPT_READY)!!
        assertEquals(true, ready.isChecked)
        // As a tap does: the listener may refuse, else the switch turns and is stored.
        if (ready.callChangeListener(false)) ready.isChecked = false

        post(SyncSettings.KEY_NOTIFY_TRANSCRIPT_READY, 1)
        assertEquals(0, posted())
        post(SyncSettings.KEY_NOTIFY_SHARED, 2)
        assertEquals(1, posted())
    }
}
