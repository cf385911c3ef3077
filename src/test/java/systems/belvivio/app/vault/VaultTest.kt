package systems.belvivio.app.vault

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.stub.ConclaveServer

/** The vault: the Conclave code with its back-off, and a recording marked confidential, undone, and listed on the confidential screen. */
@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @After fun stop() = server.stop()


    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun codeIsCheckedWithBackOff() {
        Vault.setPin(app, "4821")
        repeat(4) { assertEquals(Vault.Check.Wrong(0), Vault.checkPin(app, "0000", now = 1_000L)) }
        assertEquals(Vault.Check.Wrong(30_000), Vault.checkPin(app, "0000", now = 1_000L))
        // Even the right code waits out the delay.
        assertEquals(Vault.Check.Wait(20_000), Vault.checkPin(app, "4821", now = 11_000L))
        assertEquals(Vault.Check.Ok, Vault.checkPin(app, "4821", now = 31_001L))
    }

    @Test fun markConfidentialUndoAndList() {
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        Vault.setPin(app, "4821")
        Vault.unlock()
        val screen = Robolectric.buildActivity(ConfidentialActivity::class.java).setup().get()
        var answer: String? = "pending"
        ConfidentialMark.send(screen, ConfidentialMark.key("r1"), "r1", true) { answer = it }
        settle { answer != "pending" }
        assertEquals(null, answer)
        assertTrue(server.store.recordings["r1"]!!["confidential"].asBoolean)
        assertTrue(ConfidentialMark.key("r1") in Vault.marked(app))

        // The confidential screen lists it.
        val listed = Robolectric.buildActivity(ConfidentialActivity::class.java).setup().get()
        settle { texts(listed.window.decorView).contains("Budget review") }
        assertTrue(texts(listed.window.decorView).contains("Budget review"))

        answer = "pending"
        ConfidentialMark.send(screen, ConfidentialMark.key("r1"), "r1", false) { answer = it }
        settle { answer != "pending" }
        assertFalse(server.store.recordings["r1"]!!["confidential"].asBoolean)
        assertFalse(ConfidentialMark.key("r1") in Vault.marked(app))
    }
}
