/*
 * Member-side models for invitations, access grants, groups and invitation events, with helpers
 * that turn raw server values into display text. Invitation chooses what to scan or share by
 * falling back through its optional fields, and the companion maps version ids, codes and reasons
 * to labels through L.t.
 */
package systems.belvivio.app.membres

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

class MembresApi {

    data class Invitation(
        val code: String?, val qr: String, val expiresAt: String?,
        val link: String? = null,
        val appLink: String? = null,
        val scan: String? = null,
        val text: String? = null,
        val mail: Mail? = null,
    ) {
        /**
         * Falls back in order: non-blank scan, appLink, non-blank qr, link, then code or an empty
         * string; appLink and link are used even when blank.
         */
        val scanTarget: String get() = scan?.takeIf { it.isNotBlank() } ?: appLink ?: qr.takeIf { it.isNotBlank() } ?: link ?: code.orEmpty()
        /**
         * Non-blank text wins; otherwise a localized message is built from name and scanTarget.
         */
        fun shareText(name: String): String = text?.takeIf { it.isNotBlank() }
            ?: L.t(R.string.membres_api_invitation_rejoindre_conclave_reservee_v, name, scanTarget)
    }

    /**
     * Accès d'un membre : version, consigne, contenu, droit d'édition et commentaires.
     */
    data class Grant(
        val version: String = "complete",
        val consigne: String? = null,
        val contenu: Contenu? = null,
        val edit: Boolean = false,
        val comments: Boolean? = null,
    )

    data class Contenu(
        val title: String?,
        val summary: String?,
        val todos: List<ServerApi.Todo>,
        val segments: List<ServerApi.Segment>,
    )

    /** Groupe nommé de membres. */
    data class Group(
        val id: String,
        val name: String,
        val members: List<String>,
        val onRecording: Boolean = false,
    )

    data class Edited(val member: Member?, val message: String?)

    /** Événements d'invitation et instant serveur. */
    data class Events(val events: List<InvitationEvent>, val now: String?)

    companion object {
        /**
         * An id matching no default version is shown as is; only a null version falls back to the
         * complete label.
         */
        fun versionLabel(version: String?): String =
            DEFAULT_VERSIONS.firstOrNull { it.id == version }?.label
                ?: version ?: L.t(R.string.access_keys_complete)

        /** Groupe les codes de 8 caractères en `XXXX XXXX` ; les autres passent tels quels. */
        fun spaced(code: String): String =
            if (code.length == 8) code.substring(0, 4) + " " + code.substring(4) else code

        /**
         * Unmatched reasons yield the literal "membre", not the reason itself.
         */
        fun reasonLabel(reason: String): String = when (reason) {
            "a parlé" -> L.t(R.string.membres_api_parle)
            "récent" -> L.t(R.string.membres_api_recent)
            else -> "membre"
        }
    }
}
