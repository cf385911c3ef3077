package systems.belvivio.app.voix

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.R
import systems.belvivio.app.stub.ConclaveServer

/** My voice profile (enrolment, share, withdraw) and a voice invitation (invite, resend, rename, cancel); the screens open. */
@RunWith(RobolectricTestRunner::class)
class VoixProfileTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val api get() = VoixApi(AppSettings(app))

    @Before fun setUp() = AppSettings(app).save(server.baseUrl, server.issueToken().token)
    @After fun stop() = server.stop()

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
        assertEquals("Chloé D.", api.rename(id, "Chloé D.").value!!.name)
        Fixtures.loaded(Robolectric.buildActivity(InvitesActivity::class.java).setup().get().window.decorView, R.string.invites_activity_recuperation_invitations)
        assertEquals("retire", api.cancel(id).value!!.status)
    }
}
