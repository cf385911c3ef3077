package systems.belvivio.app.recorder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.AudioSeal
import systems.belvivio.app.stub.RecordingRoutes
import systems.belvivio.audio.AudioEnvelope
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.idle
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.ui.SealedGate
import systems.belvivio.app.vault.Vault

/** The transcript screen's joined jobs, from the launcher and a card against the stand-in: the vault gate, ... */
@RunWith(RobolectricTestRunner::class)
class TranscriptScreenJobsTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val kept = mutableListOf<ActivityController<*>>()

    @After fun tearDown() { kept.forEach { it.pause().stop().destroy() }; Vault.lock() }

    /** Launcher -> ([tab]) -> the [title] card -> its transcript screen. */
    private fun open(tab: Int? = null, title: String = "Budget review"): TranscriptActivity {
        val main = Fixtures.launch(app).also { kept += it }.get()
        tab?.let { main.findViewById<View>(it).performClick() }
        waitFor("the card") { find(main.body, title) != null }
        tap(main.body, title)
        return Fixtures.next(main, TranscriptActivity::class.java, kept)
    }

    private fun text(a: TranscriptActivity) = shown(a.window.decorView)

    @Test fun aConfidentialRecordingShowsItsTextOnlyAfterTheVaultCode() {
        Vault.setPin(app, "4821"); Vault.setBiometric(app, false); Vault.lock(); Vault.mark(app, "r1", true)
        AudioKeyVault(app).create()
        val a = open(R.id.nav_confidential)
        fun code() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { views(it.window!!.decorView).toList() }.filterIsInstance<EditText>().firstOrNull()
        waitFor("the vault code") { code() != null }
        code()!!.setText("0000")
        idle()
        assertNotNull(code())
        assertNotNull(a.window.decorView.findViewWithTag<View>(SealedGate.GATE_TAG))
        assertFalse("Let us go over the budget." in text(a))
        code()!!.setText("4821")
        // The host draws no frame: the seal answers on its frames, drawn here as the system draws them.
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        Fixtures.settle(50) { a.window.decorView.draw(frame); "Let us go over the budget." in text(a) }
        assertTrue("Let us go over the budget." in text(a))
        assertNull(a.window.decorView.findViewWithTag<View>(SealedGate.GATE_TAG))
    }
}
