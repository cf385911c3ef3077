package systems.belvivio.app.home

import android.widget.EditText
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.first
import systems.belvivio.app.pairing.Screens.idle
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.stub.SecurityRoutes
import systems.belvivio.app.vault.Vault

/** Second factor: an authenticator app set up behind the vault code, confirmed by its first TOTP code. */
@RunWith(RobolectricTestRunner::class)
class SecondFactorTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() = server.stop()

    @Test
    fun setsUpTheAuthenticatorAppAndShowsTheRecoveryCodes() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        Vault.setPin(app, "2468")
        Vault.setBiometric(app, false)
        val a = Robolectric.buildActivity(SecondFactorActivity::class.java).setup().get()
        val screen = a.window.decorView
        waitFor("the security state") { find(screen, SecondFactorActivity.Texts.CODES) != null }

        tap(screen, SecondFactorActivity.Texts.CODES)
        first(dialog(), EditText::class.java).setText("2468")
        idle()
        val state = SecurityRoutes.state(server)
        waitFor("the set-up") { state.pendingTotp != null && ShadowDialog.getLatestDialog()?.isShowing == true && find(dialog(), SecondFactorActivity.Texts.APP) != null }
        first(dialog(), EditText::class.java).setText(SecurityRoutes.totp(state.pendingTotp!!))
        positive()
        waitFor("the confirmation") { state.totp != null }
        waitFor("the recovery codes") { find(dialog(), state.shown.joinToString("\n")) != null }
    }
}
