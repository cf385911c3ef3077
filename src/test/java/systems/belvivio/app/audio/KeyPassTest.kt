package systems.belvivio.app.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.SignedIn
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.app.stub.AudioKeyRoutes

/** The key pass publishes the member key, signed and bound, then creates the Conclave text key. */
@RunWith(RobolectricTestRunner::class)
class KeyPassTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server

    @Test fun publishesTheMemberKeyAndCreatesTheConclaveKey() {
        val device = signedIn.device
        val vault = AudioKeyVault(app).apply { create() }
        val outcome = KeyPass(app).run(IntranetUploader(server.baseUrl, device.token, "0.1.480"), vault)
        assertEquals(AudioKeyRoutes.MEMBER, outcome.member)
        val owner = AudioKeyRoutes.keys(server.store).single { it["role"].asString == "owner" }
        assertEquals(vault.ownerPublic, owner["public"].asString)
        val signPublic = owner["sign_public"].asString
        assertTrue(Approvals.verify(signPublic, Approvals.bindingMessage(AudioKeyRoutes.MEMBER, vault.ownerPublic!!, signPublic), owner["binding"].asString))
        // The Conclave text key now exists, and this phone holds its copy.
        assertTrue(outcome.conclaveKeyCreated)
        assertTrue(vault.conclaveKids().isNotEmpty())
        // A second pass finds everything in place: no second owner line.
        KeyPass(app).run(IntranetUploader(server.baseUrl, device.token, "0.1.480"), vault)
        assertEquals(1, AudioKeyRoutes.keys(server.store).count { it["role"].asString == "owner" })
    }
}
