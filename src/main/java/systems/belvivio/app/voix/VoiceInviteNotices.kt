/*
 * Turns successive lists of voice invitation statuses into user notifications. run fetches the
 * current list, decodes the stored snapshot, passes both to changes, posts one notification per
 * Notice, then overwrites the snapshot with the current list. encode and decode share one
 * "id<TAB>status" line per invite.
 */
package systems.belvivio.app.voix

import android.content.Context
import android.content.Intent
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.sync.Notifications

/**
 * Notifies about voice invitations only when their status leaves a waiting
 * state. The stored snapshot keeps an old answer from being announced on every run.
 */
object VoiceInviteNotices {
    data class Brief(val id: String, val name: String?, val status: String)
    data class Notice(val id: String, val title: String, val text: String)

    private const val ID_BASE = 110_592
    private const val STATE = "voice_invite_notices"
    private const val SEEN = "seen"
    /**
     * Only a move out of one of these statuses counts as an answer.
     */
    private val WAITING = setOf("invite", "a-envoyer")

    fun changes(before: Map<String, String>?, now: List<Brief>): List<Notice> {
        // With no snapshot yet, nothing is announced, and run then stores one for later runs.
        if (before == null) return emptyList()
        return now.mapNotNull { invite ->
            val previous = before[invite.id]
            // Example: a stored "invite" that is now "refuse" yields a notice, while a stored
            // "consenti" that is now "refuse", or an id missing from the snapshot, yields none.
            if (previous == null || previous !in WAITING || invite.status == previous) return@mapNotNull null
            val known = invite.name?.takeUnless(String::isBlank)
                ?: L.t(R.string.voice_invite_notices_personne_invitee)
            // Any other new status, including a move between the two waiting ones, gives no
            // notice.
            when (invite.status) {
                "consenti", "pret" -> Notice(
                    invite.id,
                    L.t(R.string.voice_invite_notices_accepte, known),
                    L.t(
                        R.string.voice_invite_notices_accord_recu_pour_reconnaissance_sa
                    ),
                )
                "refuse" -> Notice(
                    invite.id,
                    L.t(R.string.voice_invite_notices_refuse, known),
                    L.t(R.string.voice_invite_notices_aucun_profil_voix_calcule),
                )
                "expire" -> Notice(
                    invite.id,
                    invite.name?.takeUnless(String::isBlank)?.let {
                        L.t(R.string.voice_invite_notices_invitation_expiree, it)
                    } ?: L.t(
                        R.string.voice_invite_notices_invitation_expiree_2
                    ),
                    L.t(
                        R.string.voice_invite_notices_sans_reponse_rien_n_ete
                    ),
                )
                else -> null
            }
        }
    }

    fun encode(list: List<Brief>): String =
        list.joinToString("\n") { "${it.id}\t${it.status}" }

    /**
     * A line without exactly one tab, or with a blank id, is dropped, and a repeated id keeps its
     * last status; null input stays null, so callers can tell a missing snapshot apart.
     */
    fun decode(raw: String?): Map<String, String>? =
        raw?.lineSequence()
            ?.mapNotNull {
                val parts = it.split('\t')
                if (parts.size == 2 && parts[0].isNotBlank()) parts[0] to parts[1] else null
            }?.toMap()

    fun remember(context: Context, list: List<Brief>) {
        val prefs = context.applicationContext.getSharedPreferences(STATE, Context.MODE_PRIVATE)
        // Without a stored snapshot nothing is written, so remember never creates one.
        val seen = decode(prefs.getString(SEEN, null)) ?: return
        // Ids already stored keep their old status, so a pending change is still announced by the
        // next run.
        val unknown = list.filter { it.id !in seen }.associate { it.id to it.status }
        prefs.edit().putString(SEEN, (seen + unknown).entries.joinToString("\n") { "${it.key}\t${it.value}" }).apply()
    }

    fun run(context: Context) {
        val app = context.applicationContext
        if (!SyncSettings.notifyEnabled(app, "notify_invitations")) return
        val settings = AppSettings(app)
        if (!settings.isConfigured) return
        // A failed fetch returns before the snapshot is touched.
        val now = VoixApi(settings).invitesBrief().value ?: return
        val prefs = app.getSharedPreferences(STATE, Context.MODE_PRIVATE)
        VoiceInviteNotices.changes(VoiceInviteNotices.decode(prefs.getString(SEEN, null)), now).forEach {
            // Notification ids fall in ID_BASE..ID_BASE+4095: low hash bits 0x234 give 110592 +
            // 564 = 111156.
            Notifications.post(
                app, "notify_invitations", "invitation_answers",
                ID_BASE + (it.id.hashCode() and 0xFFF), it.title, it.text,
                Intent(app, InvitesActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // Replacing the whole snapshot after posting means each change is announced once, and ids
        // absent from the current list are forgotten.
        prefs.edit().putString(SEEN, VoiceInviteNotices.encode(now)).apply()
    }
}
