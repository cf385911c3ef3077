package systems.belvivio.app.compte

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import java.net.URI
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.pairing.Screens.idle
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.AccountRoutes
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/** Link a computer: a Mac's request, opened from its link, approved; another one refused. */
@RunWith(RobolectricTestRunner::class)
class LinkComputerTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() = server.stop()

    private fun open(code: String): AlertDialog {
        val host = URI(server.baseUrl).host
        val shown = ShadowDialog.getLatestDialog()
        Robolectric.buildActivity(LierOrdinateurActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("conclave://device?h=$host&c=$code"))).setup()
        waitFor("the request") { ShadowDialog.getLatestDialog().let { it !== shown && it?.isShowing == true } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun approvesOneMacAndRefusesAnother() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        val requests = AccountRoutes.state(server).macRequests

        val first = AccountRoutes.computerAsks(server, "Office Mac", "MacBook Air", "192.0.2.7")
        open(first)
        positive()
        waitFor("the approval") { requests[first]?.get("approved")?.asBoolean == true }

        val second = AccountRoutes.computerAsks(server, "Unknown Mac", null, null)
        open(second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        waitFor("the refusal") { !requests.containsKey(second) }
    }
}
