package systems.belvivio.app.compte

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.SettingsActivity
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/** Help: write to another administrator, open a guide, reach the diagnostics. */
@RunWith(RobolectricTestRunner::class)
class HelpScreenTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() = server.stop()

    @Test
    fun contactsAnAdministratorOpensAGuideAndTheDiagnostics() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        AccountStore.forget(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        server.store.members += com.google.gson.JsonObject().apply {
            addProperty("id", "m3"); addProperty("name", "Chloe Durand"); addProperty("email", "chloe@conclave.test"); addProperty("role", "admin")
        }
        val a = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        waitFor("the administrators") { find(a.content, "Chloe Durand") != null }
        // The one admin who is me is not offered, nor a plain member.
        assertEquals(null, find(a.content, "Bruno Keller"))

        tap(a.content, "Chloe Durand")
        val mail = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertArrayEquals(arrayOf("chloe@conclave.test"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))

        tap(a.content, Guides.all.first().title)
        assertEquals(Guides.all.first().url, shadowOf(a).nextStartedActivity.dataString)

        tap(a.content, Help.DIAGNOSTIC)
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
