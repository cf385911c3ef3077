package systems.belvivio.app.notes

import android.app.Activity
import android.app.Application
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.vault.Vault

/** The vault relocks, and opened copies are wiped, when the app comes back from the background. */
@RunWith(RobolectricTestRunner::class)
class CoffreSessionTest {
    private var relocked = false

    /** A started screen over the open vault, with one opened copy on disk. */
    private fun openVault(): Pair<ActivityController<Activity>, File> {
        val app = RuntimeEnvironment.getApplication() as Application
        // ConclaveApp installs the session; its count of started screens is process-wide, and
        // screens of earlier tests in this sandbox were never stopped: start from none, as a process does.
        CoffreSession::class.java.getDeclaredField("started").apply { isAccessible = true }.setInt(CoffreSession, 0)
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        CoffreSession.onRelock = { relocked = true }
        Vault.unlock()
        CoffreSession.tabOpen = true
        return screen to File(app.cacheDir, "coffre-open/rapport (brut).pdf").apply { parentFile!!.mkdirs(); writeText("x") }
    }

    @Test fun relocksAfterTheBackground() {
        val (screen, opened) = openVault()
        screen.pause().stop()
        assertFalse(opened.exists())
        assertTrue(Vault.isUnlocked())
        screen.restart()
        assertFalse(Vault.isUnlocked())
        assertTrue(relocked)
    }

    @Test fun staysOpenWhenTheScreenTurns() {
        val (screen, opened) = openVault()
        screen.recreate()
        assertTrue(opened.exists())
        assertTrue(Vault.isUnlocked())
        assertFalse(relocked)
    }
}
