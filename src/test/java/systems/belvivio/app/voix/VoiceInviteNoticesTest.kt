package systems.belvivio.app.voix

import android.app.NotificationManager
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.AppSettings
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.VoixRoutes

/** Background notices of voice invitations: an answer to a waiting invitation is told once, nothing before it. */
@RunWith(RobolectricTestRunner::class)
class VoiceInviteNoticesTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @After fun stop() = server.stop()

    @Test fun anAnswerIsToldOnce() {
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        val id = VoixApi(AppSettings(app)).invite("Chloé", "chloe@conclave.test", "alice@conclave.test", listOf("r1" to "Bruno")).value!!.invite.id
        val told = shadowOf(app.getSystemService(NotificationManager::class.java))
        VoiceInviteNotices.run(app)
        assertTrue(told.allNotifications.isEmpty())

        VoixRoutes.answer(server, id, "consenti")
        VoiceInviteNotices.run(app)
        VoiceInviteNotices.run(app)
        assertEquals(listOf("Chloé accepted"), told.allNotifications.map { shadowOf(it).contentTitle.toString() })
    }
}
