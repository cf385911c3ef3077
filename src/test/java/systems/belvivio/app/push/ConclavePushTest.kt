package systems.belvivio.app.push

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.SignedIn
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.PushRoutes
import systems.belvivio.app.sync.ConclaveSync

/** Push: Firebase (initialised by the app at start) hands the service a new token and a sync message. */
@RunWith(RobolectricTestRunner::class)
class ConclavePushTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        AccountStore.forget(app) // the account an earlier test kept in memory
    }

    @Test fun newTokenGoesSealedForTheRelayAndASyncMessagePollsNow() {
        val service = Robolectric.buildService(ConclaveMessagingService::class.java).create().get()
        service.onNewToken("fcm-token-1")
        // Sent once, and remembered as sent: push is active and the poll beat can slow down.
        waitFor("the token") { ConclavePush.active(app) }
        val registration = PushRoutes.registrations(server).getValue(signedIn.device.id)
        // The stand-in is a direct address: the token leaves only sealed for the relay.
        assertNull(registration["token"])
        val envelope = registration["sealed"].asJsonObject["envelope"].asJsonObject
        assertEquals(PushRules.SIGNAL_REF, envelope["ref"].asString)
        assertEquals(setOf("relais"), envelope["recipients"].asJsonArray.map { it.asJsonObject["name"].asString }.toSet())
        assertFalse("fcm-token-1" in registration.toString())

        val poll = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("conclave-poll-now").get() }
        service.onMessageReceived(RemoteMessage.Builder("conclave@fcm").addData("t", "other").build())
        assertTrue(poll().isEmpty())
        service.onMessageReceived(RemoteMessage.Builder("conclave@fcm").addData("t", "sync").build())
        // The read requests are fetched at once, and the poll runs as its own work.
        assertTrue(server.log.any { it.startsWith("GET /api/conclave/members/me/access/requests") })
        waitFor("the poll") { poll().single().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, poll().single().state)
        assertTrue(server.log.any { it.startsWith("GET /api/audio/recordings?") })
    }

    /** The account turns instant notifications off (on the server): the next sync window withdraws
     *  this device's push registration at the stand-in. */
    @Test fun turningInstantNotificationsOffWithdrawsTheRegistration() {
        Robolectric.buildService(ConclaveMessagingService::class.java).create().get().onNewToken("fcm-token-2")
        waitFor("the token") { ConclavePush.active(app) }
        server.store.account.addProperty("instant_notifications", false)
        ConclaveSync.runNow(app)
        waitFor("the withdrawal") { PushRoutes.registrations(server)[signedIn.device.id] == null }
        assertTrue(server.log.any { it.startsWith("DELETE ${PushRoutes.PATH}") })
        AccountStore.forget(app)
    }
}
