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
import systems.belvivio.app.vault.Vault

/** The vault relocks, and opened copies are wiped, when the app comes back from the background. */
@RunWith(RobolectricTestRunner::class)
class CoffreSessionTest {
    @Test fun relocksAfterTheBackground() {
        val app = RuntimeEnvironment.getApplication() as Application
        // ConclaveApp installs the session; its count of started screens is process-wide, and
        // screens of earlier tests in this sandbox were never stopped: start from none, as a process does.
        CoffreSession::class.java.getDeclaredField("started").apply { isAccessible = true }.setInt(CoffreSession, 0)
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        var relocked = false
        CoffreSession.onRelock = { relocked = true }
        Vault.unlock()
        CoffreSession.tabOpen = true
        val opened = File(app.cacheDir, "coffre-open/rapport (brut).pdf").apply { parentFile!!.mkdirs(); writeText("x") }

        screen.pause().stop()
        assertFalse(opened.exists())
        assertTrue(Vault.isUnlocked())
        screen.restart()
        assertFalse(Vault.isUnlocked())
        assertTrue(relocked)
    }

    @Test fun staysOpenWhenTheScreenTurns() {
        val app = RuntimeEnvironment.getApplication() as Application
        CoffreSession::class.java.getDeclaredField("started").apply { isAccessible = true }.setInt(CoffreSession, 0)
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        var relocked = false
        CoffreSession.onRelock = { relocked = true }
        Vault.unlock()
        CoffreSession.tabOpen = true
        val opened = File(app.cacheDir, "coffre-open/rapport (brut).pdf").apply { parentFile!!.mkdirs(); writeText("x") }

        screen.recreate()
        assertTrue(opened.exists())
        assertTrue(Vault.isUnlocked())
        assertFalse(relocked)
    }
}
