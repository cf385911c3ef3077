/*
 * Polls the server for pending assistant logins and posts one notification for each code not
 * notified before. run stops early if settings are not configured or the server gives no value. It
 * reads the notified codes from private SharedPreferences and posts a notification that opens
 * AssistantsActivity through the conclave link. It then stores the updated set. shownCodes is a
 * separate, in-memory record of codes shown on screen.
 */
package systems.belvivio.app.membres

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Collections
import systems.belvivio.app.AppSettings
import systems.belvivio.app.R
import systems.belvivio.app.sync.Notifications

/**
 * Les logins d'assistants en attente, notifiés une seule fois chacun.
 *
 * La dédup “vu/pas vu” reste locale : un code déjà notifié ne l'est plus.
 */
object AssistantLogins {

    private const val STATE = "assistant_logins"
    private const val NOTIFIED = "notified"

    /** Base des id de notification des logins. */
    private const val ID_BASE = 0x1E000

    /** Codes déjà montrés à l'écran. */
    private val shownCodes = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Copies under the set's own lock, because iterating a synchronized set needs manual locking.
     */
    fun shown(): Set<String> = synchronized(shownCodes) { shownCodes.toSet() }
    fun markShown(code: String) { shownCodes.add(code) }

    /** Id de notification stable et borné par login. */
    fun idOf(code: String): Int = ID_BASE + (code.hashCode() and 0xfff)

    /** Le lien d'ouverture d'un login en attente dans l'appli. */
    fun link(code: String): Uri = Uri.parse("conclave://assistant?c=$code")

    /** Interroge le serveur et notifie les nouveaux logins. */
    fun run(context: Context) {
        val app = context.applicationContext!!
        val settings = AppSettings(app)
        if (!settings.isConfigured) return
        val pending = MembresApi(settings).pendingLogins().value ?: return
        val prefs = app.getSharedPreferences(STATE, Context.MODE_PRIVATE)
        val seen = prefs.getStringSet(NOTIFIED, emptySet()).orEmpty()
        // Only codes absent from the stored set are notified again.
        val fresh = pending.filter { it.code !in seen }
        for (login in fresh) {
            val (title, body) = Assistants.loginNotice(login)
            val open = Intent(app, AssistantsActivity::class.java)
                .setData(link(login.code))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The id comes from idOf, so the same code always reuses its id. It is ID_BASE plus
            // the low 12 bits of the hash, so different codes can share one.
            Notifications.post(
                app, "notify_approvals", "access_requests",
                idOf(login.code), title, body, open, icon = R.drawable.ic_link
            )
        }
        // Writes only when something was posted. The new set is built with +, so the set returned
        // by getStringSet is never modified. Fresh codes come last in the list and so survive the
        // trim.
        if (fresh.isNotEmpty()) {
            // Ne garde que les 50 derniers codes notifiés.
            prefs.edit().putStringSet(
                NOTIFIED, (seen.sortedBy { c -> pending.any { it.code == c } } + fresh.map { it.code }).toList().takeLast(50).toSet()
            ).apply()
        }
    }
}
