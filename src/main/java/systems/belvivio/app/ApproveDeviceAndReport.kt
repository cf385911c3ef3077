/*
 * Signs an approval for a device or member request with the vault's signing seed, sends it through
 * IntranetUploader, then clears the request's notices and reports on the approval page. All key
 * and network work runs in one Dispatchers.IO block that yields the upload's response code, or -1
 * for any throw, and the reporting runs after it on the caller's context. Notices.settled decides
 * whether a non-2xx code still means the request is spent.
 */
package systems.belvivio.app

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.ConclaveKeySync
import systems.belvivio.app.audio.DeviceApprovalNotices
import systems.belvivio.app.audio.DeviceApprovalPage
import systems.belvivio.app.audio.DeviceApprovals
import systems.belvivio.app.notices.NoticeTarget
import systems.belvivio.app.notices.Notices
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.app.recorder.RecorderStore

/**
 * Approves the device or member and reports the result on the approval page.
 *
 * Network and key work is done on I/O; the returned status (-1 on failure) is then used only to tell
 * the user what happened.
 */
internal suspend fun approveDeviceAndReport(
    activity: MainActivity,
    request: DeviceApprovals.Request,
    progress: DeviceApprovalPage.Progress,
    vault: AudioKeyVault,
    member: String,
) {
    val status = withContext(Dispatchers.IO) {
        try {
            val seed = vault.signingSeed()
                ?: throw IllegalStateException("clé du membre absente")
            val decision = try {
                DeviceApprovals.approval(seed, member, request, RecorderStore.utcNow())
            } finally {
                // Zeroing in finally wipes the seed even when approval throws, and before any
                // network call.
                seed.fill(0)
            }
            // Only device requests get the wrapped key; a failed wrap becomes null and the
            // decision is sent without conclave_key_wrap.
            if (request.role == "device") {
                runCatching {
                    ConclaveKeySync(activity.applicationContext).wrapForDevice(request.`public`, request.name)
                }.getOrNull()?.let { wrapped -> decision.add("conclave_key_wrap", wrapped) }
            }
            val uploader = IntranetUploader(activity.settings.baseUrl, activity.settings.deviceToken, "0.1.480")
            val (code, body) = uploader.decideApprovalAnswer(request.id, decision)
            // Agent-key failures are only logged, so they cannot turn a successful approval into
            // -1.
            if (code in 200..299) {
                runCatching { activity.agentKeys(uploader, vault) }
                    .onFailure { AppLog.append("Clés des agents après ${request.name} : ${it.message}") }
                activity.lastCatchUp = System.currentTimeMillis()
            } else {
                // Only the first 200 characters of the response body are logged.
                AppLog.append("Approbation de ${request.name} : $code ${body.take(200)}")
            }
            code
        } catch (e: Throwable) {
            AppLog.append("Approbation de ${request.name} : ${e.message}")
            -1
        }
    }
    // The approval notice is closed whatever the status.
    DeviceApprovalNotices.done(activity, request.id)
    // Approved now or already settled: the request is spent, so its notice goes.
    val settled = Notices.settled(status)
    if (status in 200..299 || settled) {
        val appContext = activity.applicationContext
        // The drop runs on the activity's lifecycleScope with only the application context
        // captured, and runCatching swallows its failure.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            runCatching { Notices.drop(appContext!!, request.id) }
        }
    }
    when {
        // For example 204 shows the verified text, a code that Notices.settled accepts shows
        // REQUEST_GONE, and anything else, such as -1, shows FAILED.
        status in 200..299 -> progress.done(DeviceApprovalPage.Texts.verified(request.name))
        // The request no longer exists for the server: say so instead of the generic failure.
        settled -> progress.failed(NoticeTarget.Texts.REQUEST_GONE)
        else -> progress.failed(DeviceApprovalPage.Texts.FAILED)
    }
}
