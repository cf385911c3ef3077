/*
 * Turns a server-reported status string, an alert flag and a running-job count into one of five
 * states, then into display text. state picks the state, label gives the bare verdict, and since
 * formats the last-seen timestamp relative to a given now and time zone. line combines them,
 * adding the since part only for states where the node no longer answers. hasAlert supplies the
 * alert flag that state needs to tell DOWN from OFFLINE.
 */
package systems.belvivio.app.home

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recordings.Recordings

/**
 * État d'un nœud, déduit du statut rapporté par le serveur (« ok » / « muet »), de ses alertes et
 * de ses travaux en cours.
 */
object NodeStatus {
    enum class State { ONLINE, BUSY, DOWN, OFFLINE, NEVER }

    /**
     * Examples: "ok" with running 3 gives BUSY, "muet" with an alert gives DOWN and "muet" without
     * one gives OFFLINE. Null or any other string, including a different case, gives NEVER.
     */
    fun state(status: String?, hasAlert: Boolean, running: Int = 0): State =
        when (status) {
            // Des travaux EN COURS : on le dit — mais on n'efface PAS le fait d'être joignable.
            "ok" -> if (running > 0) State.BUSY else State.ONLINE
            "muet" -> if (hasAlert) State.DOWN else State.OFFLINE
            else -> State.NEVER
        }

    /** Le verdict nu, sans l'heure (cf. [since]). */
    fun label(state: State): String = when (state) {
        State.ONLINE -> L.t(R.string.node_status_ligne)
        State.BUSY -> L.t(R.string.main_activity_transcription_cours)
        State.DOWN -> L.t(R.string.node_status_ne_repond_plus)
        State.OFFLINE -> L.t(R.string.node_status_deconnectee)
        State.NEVER -> L.t(R.string.admin_activity_jamais_vue)
    }

    /**
     * « depuis » l'heure du dernier signe : aujourd'hui, hier, ou à une date (jj/MM) suivie de l'heure.
     * null si l'horodatage manque ou ne se lit pas — le verdict nu suffit.
     */
    fun since(
        lastSeenAt: String?,
        now: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault(),
    ): String? {
        // An unparsable or missing timestamp returns null, so line falls back to the verdict
        // alone.
        val seen = Recordings.parseDate(lastSeenAt) ?: return null
        val locale = L.locale()
        // Hour without a leading zero, a narrow no-break space, a literal h, a space, then
        // two-digit minutes.
        val clock = SimpleDateFormat("H\u202f'h' mm", locale).apply { timeZone = zone }.format(Date(seen))
        val today = SimpleDateFormat("yyyy-MM-dd", locale).apply { timeZone = zone }
        val todayKey = today.format(Date(now))
        // Days are compared as yyyy-MM-dd strings formatted in the same zone. For example, a node
        // seen at 23:50 and checked at 00:10 the next day matches yesterdayKey.
        val yesterdayKey = today.format(Date(now - 86_400_000L))
        val seenDay = today.format(Date(seen))
        // Any other day, older or later, takes the last branch: a prefix, then day/month with no
        // year, then the clock.
        return when (seenDay) {
            todayKey -> L.t(R.string.node_status_depuis, clock)
            yesterdayKey -> L.t(R.string.node_status_depuis_hier, clock)
            else -> "${L.t(R.string.node_status_depuis_2)}${SimpleDateFormat("dd/MM", locale).apply { timeZone = zone }.format(Date(seen))} $clock"
        }
    }

    /** Verdict, suivi de « depuis … » pour une machine muette ; le verdict seul pour une machine
     *  joignable. */
    fun line(
        state: State,
        lastSeenAt: String?,
        now: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault(),
    ): String = when (state) {
        State.ONLINE, State.BUSY -> label(state)
        // listOfNotNull drops a null since, so no trailing space is added.
        State.DOWN, State.OFFLINE -> listOfNotNull(label(state), since(lastSeenAt, now, zone)).joinToString(" ")
        // NEVER ignores lastSeenAt entirely.
        State.NEVER -> L.t(R.string.node_status_aucun_signe_recu)
    }

    /** True si la liste contient une alerte `server_down` pour ce serveur. */
    fun hasAlert(conclaveId: String, alerts: List<ServerApi.Alert>): Boolean {
        // For example, "noeud:abc" becomes "abc" and matches "server_down:abc:…". The trailing
        // colon stops it from matching "server_down:abcd:…". Ids without the prefix are used as
        // they are.
        val id = conclaveId.removePrefix("noeud:")
        return alerts.any { it.kind == "server_down" && it.id.startsWith("server_down:$id:") }
    }
}
