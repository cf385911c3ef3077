package systems.belvivio.app.tunnel

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.audio.Ed25519

@RunWith(RobolectricTestRunner::class)
class ConclavePinsTest {
    private val host = "standin.clients.vendor.example"
    private val pin = "sha256/" + Base64.getEncoder().encodeToString(ByteArray(32) { 7 })
    private val seed = ByteArray(32) { it.toByte() }
    private fun b64u(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    private fun table(seq: Long, signer: ByteArray = seed): ConclavePins.PinSet {
        val set = ConclavePins.PinSet(1, host, seq, "2026-12-16T10:00:00Z", listOf(pin), b64u(Ed25519.publicKey(seed)), "")
        return set.copy(sig = b64u(Ed25519.sign(signer, ConclavePins.message(set))))
    }

    @Test
    fun signedPinTableNeedsTheKnownKeyAndARisingCounter() {
        val first = ConclavePins.accept(host, null, table(1), pin, recovery = false)
        assertNotNull(first)
        assertEquals(1L, first!!.seq)
        assertEquals(2L, ConclavePins.accept(host, first, table(2), pin, recovery = false)!!.seq)
        assertNull(ConclavePins.accept(host, first, table(1), pin, recovery = false))
        assertNull(ConclavePins.accept(host, first, table(3, signer = ByteArray(32) { 9 }), pin, recovery = false))
        assertNull(ConclavePins.accept(host, first, table(3), "sha256/" + Base64.getEncoder().encodeToString(ByteArray(32)), recovery = false))
    }
}
