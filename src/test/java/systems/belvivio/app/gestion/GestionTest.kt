package systems.belvivio.app.gestion

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.Fixtures.alert
import systems.belvivio.app.Fixtures.next
import systems.belvivio.app.Fixtures.pick
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.SignedIn
import systems.belvivio.app.home.ConclaveActivity
import systems.belvivio.app.pairing.Screens.find as text
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.stub.ManagementRoutes

/** Organisation settings: name, audio retention, mail language, logo upload and removal, the voice-sharing default. */
@RunWith(RobolectricTestRunner::class)
class GestionTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val state get() = ManagementRoutes.state(signedIn.server)

    @Test fun organisationSettings() {
        // From the space screen's about section, as its administrator.
        val space = Robolectric.buildActivity(ConclaveActivity::class.java).setup().get()
        settle { text(space.window.decorView, "Edit the rules") != null }
        tap(space.window.decorView, "Edit the rules")
        val page = next(space, GestionActivity::class.java)
        val root = page.window.decorView
        settle { text(root, "Office") != null && text(root, "Voices shared by default") != null }
        assertNotNull(text(root, "On · Conclave panel"))

        tap(root, "Conclave name")
        views(alert().window!!.decorView).filterIsInstance<EditText>().single().setText("Cabinet Durand")
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { state.name == "Cabinet Durand" }
        assertEquals("Cabinet Durand", state.name)

        tap(root, "Audio retention")
        pick("90 days")
        settle { state.audioDays == 90 }
        assertEquals(90, state.audioDays)

        tap(root, "Mail language")
        pick("Français")
        settle { state.lang == "fr" }
        assertEquals("fr", state.lang)

        val png = File(app.cacheDir, "logo.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        settle { text(root, "Logo") != null }
        tap(root, "Logo")
        val picker = shadowOf(page).nextStartedActivityForResult
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        settle { ShadowDialog.getLatestDialog()?.let { it.isShowing && text(it.window!!.decorView, "New logo") != null } == true }
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { state.logo != null }
        assertEquals("image/jpeg", state.logo!!.second.second)

        settle { text(root, "Visible to all members") != null }
        tap(root, "Logo")
        pick("Retirer")
        settle { state.logo == null }
        assertNull(state.logo)
    }
}
