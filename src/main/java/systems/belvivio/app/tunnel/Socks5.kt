package systems.belvivio.app.tunnel

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory
import okhttp3.Dns

/**
 * SOCKS5 client (RFC 1928, user/password auth RFC 1929) toward the tunnel's local listener on
 * 127.0.0.1:[Credentials.port]. The target host name is sent as is, so the far end resolves it.
 */
object Socks5 {
    data class Credentials(val port: Int, val user: String, val pass: String)

    /** Sockets that connect through the tunnel's SOCKS5 listener. */
    class Factory(private val creds: Credentials) : SocketFactory() {
        override fun createSocket(): Socket = Tunneled(creds)
        override fun createSocket(host: String, port: Int): Socket =
            createSocket().apply { connect(InetSocketAddress.createUnresolved(host, port)) }
        override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket = createSocket(host, port)
        override fun createSocket(host: InetAddress, port: Int): Socket = createSocket(host.hostName, port)
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
            createSocket(address.hostName, port)
    }

    /** Keeps the name for the far end: an address that only carries the host name. */
    object KeepName : Dns {
        override fun lookup(hostname: String): List<InetAddress> =
            listOf(InetAddress.getByAddress(hostname, byteArrayOf(0, 0, 0, 0)))
    }

    private class Tunneled(private val creds: Credentials) : Socket() {
        override fun connect(endpoint: SocketAddress, timeout: Int) {
            val target = endpoint as InetSocketAddress
            super.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), creds.port), timeout)
            val out = getOutputStream()
            val input = getInputStream()
            fun read(n: Int): ByteArray = ByteArray(n).also { b ->
                var got = 0
                while (got < n) { val r = input.read(b, got, n - got); if (r < 0) throw IOException("SOCKS5: closed"); got += r }
            }
            out.write(byteArrayOf(5, 1, 2)); out.flush()
            if (read(2)[1].toInt() != 2) throw IOException("SOCKS5: no user/password method")
            val user = creds.user.toByteArray(); val pass = creds.pass.toByteArray()
            out.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass); out.flush()
            if (read(2)[1].toInt() != 0) throw IOException("SOCKS5: credentials refused")
            val name = (target.hostString ?: target.address.hostAddress).toByteArray()
            out.write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name +
                byteArrayOf((target.port shr 8).toByte(), target.port.toByte())); out.flush()
            val head = read(4)
            if (head[1].toInt() != 0) throw IOException("SOCKS5: connect refused (${head[1]})")
            when (head[3].toInt()) {
                1 -> read(4 + 2)
                4 -> read(16 + 2)
                3 -> read((read(1)[0].toInt() and 0xff) + 2)
            }
        }
    }
}
