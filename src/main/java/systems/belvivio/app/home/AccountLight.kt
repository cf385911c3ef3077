package systems.belvivio.app.home

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import systems.belvivio.app.ConclaveMaintenance
import systems.belvivio.app.DirectMode
import systems.belvivio.app.MainActivity
import systems.belvivio.app.NetworkWatch
import systems.belvivio.app.Reach
import systems.belvivio.app.ReachBanner
import systems.belvivio.app.recorder.RecorderPuller
import systems.belvivio.app.tunnel.ConnectionStatus
import systems.belvivio.app.tunnel.TunnelRoute
import systems.belvivio.app.ui.SealMotion

/**
 * The account page's address with the connection's padlock before it: live once the last call reached this
 * Conclave, connecting while one is tried, unreachable once it failed, offline without a network (read as the
 * connection's details read it).
 */
internal fun MainActivity.withPadlock(address: View): View = LinearLayout(this).apply {
    gravity = Gravity.CENTER_VERTICAL
    val light = connectionLight()
    addView(PadlockLight(context, light).apply { contentDescription = light.spoken },
        LinearLayout.LayoutParams(ui.dp(16), ui.dp(16)).apply { marginEnd = ui.dp(6) })
    addView(address)
}

/** The connection's light, as the padlock and the home's seal read it. */
internal fun MainActivity.connectionLight(): ConnectionStatus.Light {
    val cause = ReachBanner.cause(this)
    val live = cause == null && TunnelRoute.lastTrace?.host.equals(DirectMode.hostOf(settings.baseUrl), true)
    return ConnectionStatus.light(live, NetworkWatch.isOnline(this), Reach.connecting(), cause != null, ConclaveMaintenance.active())
}

/** The home's seal turns while the Conclave is being reached or the card is read ([HeaderSeal]), and rests otherwise. */
fun MainActivity.paintSeal(seal: SealMotion) {
    if (!HeaderSeal.connecting(connectionLight(), RecorderPuller.current() != null)) seal.lock()
    else if (seal.mode != SealMotion.Mode.LOADING) seal.load()
}
