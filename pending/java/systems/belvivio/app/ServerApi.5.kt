/*
 * Holds the data shapes the server returns: the signed-in account, result wrappers that carry a
 * payload, an error message or a missing flag, and the admin summary.
 */
package systems.belvivio.app

import systems.belvivio.app.home.AdminOnly
import systems.belvivio.app.recordings.AccessEvents

class ServerApi {

    data class Account(
        val source: String?,
        val user: User?,
        val conclaves: List<Conclave>,
        val recorders: List<Recorder>,
        val alerts: List<Alert> = emptyList(),
        val panelUrl: String? = null,
        val conclaveAdmin: Boolean? = null,
        val instantNotifications: Boolean = true,
        val devices: List<LinkedDevice> = emptyList(),
        val power: Power? = null
    ) {
        // The conclave marked active, or the first one when none is.
        val active: Conclave? get() = conclaves.firstOrNull { it.active } ?: conclaves.firstOrNull()
        /**
         * Computed on every read from the active conclave's role and the account-wide
         * conclaveAdmin flag; with no conclaves, a null role is passed.
         */
        val admin: Boolean get() = AdminOnly.admin(active?.role, conclaveAdmin)
    }

    /**
     * Every field has a default, so a result can carry only an error, only the missing flag, or an
     * account with its raw text.
     */
    data class AccountResult(
        val account: Account? = null,
        val error: String? = null,
        val missing: Boolean = false,
        val raw: String? = null
    )

    data class AccessLogResult(
        val log: AccessEvents.Log? = null,
        val error: String? = null,
        val missing: Boolean = false
    )

    data class AccessResult(
        val access: List<Access> = emptyList(),
        val error: String? = null,
        val missing: Boolean = false
    )

    /**
     * The nodes, waitingJobs and alerts fields have defaults, so only the first seven fields must
     * be supplied.
     */
    data class Admin(
        val days: Int,
        val seatsUsed: Int?,
        val seatsTotal: Int?,
        val members: List<Member>,
        val devices: List<FleetDevice>,
        val calls: List<Caller>,
        val recorders: List<Recorder>,
        val nodes: List<Node> = emptyList(),
        val waitingJobs: Int? = null,
        val alerts: List<Alert> = emptyList()
    )

}
