/*
 * Builds a text snapshot of the device's network interfaces. list() walks NetworkInterface and
 * builds one Iface per interface, falling back to a default when reading a single flag fails. It
 * turns each address into CIDR text through address(), then passes the list to format(), which
 * alone fixes the output layout. Because format() takes plain Iface values, it can be driven
 * without real interfaces.
 */
package systems.belvivio.app.tunnel

import java.net.NetworkInterface

/**
 * Reads the device's network interfaces and their addresses through
 * `NetworkInterface` and serializes them into a line-based text form.
 */
object DeviceInterfaces {
    /**
     * Plain value holder filled by list() and read only by format(). The field order here matches
     * the order of the fields on each output line.
     */
    data class Iface(
        val name: String,
        val index: Int,
        val mtu: Int,
        val up: Boolean,
        val broadcast: Boolean,
        val loopback: Boolean,
        val pointToPoint: Boolean,
        val multicast: Boolean,
        /** CIDR addresses (`host/prefix`); addresses carrying a zone are left out. */
        val addresses: List<String>,
    )

    /**
     * Best-effort snapshot of every address-bearing interface. Never throws:
     * a failed enumeration returns an empty string.
     */
    fun list(): String =
        runCatching {
            // Any failure during enumeration is caught by runCatching and
            // degrades to "".
            val ifaces =
                NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().map { iface ->
                    Iface(
                        name = iface.name,
                        index = iface.index,
                        mtu = runCatching { iface.mtu }.getOrDefault(1500),
                        up = runCatching { iface.isUp }.getOrDefault(false),
                        broadcast = iface.interfaceAddresses.any { it.broadcast != null },
                        loopback = runCatching { iface.isLoopback }.getOrDefault(false),
                        pointToPoint = runCatching { iface.isPointToPoint }.getOrDefault(false),
                        multicast = runCatching { iface.supportsMulticast() }.getOrDefault(false),
                        addresses = iface.interfaceAddresses.mapNotNull {
                            // An InterfaceAddress whose address is null is dropped here, before
                            // address() sees it.
                            val h = it.address?.hostAddress ?: return@mapNotNull null
                            address(h, it.networkPrefixLength.toInt())
                        },
                    )
                }
            /**
             * An interface left with no addresses after filtering produces no line at all.
             */
            format(ifaces)
        }.getOrDefault("")

    /**
     * A scoped host such as "fe80::1%wlan0" returns null, which makes mapNotNull drop it.
     */
    internal fun address(host: String, prefix: Int): String? =
        // Addresses with a %zone suffix are skipped.
        if ('%' in host) null else "$host/$prefix"

    /**
     * Serialization (pure/testable): one line per interface,
     * `name index mtu up broadcast loopback ptp multicast|addr addr...`.
     * Interfaces without addresses are dropped.
     */
    fun format(ifaces: List<Iface>): String =
        ifaces
            .filter { it.addresses.isNotEmpty() }
            .joinToString("\n") { f ->
                "${f.name} ${f.index} ${f.mtu} ${f.up} ${f.broadcast} ${f.loopback} ${f.pointToPoint} ${f.multicast}|${f.addresses.joinToString(" ")}"
            }
}
