package systems.belvivio.app.home

import android.content.Intent
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.MainActivity
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.MemberKey
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.AudioKeyRoutes

/** The home, started from the launcher, puts this phone's member key on a Conclave that lacks it. */
@RunWith(RobolectricTestRunner::class)
class MemberKeyPublishTest {
    @get:Rule val signedIn = SignedIn()
    /** Destroyed after the test: a later test's night-mode switch recreates every screen left alive. */
    private var home: ActivityController<MainActivity>? = null

    @After fun close() { home?.pause()?.stop()?.destroy() }

    @Test
    fun startPublishesTheMemberKey() {
        MemberKey.forget()
        val own = AudioKeyVault(signedIn.app).apply { create() }.ownerPublic
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(signedIn.app, MainActivity::class.java)
        home = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        val keys = AudioKeyRoutes.keys(signedIn.server.store)
        waitFor("the owner key at the stand-in") { keys.any { it["role"]?.asString == "owner" && it["public"]?.asString == own } }
        waitFor("the member key held") { MemberKey.state == MemberKey.OnConclave.Held }
    }
}
