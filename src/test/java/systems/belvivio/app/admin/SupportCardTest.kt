package systems.belvivio.app.admin

import com.google.gson.JsonObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.Fixtures
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.compte.HelpActivity
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.AdminRoutes
import systems.belvivio.app.stub.NoticesRoutes

/** Remote support card (an administrator's help screen): support asks to come in, the administrator declines. */
@RunWith(RobolectricTestRunner::class)
class SupportCardTest {
    @get:Rule val signedIn = SignedIn()
    private val server = signedIn.server
    private val app = signedIn.app
    private val kept = mutableListOf<ActivityController<*>>()

    @After fun close() = kept.asReversed().forEach { it.pause().stop().destroy() }

    /** The help screen as an administrator reaches it (the settings' contact row is for members only): the launcher, its
     *  account tab (which reads the account itself: the name shows), a settings screen's bell, then the support's notice. */
    private fun helpFromTheLauncher(notice: String): HelpActivity {
        val profile = Fixtures.profile(app, "Alice Martin", kept)
        Screens.views(profile.window.decorView).first { it.contentDescription?.startsWith(L.t(R.string.bell_avis)) == true }.performClick()
        waitFor("the support's notice") { find(dialog(), notice) != null }
        tap(dialog(), notice)
        return Fixtures.next(profile, HelpActivity::class.java, kept)
    }

    @Test
    fun declinesSupportsRequest() {
        AdminRoutes.supportAsks(server, "Sync stalls since Monday", 2)
        NoticesRoutes.add(server, JsonObject().apply {
            addProperty("id", "n-support"); addProperty("kind", "support_request"); addProperty("title", "Support asks to come in")
        })

        val a = helpFromTheLauncher("Support asks to come in")
        waitFor("the request") { find(a.content, "Sync stalls since Monday") != null }
        tap(a.content, Support.Texts.DECLINE)
        positive()
        waitFor("the refusal") { AdminRoutes.state(server).supportRequest == null }
        waitFor("the ask form") { find(a.content, Support.Texts.ASK) != null }
    }
}
