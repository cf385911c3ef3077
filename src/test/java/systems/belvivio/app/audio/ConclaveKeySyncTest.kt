package systems.belvivio.app.audio

import android.content.Context
import com.google.gson.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.SignedIn
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.app.stub.AudioKeyRoutes
import systems.belvivio.audio.AudioEnvelope

/** The Conclave text key: created signed by the first member, its own copy reopened, then wrapped for a member who lacks it. */
@RunWith(RobolectricTestRunner::class)
class ConclaveKeySyncTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server

    @Test fun createOpenAndWrapForAMissingReader() {
        val token = signedIn.device.token
        val vault = AudioKeyVault(app).apply { create() }
        TextKeys(app).publishIfNeeded()
        val keys = IntranetUploader(server.baseUrl, token, "0.1.480").keysBody().getAsJsonArray("keys")
        val sync = ConclaveKeySync(app)
        assertTrue(sync.run(AudioKeyRoutes.MEMBER, keys).created)
        val view = ConclaveTextKey.viewOf(AudioKeyRoutes.textKey(server.store))
        val kid = view.key!!.kid
        assertTrue(ConclaveTextKey.signatureHolds(view.key!!))
        val material = vault.conclaveKey(kid)!!

        // This phone forgets its copy, then opens it again from the Conclave.
        app.getSharedPreferences("audio_keys", Context.MODE_PRIVATE).edit().remove("secret:conclave:$kid").commit()
        assertTrue(sync.fetchOwn())
        assertArrayEquals(material, vault.conclaveKey(kid))

        // A second member still lacks the key: the next pass wraps it for them.
        val other = AudioEnvelope.newPrivateKey()
        val otherPublic = AudioEnvelope.b64u(AudioEnvelope.publicOf(other))
        val otherKid = AudioEnvelope.kid(AudioEnvelope.publicOf(other))
        AudioKeyRoutes.textKey(server.store).getAsJsonArray("missing").add(JsonObject().apply {
            addProperty("kid", otherKid); addProperty("member", "m2"); addProperty("name", "Bruno")
            addProperty("public", otherPublic); addProperty("device", false); addProperty("approval_pending", false)
        })
        assertEquals(1, sync.run(AudioKeyRoutes.MEMBER, keys).wrapped)
        val copy = ConclaveTextKey.viewOf(AudioKeyRoutes.textKey(server.store)).wraps.single { it["kid"].asString == otherKid }
        assertArrayEquals(material, ConclaveTextKey.unwrap(copy, other, view.key!!.conclave, kid))
    }
}
