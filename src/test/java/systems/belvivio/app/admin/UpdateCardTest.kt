package systems.belvivio.app.admin

import android.view.View
import android.widget.EditText
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.home.ConclaveActivity
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.first
import systems.belvivio.app.pairing.Screens.idle
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.AdminRoutes
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.vault.Vault

/** Server update card: a waiting version approved from the Conclave screen, behind the vault code, then run. */
@RunWith(RobolectricTestRunner::class)
class UpdateCardTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() = server.stop()

    @Test
    fun approvesAndRunsTheOfferedVersion() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        AudioKeyVault(app).create()
        Vault.setPin(app, "2468")
        Vault.setBiometric(app, false)
        AdminRoutes.offerUpdate(server, "1.4.0", "f1e2d3c4", listOf("Faster sync"))

        val a = Robolectric.buildActivity(ConclaveActivity::class.java).setup().get()
        val screen = a.window.decorView
        waitFor("the update card") { find(screen, Update.Texts.NEW) != null }
        screen.findViewWithTag<View>(UpdateCard.APPROVE).performClick()
        idle()
        positive()
        first(dialog(), EditText::class.java).setText("2468")
        idle()
        waitFor("the run") { AdminRoutes.state(server).installed == "1.4.0" }
        waitFor("the card") { find(screen, Update.Texts.NEW) == null }
    }

    @Test
    fun aFailedRunWithALabelReadsAsFailed() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        AdminRoutes.state(server).last = JsonObject().apply { addProperty("state", "failed"); addProperty("label", "1.4.0") }

        val screen = Robolectric.buildActivity(ConclaveActivity::class.java).setup().get().window.decorView
        waitFor("the failed run") { find(screen, L.t(R.string.update_derniere_mise_jour_echouee) + " · 1.4.0") != null }
    }
}
