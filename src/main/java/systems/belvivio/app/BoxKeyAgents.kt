/*
 * Loads served agents and refreshes the vault's box key. As side results it fills asking and
 * unlocking with the next request and unlock to show, each paired with the member. The refs carry
 * these because the return value holds only the agents, and any throw yields an empty list.
 */
package systems.belvivio.app

import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.DeviceApprovals
import systems.belvivio.app.audio.ServedAgent
import systems.belvivio.app.audio.UnlockApproval
import systems.belvivio.app.audio.DeviceApprovals.CATCH_UP_EVERY_MS
import systems.belvivio.app.recorder.IntranetUploader

/**
 * Charge les clés servies et les agents ; au passage, relève la prochaine
 * demande d'approbation et le prochain déverrouillage à montrer.
 */
private fun MainActivity.loadBoxKeyAgents(
    vault: AudioKeyVault,
    asking: Ref.ObjectRef<Pair<String, DeviceApprovals.Request>?>,
    unlocking: Ref.ObjectRef<Pair<String, DeviceApprovals.Unlock>?>
): List<ServedAgent> = try {
    val uploader = IntranetUploader(
        settings.baseUrl, settings.deviceToken, "0.1.480"
    )
    // The box key is built from the served keys and recorded under "rivoli" before agentKeys is
    // given the same vault.
    vault.observe(
        "rivoli", AudioKeyVault.boxKey(uploader.servedKeys())
    )
    val (servedAgents, me) = agentKeys(uploader, vault)
    lastCatchUp = System.currentTimeMillis()
    // Approvals are fetched only with a known member and a key in the vault. Otherwise both refs
    // keep their incoming values. A failed fetch only nulls both refs and still returns the
    // agents.
    if (me != null && vault.hasKey) {
        val body = runCatching { uploader.approvals() }
            .getOrNull()
        asking.element = body
            ?.let {
                DeviceApprovals.nextToShow(
                    DeviceApprovals.requestsOf(it, me),
                    approvalsShown, false
                )
            }
            ?.let { me to it }
        unlocking.element = body
            ?.let { UnlockApproval.next(it, false) }
            ?.let { me to it }
    }
    servedAgents
} catch (e: Throwable) {
    // En cas d'échec : liste vide, sans message.
    emptyList()
}

/** The served keys' catch-up, once [CATCH_UP_EVERY_MS] has passed since the last: the box key and the agents' keys
 *  are read again, and the next unlock asked of this device is shown. */
suspend fun MainActivity.catchUpKeys() {
    if (!DeviceApprovals.catchUpDue(lastCatchUp, System.currentTimeMillis(), CATCH_UP_EVERY_MS)) return
    val asking = Ref.ObjectRef<Pair<String, DeviceApprovals.Request>?>()
    val unlocking = Ref.ObjectRef<Pair<String, DeviceApprovals.Unlock>?>()
    withContext(Dispatchers.IO) { loadBoxKeyAgents(AudioKeyVault(applicationContext), asking, unlocking) }
    unlocking.element?.takeIf { !isFinishing }?.let { (me, unlock) -> UnlockApproval.show(this, me, unlock) {} }
}
