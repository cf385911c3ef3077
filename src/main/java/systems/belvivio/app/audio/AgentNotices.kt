/*
 * Posts one notification per agent whose served key still awaits approval, then remembers that key
 * so later runs stay quiet. run needs a configured app and a local key, then fetches the keyring.
 * It filters the keyring through approvals, through postponements held by the vault and through
 * its own record of notified keys.
 */
package systems.belvivio.app.audio

import android.content.Context
import android.content.Intent
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.app.sync.Notifications

/**
 * Les notifications des agents qui attendent qu'on approuve leur clé.
 *
 * Chaque clé n'est notifiée qu'une fois ; une clé reportée ne l'est pas.
 */
object AgentNotices {

    /**
     * Preferences file that maps an agent name to the last public key notified for it, read back
     * as the notified lookup.
     */
    private const val STATE = "agent_notices"
    /**
     * idOf adds the low 12 bits of the name's hash, so ids stay between ID_BASE and ID_BASE +
     * 4095; a hash of 0x12345 gives ID_BASE + 0x345.
     */
    private const val ID_BASE = 110592

    /** Le titre et le corps de la notification pour un agent en attente. */
    fun text(agent: ServedAgent): Pair<String, String> =
        L.t(R.string.agent_notices_agent_mac) to L.t(R.string.agent_notices_demande_ouvrir_votre_audio_touchez, agent.name)

    /**
     * Les agents à approuver dont la clé observée n'a été ni reportée ni déjà notifiée.
     *
     * `postponed` et `notified` portent la clé publique observée : une clé ré-émise sous le même
     * nom n'hérite d'aucun des deux.
     */
    fun toNotify(
        agents: List<ServedAgent>,
        approved: Map<String, String>,
        postponed: (name: String) -> String?,
        notified: (name: String) -> String?,
    ): List<ServedAgent> =
        AgentApproval.toApprove(agents, approved)
            .filter { postponed(it.name) != it.public && notified(it.name) != it.public }

    /** Une notification par agent, identifiée par son nom. */
    fun idOf(name: String): Int = ID_BASE + (name.hashCode() and 0xFFF)

    fun run(context: Context) {
        val applicationContext = context.applicationContext
        val settings = AppSettings(applicationContext)
        if (!settings.isConfigured) return

        // Sans clé locale, rien ne peut être approuvé depuis ce poste.
        val vault = AudioKeyVault(applicationContext)
        if (!vault.hasKey) return

        val agents = AgentApproval.agentsOf(
            IntranetUploader(settings.baseUrl, settings.deviceToken, "0.1.480").keys(),
        )
        val state = applicationContext.getSharedPreferences(STATE, Context.MODE_PRIVATE)

        // The trailing lambda is the notified lookup and vault.postponed supplies the postponed
        // one, both keyed by agent name.
        for (agent in toNotify(agents, vault.approvedAgents(), vault::postponed) {
            state.getString(it, null)
        }) {
            val (title, body) = text(agent)
            Notifications.post(
                applicationContext,
                "notify_approvals",
                "access_requests",
                idOf(agent.name),
                title,
                body,
                Intent(applicationContext, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            )
            // The key is recorded only after posting. A different public key later served under
            // the same name no longer matches, so that agent is notified again.
            state.edit().putString(agent.name, agent.public).apply()
        }
    }

    /**
     * Retire la notification d'un agent qui vient d'être traité.
     */
    fun done(context: Context, name: String) {
        // Only the notification is removed; the stored notified key stays, so the same key is not
        // announced again.
        Notifications.cancel(context.applicationContext, idOf(name))
    }

}
