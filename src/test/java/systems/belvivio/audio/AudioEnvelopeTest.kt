package systems.belvivio.audio

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules every sealed object rests on: the PDA1 stream, X25519 wraps bound to their ref, hybrid wraps. */
class AudioEnvelopeTest {
    private fun seal(key: ByteArray, plain: ByteArray) = ByteArrayOutputStream().also {
        assertEquals(plain.size.toLong(), AudioEnvelope.encrypt(key, ByteArrayInputStream(plain), it))
    }.toByteArray()

    private fun open(key: ByteArray, cipher: ByteArray) =
        ByteArrayOutputStream().also { AudioEnvelope.decrypt(key, ByteArrayInputStream(cipher), it) }.toByteArray()

    @Test fun streamIsChunkedAndEveryChunkAuthenticates() {
        val key = AudioEnvelope.newDataKey()
        val plain = Random.nextBytes(150_000)
        val cipher = seal(key, plain)
        assertEquals(4 + 150_000 + 3 * 16, cipher.size)
        assertArrayEquals(plain, open(key, cipher))
        assertEquals(4 + 16, seal(key, ByteArray(0)).size)
        // A flipped byte, a dropped last chunk, another key: none opens.
        assertThrows(GeneralSecurityException::class.java) { open(key, cipher.copyOf().also { it[70_000] = (it[70_000] + 1).toByte() }) }
        assertThrows(GeneralSecurityException::class.java) { open(key, cipher.copyOf(4 + 2 * (65_536 + 16))) }
        assertThrows(GeneralSecurityException::class.java) { open(AudioEnvelope.newDataKey(), cipher) }
    }

    @Test fun wrapOpensOnlyForItsReaderAndItsRef() {
        val dek = AudioEnvelope.newDataKey()
        val reader = AudioEnvelope.newPrivateKey()
        val entry = AudioEnvelope.wrap(dek, AudioEnvelope.publicOf(reader), "note:1:vault", "moi")
        assertTrue(entry.kid.matches(Regex("x25519:[0-9a-f]{16}")))
        assertArrayEquals(dek, AudioEnvelope.unwrap(listOf(entry), "note:1:vault", reader))
        assertThrows(GeneralSecurityException::class.java) { AudioEnvelope.unwrap(listOf(entry), "note:2:vault", reader) }
        val other = assertThrows(GeneralSecurityException::class.java) { AudioEnvelope.unwrap(listOf(entry), "note:1:vault", AudioEnvelope.newPrivateKey()) }
        assertTrue(other.message!!.contains("not wrapped for"))
    }

    @Test fun hybridSuitesWrapForTheirSeedOnly() {
        val dek = AudioEnvelope.newDataKey()
        for (suite in listOf(HybridSuite.XWING, HybridSuite.MLKEM1024_P384)) {
            val seed = suite.newSeed()
            val entry = suite.wrap(dek, suite.publicOf(seed), "ref", "moi", "x25519:0011223344556677")
            assertArrayEquals(dek, suite.unwrapAny(listOf(entry), "ref", seed))
            assertEquals(null, suite.unwrapAny(listOf(entry), "other ref", seed))
            assertEquals(null, suite.unwrapAny(listOf(entry), "ref", suite.newSeed()))
        }
    }
}
