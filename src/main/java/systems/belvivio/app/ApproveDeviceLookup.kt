/*
 * Looks up the pending unlock and approval request for the member this device belongs to, either
 * by a chosen id or as the next ones to show. It builds an uploader from settings, reads the
 * member from the keys body, fetches approvals once and feeds that one body to both pickers. An
 * unknown member yields null, and so does any throw, after it is logged.
 */
package systems.belvivio.app

import systems.belvivio.app.audio.DeviceApprovals
import systems.belvivio.app.audio.UnlockApproval
import systems.belvivio.app.recorder.IntranetUploader

/**
 * Lit les approbations en attente sur l'intranet pour le membre de cet
 * appareil. Avec [wanted], cherche ce déverrouillage et cette demande
 * précis ; sinon, prend les prochains à montrer. Renvoie null si le membre
 * est inconnu ou en cas d'erreur (journalisée).
 */
internal fun MainActivity.approveDeviceLookup(
    wanted: String?,
    manual: Boolean
): Triple<String, DeviceApprovals.Unlock?, DeviceApprovals.Request?>? = try {
    val uploader = IntranetUploader(
        settings.baseUrl, settings.deviceToken, "0.1.480"
    )
    // The member counts only when "member" is a JSON primitive; an object, array, JSON null or
    // absent key gives null.
    val me = uploader.keysBody().get("member")?.let { el ->
        if (el.isJsonPrimitive) el.asString else null
    }
    if (me == null) null else {
        val approvals = uploader.approvals()
        // Both pickers get the same id, so either side of the triple may be null when the id
        // matches only one kind; the unlock lookup also receives the current time.
        if (wanted != null) {
            // Recherche par identifiant : ce que l'utilisateur a désigné.
            Triple(
                me,
                DeviceApprovals.unlockById(
                    DeviceApprovals.unlocksOf(approvals), wanted,
                    System.currentTimeMillis()
                ),
                DeviceApprovals.requestById(
                    DeviceApprovals.requestsOf(approvals, me), wanted
                )
            )
        } else {
            // The request picker also reads approvalsShown, the activity state that
            // loadBoxKeyAgents passes to it as well.
            Triple(
                me,
                UnlockApproval.next(approvals, manual),
                DeviceApprovals.nextToShow(
                    DeviceApprovals.requestsOf(approvals, me),
                    approvalsShown, manual
                )
            )
        }
    }
} catch (e: Throwable) {
    AppLog.append("Approbations : lecture des demandes : ${e.message}")
    null
}
