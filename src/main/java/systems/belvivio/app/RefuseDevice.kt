/*
 * Sends a refuse decision, a JSON object whose decision property is refuse, for one approval
 * request on the calling thread, logging any failure instead of rethrowing.
 */
package systems.belvivio.app

import com.google.gson.JsonObject
import systems.belvivio.app.audio.DeviceApprovalNotices
import systems.belvivio.app.audio.DeviceApprovals
import systems.belvivio.app.recorder.IntranetUploader

/**
 * Refuses a device approval, logs a failure and removes the request's notice either way.
 */
internal fun refuseDevice(activity: MainActivity, request: DeviceApprovals.Request) {
    runCatching {
        IntranetUploader(activity.settings.baseUrl, activity.settings.deviceToken, "0.1.480")
            .decideApproval(request.id, JsonObject().apply { addProperty("decision", "refuse") })
    }.onFailure { AppLog.append("Refus de ${request.name} : ${it.message}") }
    // Runs even after a failed send, so the notice is closed whether or not the server recorded
    // the refusal.
    DeviceApprovalNotices.done(activity, request.id)
}
