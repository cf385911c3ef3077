package systems.belvivio.app.home

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.MainActivity
import systems.belvivio.app.catchUpKeys
import systems.belvivio.app.maintenance.LinkMaintenance
import systems.belvivio.app.settings.RecoveryKitStore

/**
 * The background duties of the home's opening: the links' sweep when one is due, the count of devices that the
 * second-device nudge reads (at most every 10 minutes), and the served keys' catch-up once its interval has passed.
 */
fun MainActivity.openingDuties() {
    LinkMaintenance.runIfDue(this)
    if (!settings.isConfigured) return
    val app = applicationContext
    lifecycleScope.launch {
        withContext(Dispatchers.IO) { runCatching { RecoveryKitStore.refreshDevices(app) } }
        catchUpKeys()
    }
}
