/*
 * Test and start helper for the Conclave stand-in (ConclaveServer): starts it and links the app
 * to it the way a user links a phone by hand — a space address and its device token in
 * AppSettings — with the space's name pointed at this machine by stubs/server/hosts (the app keeps
 * no loopback address among its known ones) and by the NetBird stand-in's tunnel DNS, so no fixed
 * host is dialled.
 * It also marks the phone's network up (Robolectric's default network is not validated).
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
        online(context)
        val device = server.issueToken()
        AppSettings(context).restore("http://$HOST:${server.port}", HOST, device.token, device.id, device.name, device.scopes)
        KnownAddresses.Store.init(context, HOST)
        NetBird.DNS[HOST] = "127.0.0.1"
        return server
    }

    /** Robolectric's network is not validated, so the app reads the phone as offline: this makes it online, over a
     *  VPN (the private network) when [vpn]. */
    fun online(context: Context, vpn: Boolean = false) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            if (vpn) shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
    }
}
