/*
 * Posts one notification per invitation event to the admin of the active space, reading events
 * from the members API after a per-space mark kept in private preferences. run checks settings,
 * account, admin rights and configuration, then fetches and saves the new mark. On the first pass,
 * with no mark yet, it only stores the mark, so older events are never notified. text turns each
 * notified kind into a title and body, and spaceRef names the space inside them.
 */
package systems.belvivio.app.membres

import android.content.Context
import android.content.Intent
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.home.ConclaveActivity
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.sync.Notifications

/**
 * Émet les notifications « invitation de l'espace » : envoyée, acceptée,
 * refusée. Une notification par événement, un horodatage vu par espace.
 */
object InvitationNotices {

    private const val STATE = "invitation_notices"
    private const val SINCE = "since" // + "_" + space id
    /**
     * ID_BASE plus the low 12 bits of the event id's hash gives ids 0x1A000 to 0x1AFFF. The same
     * event always gets the same id, so posting it again replaces it, but two different events can
     * share an id.
     */
    private const val ID_BASE = 0x1A000 // plage dédiée aux invitations

    /** Les événements remontés à la notification. */
    val NOTIFIED = setOf("envoyee", "acceptee", "refusee")

    fun run(context: Context) {
        val app = context.applicationContext
        if (!SyncSettings.notifyEnabled(app, "notify_invitations")) return
        val me = AccountStore.cached(app).account ?: return
        val active = me.active ?: return
        if (!me.admin) return // les invitations ne concernent que l'admin
        val settings = AppSettings(app)
        if (!settings.isConfigured) return
        val prefs = app.getSharedPreferences(STATE, Context.MODE_PRIVATE)
        // One mark per space, e.g. "since_42" for space id 42, so switching spaces does not reuse
        // another space's position.
        val key = "$SINCE${'_'}${active.id}"
        val since = prefs.getString(key, null)
        // À la première passe on récupère juste le repère : rien d'antérieur.
        val feed = MembresApi(settings).events(since ?: "").value ?: return
        if (since != null) {
            feed.events.forEach { event ->
                val (title, body) = text(event, active.name) ?: return@forEach
                val id = ID_BASE + (event.id.hashCode() and 0xFFF)
                val open = Intent(app, ConclaveActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                Notifications.post(
                    app, "notify_invitations", "invitation_answers",
                    id, title, body, open,
                )
            }
        }
        // The server's now is preferred as the next mark, then the time of the last event. If
        // neither is present, the mark stays as it was and the next run asks for the same range
        // again.
        feed.now?.let { prefs.edit().putString(key, it).apply() }
            ?: feed.events.lastOrNull()?.at?.let {
                prefs.edit().putString(key, it).apply()
            }
    }

    /** Titre et corps selon le type ; null pour les autres types. */
    fun text(
        e: MembresApi.InvitationEvent, space: String,
    ): Pair<String, String>? {
        val spaceRef = spaceRef(space)
        // The name wins, then the email, then a generic "someone" string, so the title never has a
        // blank subject.
        val who = e.name.ifBlank {
            e.email?.takeIf { it.isNotBlank() } ?: L.t(R.string.invitation_notices_quelqu)
        }
        return when (e.kind) {
            "envoyee" -> {
                // again chooses the "resent" title over the "sent" one.
                val title = (if (e.again) L.t(R.string.invitation_notices_invitation_renvoyee)
                else L.t(R.string.invitation_notices_invitation_envoyee)) + " à " + who
                // The " · email" suffix is added only when the name is also set, because without a
                // name the email is already the subject in the title.
                title to L.t(
                    R.string.invitation_notices_pour,
                    spaceRef,
                    e.byName?.takeIf { it.isNotBlank() }?.let { L.t(R.string.invitation_notices_par, it) } ?: "",
                    e.email?.takeIf { it.isNotBlank() && e.name.isNotBlank() }
                        ?.let { " · $it" } ?: "",
                )
            }
            "acceptee" -> L.t(R.string.invitation_notices_rejoint, who, spaceRef) to
                L.t(R.string.invitation_notices_invitation_acceptee_retrouver_dans_membr)
            "refusee" -> L.t(R.string.invitation_notices_decline_invitation, who) to
                L.t(R.string.invitation_notices_son_lien_ne_marche_plus)
            else -> null
        }
    }

    fun spaceRef(name: String): String =
        if (name.isBlank() || name.contains("conclave", ignoreCase = true))
            L.t(R.string.invitation_notices_espace)
        else L.t(R.string.invitation_notices_espace_2, name.trim())
}
