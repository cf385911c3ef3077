package systems.belvivio.app.voix

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.recorder.TranscriptActivity
import systems.belvivio.app.recorder.VoiceNames

/** My voice profile (enrolment, share, withdraw) and a voice invitation (invite, resend, rename from Settings' voice profiles, cancel); a recording's voice invited from its speaker menu. */
@RunWith(RobolectricTestRunner::class)
class VoixProfileTest {
    @get:Rule val signedIn = SignedIn()
    private val app: Context get() = signedIn.app
    private val api get() = VoixApi(AppSettings(app))
    private var home: ActivityController<MainActivity>? = null

    @After fun close() { home?.pause()?.stop()?.destroy() }

    @Test fun enrolShareWithdraw() {
        assertEquals("aucun", api.get().value!!.profile.status)
        val wav = EnrolActivity.wav(ByteArray(16000 * 2 * 25))
        assertNotNull(api.enrol(wav, "audio/wav", 5).error)
        assertEquals("pret", api.enrol(wav, "audio/wav", 25).value!!.status)
        assertTrue(api.share(true).value!!.shared)
        val page = Robolectric.buildActivity(VoixActivity::class.java).setup().get()
        Fixtures.loaded(page.window.decorView, R.string.voix_activity_recuperation_votre_profil_voix)
        assertTrue(page.window.decorView.isShown)
        assertEquals("aucun", api.delete().value!!.status)
    }

    @Test fun inviteResendRenameCancel() {
        val sent = api.invite("Chloé", "chloe@conclave.test", "alice@conclave.test", listOf("r1" to "Bruno")).value!!
        assertNotNull(sent.consentLink)
        val id = sent.invite.id
        assertEquals(null, api.resend(id).error)
        // Settings, Recording, Voice profiles: the inviter renames it from its row.
        val settings = Fixtures.recordingSettings(Fixtures.launch(app).also { home = it }.get())
        Fixtures.preference(settings, "voice_profiles").performClick()
        val page = Fixtures.next(settings, InvitesActivity::class.java).window.decorView
        Screens.waitFor("the invitation") { Screens.find(page, "Chloé") != null }
        assertNotNull(Screens.find(page, "Who asks: Alice Martin (alice@conclave.test), for the Conclave."))
        Screens.tap(page, "Chloé")
        Fixtures.pick(L.t(R.string.invites_activity_modifier_nom))
        Screens.first(Screens.dialog(), EditText::class.java).setText("Chloé D.")
        Screens.positive()
        Screens.waitFor("the new name") { api.invites().value!!.invites.single().name == "Chloé D." }
        assertEquals("retire", api.cancel(id).value!!.status)
    }

    @Test fun aVoiceOfARecordingIsInvitedFromItsSpeakerMenu() {
        val intent = TranscriptActivity.intent(app, "r1", "Budget review", null, listOf("fast"))
        val t = Robolectric.buildActivity(TranscriptActivity::class.java, intent).setup().get()
        Screens.waitFor("the voices") { Fixtures.shown(t.window.decorView).any { it.startsWith("Bruno") } }
        Screens.views(t.window.decorView).filterIsInstance<TextView>().first { it.text.startsWith("Bruno") }.performClick()
        Fixtures.pick(VoiceNames.GENERIC_INVITE)
        Fixtures.next(t, InvitesActivity::class.java)
        Screens.waitFor("the invitation prefilled") {
            ShadowDialog.getLatestDialog()?.let { d -> Screens.views(d.window!!.decorView).any { it is EditText && it.text.toString() == "Bruno" } } == true
        }
    }
}
