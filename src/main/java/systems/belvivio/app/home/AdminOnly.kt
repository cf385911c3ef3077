/*
 * Decides, from a role string and an optional conclave admin flag, whether admin-only features and
 * notifications apply.
 */
package systems.belvivio.app.home

/**
 * Garde de rôle pour les fonctions réservées aux admins.
 */
object AdminOnly {

    /** `conclaveAdmin`, quand il est connu, prime sur le rôle. */
    fun admin(role: String?, conclaveAdmin: Boolean?): Boolean = when {
        // For example, role "admin" with conclaveAdmin false gives false.
        conclaveAdmin != null -> conclaveAdmin
        else -> role == "admin"
    }

    /**
     * Filtre les notifications d'administration : admin, ou ni rôle ni statut de conclave connus.
     */
    fun adminNotifications(role: String?, conclaveAdmin: Boolean?): Boolean =
        role == null && conclaveAdmin == null || admin(role, conclaveAdmin)
}
