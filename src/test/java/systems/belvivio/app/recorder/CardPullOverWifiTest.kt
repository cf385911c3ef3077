package systems.belvivio.app.recorder

import java.net.InetAddress
import java.security.KeyPairGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import systems.belvivio.app.stub.RecorderCardPeer

/** Pull from the card: session over the control link, then the Wi-Fi leg (card dials the phone). */
class CardPullOverWifiTest {
    private val serial = "8810A1B2C3D4E5F6"
    private val keys = RecorderDeviceKeys(serial, "bind-token-1", ByteArray(256), "k1",
        RsaDecryptor(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().private))
    private val ogg = RecorderProtocol.writeOggOpus(List(300) { i -> ByteArray(80) { (it * i).toByte() } })

    @Test
    fun pullsOverWifiResumesAfterAStallAndEmptiesTheCard() {
        val card = RecorderCardPeer(serial, "bind-token-1")
        card.recordings[1_765_000_000L] = ogg
        card.recordings[1_765_000_600L] = ogg.copyOf(5000)
        val session = RecorderSession(card, keys)
        assertTrue(session.start().wifiSupported)
        assertEquals(listOf(1_765_000_000L, 1_765_000_600L), session.sessions().map { it.sessionId })
        // The control leg alone carries a whole session, checked against its tail CRC.
        assertArrayEquals(ogg, session.pullSession(1_765_000_000L, ogg.size.toLong()) { _, _ -> }.payload)

        WifiSocketServer(0, InetAddress.getLoopbackAddress()).use { server ->
            card.phonePort = server.localPort
            assertTrue(session.openWifi().ok)
            val pipe = server.accept(60_000)!!
            val logs = mutableListOf<String>()
            val transfer = RecorderWifiTransfer(pipe, session.sessionCipher, keys.bindToken, { logs += it })
            transfer.handshake()
            val files = transfer.listFiles()
            assertEquals(2, files.size)
            card.stallAfter = 8192
            val pulled = transfer.pull(1_765_000_000L, ogg.size.toLong(), 0, idleMs = 300)
            assertArrayEquals(ogg, pulled)
            assertTrue(RecorderCrypto.verifyOgg(pulled))
            assertTrue(logs.any { it.contains("resuming") })
            assertEquals(true, transfer.delete(1_765_000_000L, 0))
            assertEquals(listOf(1_765_000_600L), transfer.listFiles().map { it.sessionId })
            pipe.close()
        }
    }

    @Test
    fun aBluetoothPullThatMovesOnAtEachResumeIsNotCutShort() {
        val card = RecorderCardPeer(serial, "bind-token-1")
        val audio = ByteArray(2000) { it.toByte() }
        card.recordings[1_765_000_000L] = audio
        // Each request gets three frames through, then the card goes quiet: every resume moves on.
        val link = object : RecorderLink {
            var left = 0
            override fun write(packet: ByteArray) {
                if (RecorderProtocol.commandOf(packet) == RecorderProtocol.CMD_SYNC_FILE_START) {
                    while (card.read(0) != null) Unit
                    left = 3
                }
                card.write(packet)
            }
            override fun read(timeoutMs: Long): ByteArray? = if (left-- > 0) card.read(timeoutMs) else null
        }
        val pulled = RecorderSession(link, keys).pullSession(1_765_000_000L, audio.size.toLong(), maxRestarts = 2) { _, _ -> }
        assertArrayEquals(audio, pulled.payload)
        assertEquals(3, pulled.restarts)
    }

    @Test
    fun aWrongBindTokenIsRefusedOnBothLegs() {
        val card = RecorderCardPeer(serial, "another-token")
        assertThrows(RecorderHandshakeError::class.java) { RecorderSession(card, keys).start() }
        WifiSocketServer(0, InetAddress.getLoopbackAddress()).use { server ->
            // Nobody dials in: the listener gives up instead of hanging.
            assertNull(server.accept(200))
            card.phonePort = server.localPort
            assertTrue(RecorderSession(card, keys).openWifi().ok)
            val pipe = server.accept(60_000)!!
            assertThrows(RecorderHandshakeError::class.java) { RecorderWifiTransfer(pipe, null, keys.bindToken).handshake() }
            pipe.close()
        }
    }
}
