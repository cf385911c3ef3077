package systems.belvivio.app.audio

import com.google.gson.JsonObject
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.audio.AudioEnvelope
import systems.belvivio.audio.PqWrap

/** A recording is sealed for upload in one pass and opens again with the member key; a device with a PQ key gets a hybrid entry too. */
@RunWith(RobolectricTestRunner::class)
class AudioSealTest {
    @Test fun sealedAudioOpensForTheMemberAndTheHybridDevice() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val audio = File(dir, "in.ogg").apply { writeBytes(Random.nextBytes(200_000)) }
        val member = AudioEnvelope.newPrivateKey()
        val device = AudioEnvelope.newPrivateKey()
        val devicePq = PqWrap.newSeed()
        // The roster asks for hybrid entries beside the classic ones, and the device's PQ key is known.
        HybridKeys.follow(JsonObject().apply { addProperty("hybrid", "both") })
        HybridKeys.rememberPq(mapOf(AudioEnvelope.b64u(AudioEnvelope.publicOf(device)) to PqWrap.publicOf(devicePq)))
        val out = File(dir, "out.pda")
        val envelope = AudioSeal.seal(audio, out, "rec:1", "audio/ogg", listOf(
            AudioSeal.Recipient("moi", AudioEnvelope.publicOf(member)),
            AudioSeal.Recipient("pixel", AudioEnvelope.publicOf(device)),
        ))
        HybridKeys.reset()
        assertEquals(200_000L, envelope["plain_bytes"].asLong)
        assertEquals(4 + 200_000 + 4 * 16L, out.length())
        val recipients = AudioSeal.recipientsOf(envelope)
        assertEquals(listOf("x25519", PqWrap.KEM, "x25519"), recipients.map { it.kem })
        val dek = AudioEnvelope.unwrap(recipients, "rec:1", member)
        val plain = java.io.ByteArrayOutputStream().also { AudioEnvelope.decrypt(dek, out.inputStream(), it) }.toByteArray()
        assertArrayEquals(audio.readBytes(), plain)
        assertArrayEquals(dek, PqWrap.unwrapAny(recipients, "rec:1", devicePq))
        assertArrayEquals(dek, AudioEnvelope.unwrap(recipients, "rec:1", device))
    }
}
