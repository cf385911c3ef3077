package systems.belvivio.app.recorder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.Fixtures.pulled
import systems.belvivio.app.SignedIn
import systems.belvivio.app.stub.RecorderRoutes

/** A pulled recording never leaves unsealed: without a confirmed Conclave key it waits, with its reason. */
@RunWith(RobolectricTestRunner::class)
class SealedUploadTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server

    @Test
    fun withoutAConfirmedKeyTheUploadWaitsAndNothingLeaves() {
        val store = pulled(app, "8810A1B2C3D4E5F6", 1_765_000_000L, 250, 3)
        val (sent, left, why) = RecorderPuller(app).uploadPending("8810A1B2C3D4E5F6", null)
        assertEquals(0, sent)
        assertEquals(1, left)
        assertNotNull(why)
        assertTrue(RecorderRoutes.uploads(server.store).isEmpty())
        assertTrue(store.manifests().map(store::summary).single().pending)
    }
}
