package systems.belvivio.app

import systems.belvivio.app.tunnel.TunnelController

/**
 * Re-evaluates the tunnel, keeping the failure instead of throwing it.
 */
internal fun syncTunnelResult(activity: MainActivity): Result<TunnelController.State> =
    runCatching { TunnelController.sync(activity.applicationContext) }
