package systems.belvivio.app.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.Fixtures
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.first
import systems.belvivio.app.pairing.Screens.idle
import systems.belvivio.app.pairing.Screens.texts
import systems.belvivio.app.vault.Vault
import systems.belvivio.app.vault.VaultCurtain

/** The vault opens under its curtain, with the opening steps the first time only; the confidential list opens under it too. */
@RunWith(RobolectricTestRunner::class)
class VaultCurtainTest {
    @get:Rule val signedIn = SignedIn()
    private var home: ActivityController<MainActivity>? = null

    @After fun close() { home?.pause()?.stop()?.destroy() }

    @Test
    fun theVaultOpensThroughItsCurtainOnce() {
        Vault.setPin(signedIn.app, "2468")
        Vault.setBiometric(signedIn.app, false)
        AudioKeyVault(signedIn.app).create()
        val a = Fixtures.launch(signedIn.app).also { home = it }.get()
        val decor = a.window.decorView as ViewGroup
        val curtain = { decor.findViewWithTag<View>(VaultCurtain.TAG) }
        val opening = L.t(R.string.vault_curtain_ouverture_coffre).trimEnd('…', '.')
        // The seal answers frame by frame, as the screen draws it.
        val drawn = { curtain()?.run { draw(Canvas(Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))) } }
        val stepping = { curtain()?.let { c -> texts(c).any { it.startsWith(opening) } } == true }

        a.findViewById<View>(R.id.nav_vault).performClick()
        idle()
        first(dialog(), EditText::class.java).setText("2468")
        idle()
        Fixtures.settle(50) { stepping() }
        assertTrue(stepping())
        Fixtures.settle(50) { drawn(); curtain() == null }
        assertNull(curtain())

        a.findViewById<View>(R.id.nav_confidential).performClick()
        assertNotNull(curtain())
        var stepped = false
        Fixtures.settle(50) { stepped = stepped || stepping(); drawn(); curtain() == null }
        assertFalse(stepped)
        assertNull(curtain())
    }
}
