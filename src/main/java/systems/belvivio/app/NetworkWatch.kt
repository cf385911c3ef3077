/*
 * Tracks whether the default network reaches the internet and reports changes to a caller on the
 * main thread. Every system callback only posts a recheck. The recheck re-reads the state, updates
 * online and calls onChange only when the value flipped and the watch is still registered.
 * onAvailable also compares the network handle with the last one seen, so onSwitch fires on a real
 * change of default network. Nothing is delivered before start, and stop clears registered first
 * so queued rechecks stop calling onChange.
 */
package systems.belvivio.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Observe la connectivité.
 *
 * [start] écoute, [stop] se désabonne ; une fois arrêté, plus rien n'est livré. L'état est relu au start
 * puis avance par changements notifiés, livrés sur le thread principal.
 */
class NetworkWatch(
    context: Context,
    private val onSwitch: (() -> Unit)? = null,
    private val onChange: (Boolean) -> Unit,
) {
    private val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only after a successful registration. It gates every notification and makes repeated
     * start or stop calls return early.
     */
    private var registered = false

    /** Réseau par défaut observé : pour reconnaître un vrai changement plutôt que sa simple redéclaration. */
    @Volatile
    private var current: Network? = null

    /**
     * Vrai si le réseau par défaut donne accès à internet.
     */
    var online: Boolean = isOnline(manager)
        private set

    private fun recheck() {
        main.post {
            val now = isOnline(manager)
            // Several callbacks for one transition collapse into a single onChange, because only a
            // flip of the stored value gets past this line. online is still updated while the
            // watch is stopped.
            if (now == online) return@post
            online = now
            if (!registered) return@post
            onChange(now)
        }
    }

    private val callback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Une redéclaration du même réseau n'est pas un basculement.
                val switched = current != null && current != network
                // The first report after construction only records the network, since current was
                // null, so it never counts as a switch.
                current = network
                if (switched && registered) onSwitch?.let { main.post(it) }
                recheck()
            }

            override fun onLost(network: Network) {
                recheck()
            }

            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) {
                recheck()
            }
        }

    fun start() {
        if (registered) return
        // Relit l'état courant avant d'écouter : la valeur initiale peut être périmée.
        online = isOnline(manager)
        try {
            // registerDefaultNetworkCallback n'existe qu'à partir de l'API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                manager.registerDefaultNetworkCallback(callback)
            } else {
                // Below API 24 any network with the internet capability triggers callbacks, not
                // just the default one. recheck still reads the active network, so the reported
                // state stays the default network's.
                val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
                manager.registerNetworkCallback(request, callback)
            }
            registered = true
        } catch (_: RuntimeException) {
            // Écoute indisponible : on garde la valeur lue et l'on ne notifie jamais.
        }
    }

    fun stop() {
        if (!registered) return
        // Cleared before unregistering, so rechecks already posted to the main looper no longer
        // invoke onChange. Any failure to unregister is swallowed.
        registered = false
        try {
            manager.unregisterNetworkCallback(callback)
        } catch (_: Throwable) {
        }
    }

    companion object {
        private fun isOnline(manager: ConnectivityManager): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // No active network, or no capabilities for it, reads as offline. From API 23 a
                // network must be both internet-capable and validated to count as online.
                val network = manager.activeNetwork ?: return false
                val caps = manager.getNetworkCapabilities(network) ?: return false
                // VALIDATED : le réseau a effectivement accès à internet.
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } else {
                @Suppress("DEPRECATION")
                manager.activeNetworkInfo?.isConnected == true
            }

        /** Lecture instantanée ; toujours vrai en mode démo. */
        fun isOnline(context: Context): Boolean {
            // Demo mode short-circuits only this static check. A NetworkWatch instance uses the
            // private overload and still reports the real state.
            if (Demo.active) return true
            val manager =
                context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return isOnline(manager)
        }
    }
}
