package systems.belvivio.app.home

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import systems.belvivio.app.Fixtures
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.idle
import systems.belvivio.app.vault.AppOpening
import systems.belvivio.app.vault.Vault

/** The lock on opening: with "ask on opening" on, coming back to the app hides the home until the check passes. */
@RunWith(RobolectricTestRunner::class)
class OpeningLockTest {
    @get:Rule val signedIn = SignedIn()
    private var home: ActivityController<MainActivity>? = null

    @After fun close() { home?.pause()?.stop()?.destroy() }

    @Test
    fun reopeningAsksAndACancelKeepsTheHomeHidden() {
        val app = signedIn.app
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val field = { name: String -> AppOpening::class.java.getDeclaredField(name).apply { isAccessible = true } }
        // Screens that earlier tests left started are not this app's: the count of visible screens starts at none.
        field("started").setInt(null, 0)
        val controller = Fixtures.launch(app).also { home = it }
        val root = controller.get().findViewById<View>(R.id.mainRoot)
        Vault.setPin(app, "2468")
        fun reopen(away: Long) {
            controller.pause().stop()
            // The wall clock does not move here: the moment the app went away is set back instead.
            field("awayAt").setLong(null, field("awayAt").getLong(null) - away)
            controller.restart().resume()
            idle()
        }
        reopen(AppOpening.AWAY_MS + 1000)
        assertEquals(View.INVISIBLE, root.visibility)
        Fixtures.settle(100) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
        idle()
        assertEquals(View.INVISIBLE, root.visibility)

        ShadowBiometricPrompt.reset()
        reopen(1000)
        Fixtures.settle(100) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Fixtures.settle(100) { root.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, root.visibility)
        reopen(AppOpening.AWAY_MS + 1000)
        assertEquals(View.VISIBLE, root.visibility)
    }
}
