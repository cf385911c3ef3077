package systems.belvivio.app.tunnel

import okhttp3.OkHttpClient
import systems.belvivio.app.ClientVersion
import systems.belvivio.app.DemoData

/**
 * Makes a client speak to the Conclave the way the app does: while a demo runs, [DemoData]
 * answers without the network; [ClientVersion] stamps its header and watches every reply;
 * [TunnelRoute] picks the path (NetBird tunnel, direct, learned addresses) and runs the call;
 * [ConclavePins] checks the server's key on each connection.
 */
fun OkHttpClient.Builder.withTunnel(): OkHttpClient.Builder = withTunnel(this)

@JvmName("withTunnelOf")
fun withTunnel(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder
    .addInterceptor(DemoData.interceptor)
    .addInterceptor(ClientVersion.interceptor)
    .addInterceptor(TunnelRoute.interceptor)
    .addNetworkInterceptor(ConclavePins.interceptor)
