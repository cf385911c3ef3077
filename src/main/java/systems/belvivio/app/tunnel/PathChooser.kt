package systems.belvivio.app.tunnel

/**
 * Which path a dial tries first, and which to fall back to.
 * Three ways in: the tunnel (only when configured), every resolved address, and
 * going direct. Direct leads, unless it is unreachable while a tunnel is configured;
 * then it goes last. The path that last answered is tried first while it is still on offer.
 */
class PathChooser {

    sealed class Path {
        /** One of the server's resolved addresses. */
        data class Address(val ip: String) : Path()

        /** Through the tunnel. */
        object Tunnel : Path() {
            override fun toString() = "Tunnel"
        }

        /** Going direct. */
        object Direct : Path() {
            override fun toString() = "Direct"
        }
    }

    // The path to try first: the last one that answered, else the head of the default order.
    @Volatile private var preferred: Path = Path.Direct

    // The most recent default order, walked by failed().
    @Volatile private var lastDefault: List<Path> = listOf(Path.Direct)

    /**
     * The order to try, best first: the preferred path, then the rest of the default order.
     */
    fun order(tunnelConfigured: Boolean, addresses: List<String> = emptyList(), directUnreachable: Boolean = false): List<Path> {
        val seed = defaultOrder(tunnelConfigured, addresses, directUnreachable)
        lastDefault = seed

        // The preference is dropped when it is no longer on offer, or when it is Direct while
        // Direct is unreachable and something else can be tried; the head of the order takes its place.
        val keep = preferred.takeIf { it in seed && !(directUnreachable && it == Path.Direct && seed.size > 1) }
        val first = keep ?: seed.first().also { preferred = it }

        return listOf(first) + seed.filter { it != first }
    }

    /** Remember a win. */
    fun answered(path: Path) {
        preferred = path
    }

    /**
     * Move the preference on from a path that refused us.
     */
    fun failed(path: Path) {
        if (preferred != path) return
        // The next path of the last default order, wrapping around; Direct if the path is not in it.
        val order = lastDefault
        val index = order.indexOf(path)
        preferred = if (index >= 0 && order.size >= 2) order[(index + 1) % order.size] else Path.Direct
    }

    /** The current preference. */
    val current: Path get() = preferred

    companion object {
        /**
         * @param tunnelConfigured Whether a tunnel is available to try.
         * @param addresses        The server's resolved addresses; duplicates are dropped.
         * @param directUnreachable Whether going direct is known not to reach the server.
         */
        fun defaultOrder(tunnelConfigured: Boolean, addresses: List<String>, directUnreachable: Boolean = false): List<Path> {
            // A tunnel is only worth trying if we have one to offer.
            val tunnel = if (tunnelConfigured) listOf(Path.Tunnel) else emptyList()
            // Each distinct address is a path of its own.
            val addrs = addresses.distinct().map { Path.Address(it) }
            val tried = tunnel + addrs
            return if (directUnreachable && tunnelConfigured) {
                // Direct cannot reach the server: try it last.
                 tried + Path.Direct
            } else {
                // Direct first, then the rest.
                listOf(Path.Direct) + tried
            }
        }

        /**
         * Whether every resolved address lies in a Netbird range, with no VPN up on this device.
         *
         * @param vpnActive Whether this device has a VPN up.
         */
        fun netbirdOnly(resolved: List<String>, vpnActive: Boolean): Boolean =
            !vpnActive && resolved.isNotEmpty() && resolved.all(::inNetbirdRange)

        /**
         * Whether [ip] is a dotted-quad IPv4 address in 100.64.0.0/10 or 198.18.0.0/15.
         */
        internal fun inNetbirdRange(ip: String): Boolean {
            val o = ip.trim().split('.').mapNotNull(String::toIntOrNull)
            if (o.size != 4 || o.any { it !in 0..255 }) return false
            return (o[0] == 198 && (o[1] == 18 || o[1] == 19)) // 198.18.0.0/15
                || (o[0] == 100 && o[1] in 64..127) // 100.64.0.0/10
        }
    }
}
