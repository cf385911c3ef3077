package systems.belvivio.app.tunnel

import java.net.InetAddress
import java.nio.file.Files
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.netbird.tunnel.NetBird
import systems.belvivio.app.netbird.tunnel.Resolver
import systems.belvivio.app.stub.ConclaveServer

@RunWith(RobolectricTestRunner::class)
class TunnelSocksPathTest {
    /** A call by name through the engine's SOCKS5 listener, as TunnelRoute's tunnel client makes it. */
    @Test
    fun apiCallGoesThroughTheTunnelSocksPathByName() {
        val server = ConclaveServer().start()
        val device = server.issueToken()
        val engine = NetBird()
        engine.start("https://management.invalid", "0f6a8c52-3b1e-4c7d-9a2f-5e8b7c6d4a31", Files.createTempDirectory("nb").toString(), "device",
            Resolver { host -> InetAddress.getByName(host).hostAddress })
        try {
            val creds = Socks5.Credentials(engine.port().toInt(), engine.username(), engine.password())
            val client = OkHttpClient.Builder().socketFactory(Socks5.Factory(creds)).dns(Socks5.KeepName).build()
            val reply = client.newCall(Request.Builder().url("http://localhost:${server.port}/api/audio/recordings?limit=2")
                .header("Authorization", "Bearer ${device.token}").build()).execute()
            assertEquals(200, reply.code)
            assertTrue(reply.body!!.string().contains("\"next\""))

            val wrong = Socks5.Credentials(creds.port, creds.user, "wrong")
            val refused = runCatching {
                OkHttpClient.Builder().socketFactory(Socks5.Factory(wrong)).dns(Socks5.KeepName).build()
                    .newCall(Request.Builder().url("http://localhost:${server.port}/api/conclave/tags").build()).execute()
            }
            assertTrue(refused.isFailure)
        } finally {
            engine.stop()
            server.stop()
        }
    }
}
