package systems.belvivio.app.gestion

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.alert
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.Fixtures.next
import systems.belvivio.app.Fixtures.pick
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.SignedIn
import systems.belvivio.app.home.About
import systems.belvivio.app.home.ConclaveActivity
import systems.belvivio.app.pairing.Screens.find as text
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.AdminRoutes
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

    @Test fun aContactRequestShowsWhenItsAnswerIsDue() {
        // The launcher's account tab, the space, then its about section's write row.
        val asked = AdminRoutes.state(signedIn.server).aboutRequests
        val home = Fixtures.accountTab(app).get()
        views(home.findViewById(R.id.mainPages)).first { it is TextView && it.text == "Office" && it.hasOnClickListeners() }.performClick()
        val root = next(home, ConclaveActivity::class.java).window.decorView
        val write = L.t(R.string.about_section_ecrire_administrateur)
        waitFor(write) { text(root, write) != null }
        tap(root, write)
        views(alert().window!!.decorView).filterIsInstance<EditText>().single().setText("May I see the rules?")
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the request sent") { asked.isNotEmpty() && text(root, "May I see the rules?") != null && text(root, About.SENDING) == null }
        tap(root, "May I see the rules?")
        val due = L.t(R.string.about_section_reponse_attendue_avant, About.day(Instant.parse(asked.single()["due_at"].asString).toEpochMilli()))
        val note = Fixtures.shown(alert().window!!.decorView)
        assertTrue(note.joinToString(), note.any { due in it })
    }
}
