package systems.belvivio.app.voix

import android.content.Context
import android.os.Looper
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
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.AppSettings
import systems.belvivio.app.stub.ConclaveServer

/** My voice profile (enrolment, share, withdraw) and a voice invitation (invite, resend, rename, cancel); the screens open. */
@RunWith(RobolectricTestRunner::class)
class VoixProfileTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val api get() = VoixApi(AppSettings(app))

    @Before fun setUp() = AppSettings(app).save(server.baseUrl, server.issueToken().token)
    @After fun stop() = server.stop()

    private fun idle() = repeat(200) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }

    @Test fun enrolShareWithdraw() {
        assertEquals("aucun", api.get().value!!.profile.status)
        val wav = EnrolActivity.wav(ByteArray(16000 * 2 * 25))
        assertNotNull(api.enrol(wav, "audio/wav", 5).error)
        assertEquals("pret", api.enrol(wav, "audio/wav", 25).value!!.status)
        assertTrue(api.share(true).value!!.shared)
        val page = Robolectric.buildActivity(VoixActivity::class.java).setup().get()
        idle()
        assertTrue(page.window.decorView.isShown)
        assertEquals("aucun", api.delete().value!!.status)
    }

    @Test fun inviteResendRenameCancel() {
        val sent = api.invite("Chloé", "chloe@conclave.test", "alice@conclave.test", listOf("r1" to "Bruno")).value!!
        assertNotNull(sent.consentLink)
        val id = sent.invite.id
        assertEquals(null, api.resend(id).error)
        assertEquals("Chloé D.", api.rename(id, "Chloé D.").value!!.name)
        Robolectric.buildActivity(InvitesActivity::class.java).setup()
        idle()
        assertEquals("retire", api.cancel(id).value!!.status)
    }
}
