package systems.belvivio.app.admin

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.compte.HelpActivity
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.AdminRoutes
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/** Remote support card (an administrator's help screen): support asks to come in, the administrator declines. */
@RunWith(RobolectricTestRunner::class)
class SupportCardTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() = server.stop()

    @Test
    fun declinesSupportsRequest() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        AccountStore.refresh(app)
        AdminRoutes.supportAsks(server, "Sync stalls since Monday", 2)

        val a = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        waitFor("the request") { find(a.content, "Sync stalls since Monday") != null }
        tap(a.content, Support.Texts.DECLINE)
        positive()
        waitFor("the refusal") { AdminRoutes.state(server).supportRequest == null }
        waitFor("the ask form") { find(a.content, Support.Texts.ASK) != null }
    }
}
