package systems.belvivio.app.home

import android.widget.EditText
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.L
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.first
import systems.belvivio.app.pairing.Screens.idle
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.stub.SecurityRoutes
import systems.belvivio.app.stub.Store
import systems.belvivio.app.vault.Vault

/** Second factor: an authenticator app set up behind the vault code, confirmed by its first TOTP code. */
@RunWith(RobolectricTestRunner::class)
class SecondFactorTest {
    private val server = ConclaveServer().start()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        KeystoreStandIn.install()
        L.init(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        AudioKeyVault(app).create()
        Vault.setPin(app, "2468")
        Vault.setBiometric(app, false)
    }

    @After fun tearDown() = server.stop()

    /** The screen, from the space screen's setup checklist. */
    private fun open(): android.view.View {
        val space = Robolectric.buildActivity(ConclaveActivity::class.java).setup().get()
        waitFor("the checklist") { find(space.window.decorView, "Second factor") != null }
        tap(space.window.decorView, "Second factor")
        return Fixtures.next(space, SecondFactorActivity::class.java).window.decorView
            .also { screen -> waitFor("the security state") { find(screen, SecondFactorActivity.Texts.CODES) != null } }
    }

    @Test
    fun setsUpTheAuthenticatorAppAndShowsTheRecoveryCodes() {
        SecurityRoutes.addPasskey(server, "Work laptop")
        val screen = open()
        assertNotNull(find(screen, "Work laptop"))

        tap(screen, SecondFactorActivity.Texts.CODES)
        first(dialog(), EditText::class.java).setText("2468")
        idle()
        val state = SecurityRoutes.state(server)
        waitFor("the set-up") { state.pendingTotp != null && ShadowDialog.getLatestDialog()?.isShowing == true && find(dialog(), SecondFactorActivity.Texts.APP) != null }
        assertTrue(views(dialog()).any { it is ImageView && it.drawable != null })
        first(dialog(), EditText::class.java).setText(SecurityRoutes.totp(state.pendingTotp!!))
        positive()
        waitFor("the confirmation") { state.totp != null }
        waitFor("the recovery codes") { find(dialog(), state.recovery.joinToString("\n")) != null }
    }

    @Test
    fun renewingTheCodesAsksForAStepUpFirst() {
        val state = SecurityRoutes.state(server)
        state.totp = "JBSWY3DPEHPK3PXP" to Store.now()
        state.recovery += "OLDCODE1"; state.recoveryTotal = 1
        val screen = open()

        // The row, below the section heading of the same name.
        var row: android.view.View = views(screen).filterIsInstance<android.widget.TextView>().last { it.text == SecondFactorActivity.Texts.RECOVERY }
        while (!row.isClickable) row = row.parent as android.view.View
        row.performClick()
        idle()
        positive()
        first(dialog(), EditText::class.java).setText("2468")
        idle()
        waitFor("the step-up") { find(dialog(), SecondFactorActivity.Texts.STEP_UP_LEAD) != null }
        first(dialog(), EditText::class.java).setText(SecurityRoutes.totp("JBSWY3DPEHPK3PXP"))
        positive()
        waitFor("the new codes") { state.recovery.size == 10 && find(dialog(), state.recovery.joinToString("\n")) != null }
    }
}
