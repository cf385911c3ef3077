package systems.belvivio.app.voix

import android.content.Context
import android.content.Intent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.stub.ConclaveServer

/** The invitation outbox: a draft typed before the phone is linked waits, then the flush sends it and keeps its consent link to share. */
@RunWith(RobolectricTestRunner::class)
class InviteOutboxTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @After fun stop() = server.stop()

    @Test fun waitsUnlinkedThenFlushSendsAndKeepsTheLink() {
        val draft = InviteQueue.Draft("k1", "Chloé", "chloe@conclave.test", "alice@conclave.test",
            listOf(InviteQueue.Source("r1", "Bruno")), System.currentTimeMillis())
        InviteOutbox.queue(app).add(draft)
        InviteOutbox.flushNow(app)
        assertEquals(listOf("k1"), InviteOutbox.queue(app).all().map { it.key })

        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        InviteOutbox.flushNow(app)
        assertTrue(InviteOutbox.queue(app).all().isEmpty())
        val sent = VoixApi(AppSettings(app)).invites().value!!.invites.single()
        assertEquals("Chloé", sent.name)
        val kept = InviteOutbox.links(app).get(sent.id)!!
        assertTrue(kept.link.endsWith("/voices/consent/${sent.id}"))
        @Suppress("DEPRECATION")
        val share = InviteOutbox.shareIntent(kept).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(kept.link in share.getStringExtra(Intent.EXTRA_TEXT)!!)
    }

    @Test fun aDraftAddedWhileAPassRunsIsSentToo() {
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        val answer = CountDownLatch(1)
        server.beforeAnswer = { if (it.startsWith("POST") && it.endsWith("/invitations")) answer.await(10, TimeUnit.SECONDS) }
        fun draft(key: String, name: String) = InviteQueue.Draft(key, name, "$key@conclave.test", "alice@conclave.test",
            listOf(InviteQueue.Source("r1", "Bruno")), System.currentTimeMillis())
        InviteOutbox.add(app, draft("k1", "Chloé"))
        Fixtures.settle { InviteOutbox.sending("k1") }
        InviteOutbox.add(app, draft("k2", "David"))
        answer.countDown()
        // The second draft leaves the queue while it is sent; the pass ends (and lets go of the outbox) once it is no longer sending.
        Fixtures.settle { InviteOutbox.queue(app).all().isEmpty() && !InviteOutbox.sending("k2") }
        assertTrue(InviteOutbox.queue(app).all().isEmpty())
        assertEquals(setOf("Chloé", "David"), VoixApi(AppSettings(app)).invites().value!!.invites.map { it.name }.toSet())
    }
}
