package systems.belvivio.app.audio

import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.app.stub.AudioKeyRoutes
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.audio.AudioEnvelope

/** The owner phone approves another device's key request (certificate), refuses one, and approves an unlock. */
@RunWith(RobolectricTestRunner::class)
class DeviceApprovalsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val member = AudioKeyRoutes.MEMBER
    private lateinit var uploader: IntranetUploader
    private lateinit var vault: AudioKeyVault

    @Before fun owner() {
        KeystoreStandIn.install()
        val device = server.issueToken()
        AppSettings(app).save(server.baseUrl, device.token)
        vault = AudioKeyVault(app).apply { create() }
        assertEquals(MemberKey.OnConclave.Held, TextKeys(app).publishIfNeeded())
        uploader = IntranetUploader(server.baseUrl, device.token, "0.1.480")
    }

    @After fun stop() = server.stop()

    /** Another device asks for its key to be approved, as PeerKey.ask sends it. */
    private fun ask(name: String): String {
        val seed = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
        val public = AudioEnvelope.b64u(AudioEnvelope.publicOf(AudioEnvelope.newPrivateKey()))
        val signPublic = Approvals.signingPublic(seed)
        val id = "ap-$name"
        AudioKeyRoutes.approvals(server.store) += JsonObject().apply {
            addProperty("id", id); addProperty("kind", "device_key"); addProperty("role", "device"); addProperty("status", "attente")
            addProperty("name", name); addProperty("public", public); addProperty("sign_public", signPublic)
            addProperty("binding", Approvals.sign(seed, Approvals.bindingMessage(member, public, signPublic)))
        }
        return id
    }

    @Test fun approveAndRefuseDeviceKeys() {
        ask("pixel"); ask("tablet")
        val requests = DeviceApprovals.requestsOf(uploader.approvals(), member)
        assertEquals(listOf("pixel", "tablet"), requests.map { it.name })
        val seed = vault.signingSeed()!!
        val (code, _) = uploader.decideApprovalAnswer(requests[0].id, DeviceApprovals.approval(seed, member, requests[0], "2026-12-16T10:00:00Z"))
        assertEquals(200, code)
        assertEquals(200, uploader.decideApprovalAnswer(requests[1].id, DeviceApprovals.refusal()).first)
        val roster = DeviceApprovals.keysOf(uploader.keysBody().getAsJsonArray("keys"))
        val trusted = Approvals.trusted(member, roster, vault.ownerPublic!!)
        assertTrue("pixel" in trusted)
        assertTrue(roster.none { it.name == "tablet" })
        assertEquals("refusée", AudioKeyRoutes.approvals(server.store).single { it["name"].asString == "tablet" }["status"].asString)
    }

    @Test fun approveAnUnlock() {
        AudioKeyRoutes.approvals(server.store) += JsonObject().apply {
            addProperty("id", "un-1"); addProperty("kind", "unlock"); addProperty("status", "attente")
            addProperty("name", "laptop"); addProperty("sign_public", Approvals.signingPublic(ByteArray(32) { 7 })); addProperty("nonce", "n0nce")
        }
        val unlock = DeviceApprovals.unlocksOf(uploader.approvals()).single()
        val at = DeviceApprovals.unlockAt(System.currentTimeMillis())
        assertEquals(200, uploader.decideApprovalAnswer(unlock.id, DeviceApprovals.unlockApproval(vault.signingSeed()!!, member, unlock, at)).first)
        val sent = AudioKeyRoutes.approvals(server.store).single()["unlock"].asJsonObject
        assertTrue(Approvals.verify(sent["by"].asString, Approvals.unlockMessage(member, "laptop", unlock.signPublic, "n0nce", at), sent["sig"].asString))
    }
}
