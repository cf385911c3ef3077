/*
 * Adapts the NetBird library to TunnelController.Engine. It supplies the device interface list
 * once at construction and a system-resolver lookup at each start, then reads back the local port
 * and credentials the library exposes. Running state comes from a nonzero port, and connection
 * state comes from the status JSON.
 */
package systems.belvivio.app.tunnel

import com.google.gson.JsonParser
import java.net.InetAddress
import systems.belvivio.app.netbird.tunnel.Interfaces
import systems.belvivio.app.netbird.tunnel.NetBird
import systems.belvivio.app.netbird.tunnel.Resolver

/**
 * The [TunnelController.Engine] backed by the [NetBird] library: it hands the library the
 * device's network interfaces ([DeviceInterfaces]) and a [Resolver] using the system resolver.
 *
 * Errors thrown by the library during `start` become a [Result] failure; the `connected` bit is
 * parsed from the JSON [status] string.
 */
internal class NetBirdEngine : TunnelController.Engine {
    private val tunnel = NetBird()
    /**
     * A failed lookup throws from getByName; the empty string is returned only when hostAddress is
     * null.
     */
    private val resolver = Resolver { host -> InetAddress.getByName(host).hostAddress ?: "" }

    init {
        // The interface provider is set once, before any start, and DeviceInterfaces.list() is
        // called whenever the library asks.
        tunnel.setInterfaces(object : Interfaces {
            override fun iFaces(): String = DeviceInterfaces.list()
        })
    }

    override fun start(managementUrl: String, setupKey: String, configDir: String, deviceName: String): Result<TunnelController.Creds> =
        runCatching {
            tunnel.start(managementUrl, setupKey, configDir, deviceName, resolver)
            // The port is read only after start returns and is narrowed from Long to Int.
            TunnelController.Creds(tunnel.port().toInt(), tunnel.username(), tunnel.password())
        }

    override fun stop() = tunnel.stop()

    /**
     * A port of zero is treated as not running.
     */
    override fun running(): Boolean = tunnel.port() != 0L

    override fun status(): String = tunnel.status()

    override fun connected(): Boolean =
        // Parse the library's JSON status for the connected bit; a malformed or absent snapshot
        // reads as "not yet connected", never a throw.
        runCatching { JsonParser.parseString(tunnel.status()).asJsonObject.get("connected")?.asBoolean == true }.getOrDefault(false)
}
