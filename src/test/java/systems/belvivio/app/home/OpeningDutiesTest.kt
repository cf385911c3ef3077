package systems.belvivio.app.home

import android.view.View
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.Fixtures
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.RecoveryKit
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.vault.Vault

/** The home's opening counts the Conclave's devices: with this phone the only one, the vault offers a second device. */
@RunWith(RobolectricTestRunner::class)
class OpeningDutiesTest {
    @get:Rule val signedIn = SignedIn()
    private var home: ActivityController<MainActivity>? = null

    @After fun close() { home?.pause()?.stop()?.destroy() }

    @Test
    fun theSecondDeviceNudgeCountsTheConclavesDevices() {
        AudioKeyVault(signedIn.app).create()
        Vault.setPin(signedIn.app, "2468")
        Vault.setBiometric(signedIn.app, false)
        Vault.unlock()
        val a = Fixtures.launch(signedIn.app).also { home = it }.get()
        waitFor("the device count") { Fixtures.answered(a) && signedIn.server.log.any { it.startsWith("GET /api/audio/keys") } }
        a.findViewById<View>(R.id.nav_vault).performClick()
        waitFor("the second-device nudge") { find(a.findViewById(R.id.mainPages), RecoveryKit.Nudge.SECOND_DEVICE.title) != null }
    }
}
