package systems.belvivio.app.audio

import android.content.Intent
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.app.stub.AudioKeyRoutes
import systems.belvivio.app.ui.KeyUploads

/** Refused member-key uploads put the key banner on the home screen; once the Conclave takes keys
 *  again, a tap on it sends the member key and the banner goes. */
@RunWith(RobolectricTestRunner::class)
class KeyUploadRetryTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private var home: ActivityController<MainActivity>? = null

    @After fun reset() { home?.pause()?.stop()?.destroy() }

    @Test fun aTapOnTheKeyBannerSendsTheMemberKeyAgain() {
        val server = signedIn.server
        val vault = AudioKeyVault(app).apply { create() }
        server.store.extra["keys_refused"] = 403
        repeat(KeyUploads.SHOWN_AFTER) { KeyPass(app).run(IntranetUploader(server.baseUrl, signedIn.device.token, "0.1.480"), vault) }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val a = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().also { home = it }.get()
        val list = a.findViewById<android.view.View>(R.id.mainList)
        val words = KeyUploads.words(KeyUploads.Cause.ADMIN)
        Screens.waitFor("the key banner") { Screens.find(list, words) != null }
        server.store.extra.remove("keys_refused")
        Screens.tap(list, words)
        Screens.waitFor("the member key sent, the banner gone") {
            Screens.find(list, words) == null && !a.retryingKeys &&
                AudioKeyRoutes.keys(server.store).any { it["role"].asString == "owner" && it["public"].asString == vault.ownerPublic }
        }
    }
}
