package systems.belvivio.app.tunnel

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Resolves one hostname to one fixed IPv4 address. Every other hostname goes to
 * the system resolver.
 */
data class PinnedDns(private val name: String, private val ip: String) : Dns {

    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        if (!hostname.equals(name, ignoreCase = true)) return Dns.SYSTEM.lookup(hostname)

        // Pinned: the address is built from the IP, no resolution.
        return listOf(target(name, ip))
    }

    companion object {
        /**
         * The address to dial for [ip], carrying [name] as its host name.
         *
         * @throws IllegalArgumentException if [ip] does not have four numeric parts.
         */

        @Throws(UnknownHostException::class)
        fun target(name: String, ip: String): InetAddress {
            val quad = ip.trim().split('.').map { it.toInt().toByte() }.toByteArray()
            if (quad.size != 4) throw IllegalArgumentException(
                L.t(R.string.tunnel_route_adresse_ipv4_attendue),
            )
            return InetAddress.getByAddress(name, quad)
        }
    }
}
