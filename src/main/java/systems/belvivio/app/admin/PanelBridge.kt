/*
 * Runs a loopback CONNECT proxy. The server socket is bound in the constructor, so `port` is valid
 * at once, but nothing is accepted until start() runs the accept loop on a pool thread. That loop
 * hands each connection to serve() on its own pool thread, which reads the head, checks auth,
 * parses and guards the target, dials the connector, then relays both directions. Every live
 * client and upstream socket sits in `open`, so close() can tear down tunnels that are still
 * relaying.
 */
package systems.belvivio.app.admin

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Executors

/**
 * PanelBridge — an authenticated loopback HTTP CONNECT proxy:
 *
 *   client --(HTTP CONNECT, Basic auth)--> PanelBridge (127.0.0.1:<port>)
 *          --> connector(host, port)
 *          --> CONNECT target
 *
 * SECURITY PROPERTIES — each is enforced in code below, not just documented:
 *
 *  1. UNREACHABLE WITHOUT AUTH. Every accepted connection must carry proxy
 *     credentials matching `secret` (PanelRoute.proxyAuthorized) before the
 *     target is parsed or dialed. A non-matching request is refused with 407
 *     and never reaches the connector.
 *  2. HOST GUARD. CONNECT targets that PanelRoute.bridgeAllows rejects for
 *     this bridge's `host` are refused with 403.
 *  3. LOOPBACK-ONLY LISTENER, EPHEMERAL PORT. The ServerSocket is bound to
 *     `InetAddress.getByAddress("127.0.0.1" bytes)` — built from RAW BYTES so no
 *     DNS lookup ever runs. Port 0 = OS-assigned free port. No off-box
 *     interface can reach it.
 *  4. LIFECYCLE. `close()` stops the listener and closes every tracked socket.
 *  5. BOUNDED + HYGIENIC. The CONNECT head read is capped (MAX_HEAD) and times
 *     out; only the target host and port cross to the connector (never the
 *     proxy credentials); every socket is tracked and closed when its relay ends.
 *
 * Pure JVM — the connector is an injected lambda returning a connected Socket, so
 * the framing, auth, bind, host guard and lifecycle need no Android.
 */
class PanelBridge(
    private val host: String,
    private val secret: String,
    /** (host, port) -> connected socket to the CONNECT target. */
    private val connector: (String, Int) -> Socket,
) : Closeable {
    /**
     * A backlog of 32 pending connections is allowed. Binding happens here, so a bind failure
     * throws from the constructor.
     */
    private val server: ServerSocket =
        ServerSocket(
            0, // ephemeral port — no off-box reachability
            32,
            // Build the loopback bind address from RAW BYTES — InetAddress.getByAddress does no DNS,
            // so it can never resolve to a non-loopback address.
            InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)),
        )
    /**
     * Daemon threads keep the pool from holding the JVM open. The cached pool grows to the accept
     * loop, plus one thread per connection, plus one more per established tunnel for its second
     * leg.
     */
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "panel-bridge").apply { isDaemon = true } }
    /**
     * close() copies this set inside synchronized(open), because iterating a synchronized set
     * needs the caller to hold its lock.
     */
    private val open = Collections.synchronizedSet(mutableSetOf<Socket>())

    /**
     * This is volatile so the accept loop sees a close() made on another thread. The loop also
     * exits when accept() throws after server.close().
     */
    @Volatile private var closed = false

    val port: Int get() = server.localPort

    /**
     * Returns this for chaining, e.g. PanelBridge(h, s, c).start().port.
     */
    fun start(): PanelBridge {
        pool.execute {
            while (!closed) {
                val conn =
                    try {
                        server.accept()
                    } catch (_: Exception) {
                        return@execute // listener closed
                    }
                pool.execute { serve(conn) }
            }
        }
        return this
    }

    /**
     * Every early return still reaches finally, so the client socket is always closed when this
     * method ends.
     */
    private fun serve(client: Socket) {
        open.add(client)
        var upstream: Socket? = null
        try {
            // The 10 s read timeout bounds readHead. A stalled client raises a timeout that lands
            // in the catch below.
            client.soTimeout = HEAD_TIMEOUT_MS
            val cin = client.getInputStream()
            val cout = client.getOutputStream()

            val head = readHead(cin)

            // 1) AUTH FIRST — before any other parsing or any connector dial.
            if (!PanelRoute.proxyAuthorized(head, secret)) {
                // The headers end in CRLF, and reply() adds the blank line that ends the response
                // head.
                reply(cout, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"conclave-panel\"\r\nContent-Length: 0\r\nConnection: close\r\n")
                return
            }

            // 2) Parse the CONNECT request line "CONNECT host:port HTTP/1.1".
            val requestLine = head.lineSequence().firstOrNull().orEmpty()
            // A null result covers both a non-CONNECT method and an unparsable target, and both
            // get 405.
            val target = PanelRoute.connectTarget(requestLine)
            if (target == null) {
                reply(cout, "405 Method Not Allowed")
                return
            }

            // 3) HOST GUARD — refuse targets the route does not allow for this bridge's host.
            if (!PanelRoute.bridgeAllows(target, host)) {
                reply(cout, "403 Forbidden")
                return
            }

            // 4) Reach the target and report success, then pump both legs.
            val dialed =
                try {
                    // Any connector exception becomes a 502, and upstream stays null, so finally
                    // closes only the client.
                    connector(target.first, target.second)
                } catch (_: Exception) {
                    reply(cout, "502 Bad Gateway")
                    return
                }
            upstream = dialed
            // The upstream socket is tracked before the 200 is sent, so close() can reach it for
            // the whole relay.
            open.add(dialed)
            reply(cout, "200 Connection Established")

            client.soTimeout = 0 // long-lived tunnel: no read timeout after the handshake
            // The client-to-upstream leg runs on another pool thread. When it ends it closes both
            // sockets, which ends the read in the other leg.
            pool.execute { copy(client.getInputStream(), dialed.getOutputStream()); close(dialed); close(client) }
            // The upstream-to-client leg runs on this thread. When it returns, finally closes both
            // sockets again; close() removes each one from `open` first and ignores close errors.
            copy(dialed.getInputStream(), cout)
        } catch (_: Exception) {
            // handshake or relay failed — the sockets are closed below
        } finally {
            upstream?.let { close(it) }
            close(client)
        }
    }

    /** Read the request head up to the blank line, byte-wise and bounded (cap + timeout). */
    private fun readHead(input: InputStream): String {
        val sb = StringBuilder()
        // Each byte becomes one char, so the cap is 8192 bytes. On hitting the cap or EOF,
        // whatever was read is returned, possibly without the blank line.
        while (sb.length < MAX_HEAD) {
            val c = input.read()
            if (c < 0) break
            sb.append(c.toChar())
            if (sb.endsWith("\r\n\r\n")) break
        }
        return sb.toString()
    }

    private fun reply(out: OutputStream, status: String, headers: String = "") {
        // For example, reply(out, "403 Forbidden") writes "HTTP/1.1 403 Forbidden\r\n\r\n".
        out.write("HTTP/1.1 $status\r\n$headers\r\n".toByteArray(Charsets.US_ASCII))
        out.flush()
    }

    private fun copy(from: InputStream, to: OutputStream) {
        // A 16 KiB buffer is used, and flushing after every chunk keeps interactive traffic from
        // waiting in the stream.
        val buf = ByteArray(16 * 1024)
        try {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
            }
        } catch (_: Exception) {
            // one leg closed/failed — fall through so the pump ends and sockets close
        }
    }

    private fun close(s: Socket) {
        open.remove(s)
        runCatching { s.close() }
    }

    override fun close() {
        closed = true
        runCatching { server.close() } // stop accepting
        // Closing the sockets makes blocked reads in copy() throw, so the relay threads finish.
        synchronized(open) { open.toList() }.forEach { runCatching { it.close() } } // unblocks pumps
        open.clear()
        // shutdownNow interrupts the workers, and the caller then blocks for at most about one
        // second.
        pool.shutdownNow()
        pool.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS)
    }

    companion object {
        private const val MAX_HEAD = 8 * 1024
        private const val HEAD_TIMEOUT_MS = 10_000
    }
}
