package systems.belvivio.app.membres

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.security.SecureRandom
import java.time.Duration
import org.bouncycastle.math.ec.rfc7748.X25519
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.stub.MembersRoutes
import systems.belvivio.audio.AudioEnvelope

/** An access key's scope changed from the assistant's sheet: sealed again for the assistant, and readable here. */
@RunWith(RobolectricTestRunner::class)
class AssistantScopeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val state get() = MembersRoutes.state(server)

    @Before fun setUp() {
        L.init(app)
        KeystoreStandIn.install()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        AudioKeyVault(app).create()
    }

    @After fun stop() = server.stop()

    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); if (done()) return; Thread.sleep(10) }
    }

    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun text(root: View, t: String) = all(root).filterIsInstance<TextView>().lastOrNull { it.text.toString() == t }
    private fun dialogRoot() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun tap(root: View, t: String) {
        var v: View = text(root, t)!!
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        settle { true }
    }

    @Test fun changeWhatItReads() {
        val seed = ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }
        val public = AudioEnvelope.b64u(ByteArray(32).also { X25519.generatePublicKey(seed, 0, it, 0) })
        val page = Robolectric.buildActivity(AssistantsActivity::class.java, AssistantsActivity.connectIntent(app)).setup().get()
        settle { state.pairings.isNotEmpty() }
        MembersRoutes.computerOpens(server, state.pairings.single()["id"].asString, "Desk assistant", public)
        settle { ShadowDialog.getLatestDialog()?.let { it.isShowing && text(dialogRoot(), "Allow") != null } == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { state.assistants.isNotEmpty() && text(page.window.decorView, "Desk assistant") != null }
        val sealed = { state.assistants.single().getAsJsonObject("portee_scellee") }
        val before = TextKeys(app).scopeOfSealed(sealed())!!
        val wanted = AccessKeys.VERSIONS.first { it != before.autres }

        tap(page.window.decorView, "Desk assistant")
        settle { text(dialogRoot(), "What it reads")?.let { (it.parent as View).hasOnClickListeners() || it.hasOnClickListeners() } == true }
        tap(dialogRoot(), "What it reads")
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val i = AccessKeys.VERSIONS.indexOf(wanted)
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        val old = sealed()
        settle { sealed() !== old }
        // The new scope is sealed for the assistant's key and still opens on this phone.
        assertEquals(wanted, TextKeys(app).scopeOfSealed(sealed())!!.autres)
    }
}
