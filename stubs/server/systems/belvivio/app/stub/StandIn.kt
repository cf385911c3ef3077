/*
 * Test and start helper for the Conclave stand-in (ConclaveServer): starts it and links the app
 * to it the way a user links a phone by hand — a space address and its device token in
 * AppSettings — with the address typed on this phone (KnownAddresses, manual) pointing the space's
 * name at this machine (and the NetBird stand-in's tunnel DNS likewise), so no fixed host is dialled. Staged with AppSettings until it compiles.
 */
package systems.belvivio.app.stub

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import systems.belvivio.app.AppSettings
import systems.belvivio.app.netbird.tunnel.NetBird
import systems.belvivio.app.tunnel.KnownAddresses

object StandIn {
    /** The space name the app is linked to; stubs/server/hosts points it at this machine. */
    const val HOST = "standin.clients.vendor.example"

    fun link(context: Context, server: ConclaveServer = ConclaveServer().start()): ConclaveServer {
        KeystoreStandIn.install()
        val device = server.issueToken()
        AppSettings(context).restore("http://$HOST:${server.port}", HOST, device.token, device.id, device.name, device.scopes)
        KnownAddresses.Store.init(context, HOST)
        KnownAddresses.Store.update(HOST) { it.withManual("127.0.0.1") }
        NetBird.DNS[HOST] = "127.0.0.1"
        return server
    }

    /** Robolectric's network is not validated, so the app reads the phone as offline: this makes it online. */
    fun online(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }
}
