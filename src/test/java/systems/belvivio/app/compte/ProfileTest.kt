package systems.belvivio.app.compte

import android.widget.EditText
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.first
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/** Profile: the account's name read from the Conclave, then renamed. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() = server.stop()

    @Test
    fun renamesTheAccount() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        server.store.account.getAsJsonObject("user")?.addProperty("name", "Ana Lopes")
            ?: server.store.account.add("user", com.google.gson.JsonObject().apply { addProperty("name", "Ana Lopes"); addProperty("email", "ana@conclave.test") })
        AccountStore.refresh(app)

        val a = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitFor("the profile") { find(a.content, "Ana Lopes") != null }
        tap(a.content, Profile.Texts.NAME)
        first(dialog(), EditText::class.java).setText("  Ana Lopes-Ruiz ")
        positive()
        waitFor("the new name") { server.store.account.getAsJsonObject("user")["name"].asString == "Ana Lopes-Ruiz" }
        waitFor("the name on screen") { find(a.content, "Ana Lopes-Ruiz") != null }
    }
}
