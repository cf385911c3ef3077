/*
 * Keeps each member's pending invitation as JSON in a TokenVault named "invitation:" plus the
 * member id. keep writes only live invitations, shown reads and checks them and clears the vault
 * when they are dead or unreadable, and forget clears it outright. alive and decode hold the
 * shared expiry and decoding rules.
 */
package systems.belvivio.app.membres

import android.content.Context
import com.google.gson.Gson
import systems.belvivio.app.pairing.TokenVault
import systems.belvivio.app.recordings.Recordings

/**
 * Détient L'INVITATION EN COURS, par membre, tant qu'elle n'a pas expiré.
 *
 * Dès qu'elle est EXPIRÉE (ou illisible), elle est retirée : le lien
 * mort ne traîne nulle part, et l'invitation ne se revoit plus depuis ce
 * téléphone.
 */
object InvitationStore {

    private val gson = Gson()

    private fun vault(context: Context, memberId: String) =
        TokenVault(context, "invitation:$memberId")

    /**
     * Garde [invitation] tant qu'elle vit encore. N'écrit rien quand
     * l'invitation est morte ou l'identifiant manquant.
     */
    fun keep(context: Context, memberId: String, invitation: MembresApi.Invitation) {
        if (memberId.isBlank()) return
        // An invitation that has already expired is not written, and any entry already stored is
        // left untouched.
        if (!alive(invitation, System.currentTimeMillis())) return
        vault(context, memberId).write(gson.toJson(invitation))
    }

    /**
     * L'invitation CONSERVÉE si elle vit encore, sinon null — et si elle
     * est morte ou illisible, le coffre s'efface.
     */
    fun shown(context: Context, memberId: String, now: Long = System.currentTimeMillis())
        : MembresApi.Invitation? {
        if (memberId.isBlank()) return null
        val vault = vault(context, memberId)
        // A vault with nothing in it returns null without being cleared.
        val invitation = decode(vault.read() ?: return null)
        if (invitation != null && alive(invitation, now)) return invitation
        // Reached on bad JSON, a blank scanTarget or a past expiry, so the dead entry is removed
        // on first read.
        vault.clear()
        return null
    }

    /** Retire l'invitation conservée du membre. */
    fun forget(context: Context, memberId: String) {
        if (memberId.isNotBlank()) vault(context, memberId).clear()
    }

    /** Encore utilisable à [now] : son expiration est lisible et postérieure. */
    internal fun alive(invitation: MembresApi.Invitation, now: Long): Boolean {
        val expires = Recordings.parseDate(invitation.expiresAt)
        // An expiry that cannot be parsed counts as dead. The comparison is strict, so an expiry
        // equal to now is already dead.
        return expires != null && expires > now
    }

    /** Décode le JSON, ou null quand il est illisible ou sans cible de scan. */
    internal fun decode(raw: String): MembresApi.Invitation? =
        runCatching { gson.fromJson(raw, MembresApi.Invitation::class.java) }
            .getOrNull()?.takeIf { it.scanTarget.isNotBlank() }
}
