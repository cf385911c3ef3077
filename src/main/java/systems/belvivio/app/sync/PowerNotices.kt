/*
 * Turns the active conclave's power events into one-time notifications. run loads a per-conclave
 * marker of the highest event id seen, and plan filters events against that marker and an age
 * horizon. notice maps each kept event to text, and run writes back the new marker. Event ids are
 * subtracted from the current time in seconds, so they act as timestamps.
 */
package systems.belvivio.app.sync

import android.content.Context
import android.content.Intent
import systems.belvivio.app.L
import systems.belvivio.app.L.t
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.home.ConclaveActivity
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.ui.Durations

/**
 * Announces the power events of the active conclave (power cut, imminent shutdown, power
 * restored) and shows each one once.
 */
object PowerNotices {

    private const val STATE = "power_notices"
    private const val LAST = "last_id"

    /** Without a stored marker, events older than this are not announced. */
    const val FIRST_AGE_S = 15 * 60L

    /** With a stored marker, events older than this are not announced, but the marker still advances. */
    const val MAX_AGE_S = 6 * 3600L

    data class Notice(val id: Long, val title: String, val text: String)

    data class Plan(val notices: List<Notice>, val lastSeen: Long)

    /** Maps an event to its notification: title and text (null = unknown type, ignored). */
    fun notice(e: ServerApi.PowerEvent): Notice? {
        /**
         * This is a suffix with a leading comma, or empty when no percent is known.
         */
        val soc = e.percent?.let { ", ${L.percent(it)}" }.orEmpty()
        return when (e.kind) {
            "coupure" -> Notice(
                e.id, t(R.string.power_notices_coupure_courant),
                t(R.string.power_notices_conclave_tient_sur_son_onduleur, soc),
            )
            "arret" -> Notice(
                e.id, t(R.string.power_notices_arret_imminent_conclave),
                (e.percent?.let { t(R.string.power_notices_batterie_onduleur, it)
                    ?: t(R.string.power_notices_batterie_onduleur_presque_vide) }
                    ?: t(R.string.power_notices_batterie_onduleur_presque_vide))
                    + t(R.string.power_notices_il_eteint_proprement),
            )
            "retour" -> Notice(
                e.id, t(R.string.power_notices_courant_revenu),
                t(R.string.power_notices_conclave_est_nouveau_sur_secteur),
            )
            else -> null
        }
    }

    /**
     * Keeps the events newer than [lastSeen], but bounds history to [FIRST_AGE_S] on first
     * connection and [MAX_AGE_S] otherwise.
     */
    fun plan(events: List<ServerApi.PowerEvent>, lastSeen: Long?, nowS: Long): Plan {
        val sorted = events.sortedBy { it.id }
        val horizon = if (lastSeen == null) FIRST_AGE_S else MAX_AGE_S
        // For example, with no marker, nowS 10000 and ids 8000, 9500 and 9800, the horizon is 900.
        // The 8000 event is 2000 old and dropped, the other two are kept, and lastSeen becomes
        // 9800.
        val fresh = sorted.filter { event ->
            val oldEnough = lastSeen?.let { event.id <= it } == true
            val tooOld = nowS - event.id > horizon
            !oldEnough && !tooOld
        }
        return Plan(
            notices = fresh.mapNotNull { notice(it) },
            lastSeen = maxOf(lastSeen ?: 0L, sorted.lastOrNull()?.id ?: 0L),
        )
    }

    /**
     * Posts the new power notices of the active conclave (admins only) and stores the marker
     * per conclave.
     */
    fun run(context: Context, account: ServerApi.Account, nowS: Long = System.currentTimeMillis() / 1000) {
        val ctx = context.applicationContext
        val acct = account.active ?: return
        val power = account.power ?: return
        // Nothing is announced and no marker is stored when there is no active conclave, no power
        // data, or the account is not an admin.
        if (!account.admin) return

        val p = ctx.getSharedPreferences(STATE, Context.MODE_PRIVATE)
        val key = "${LAST}_${acct.id}"
        // A missing key, not a stored 0, marks the first connection, which selects the shorter
        // FIRST_AGE_S horizon.
        val stored = if (p.contains(key)) p.getLong(key, 0L) else null
        val plan = plan(power.events, stored, nowS)

        if (SyncSettings.notifyEnabled(ctx, "notify_power")) {
            plan.notices.forEach { n ->
                val notifId = ID_BASE + (n.id and 0xFFFL).toInt()
                val intent = Intent(ctx, ConclaveActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                Notifications.post(ctx, "notify_power", "power", notifId, n.title, n.text, intent)
            }
        }
        // The marker is saved even when power notices are turned off, so switching them on later
        // does not replay old events. An unchanged value is not rewritten.
        if (!p.contains(key) || plan.lastSeen != p.getLong(key, 0L)) {
            p.edit().putLong(key, plan.lastSeen).apply()
        }
    }

    /**
     * One-line UPS status: power source, charge and, on battery, the remaining time.
     */
    fun line(u: ServerApi.Ups): String = listOfNotNull(
        if (u.onBattery) t(R.string.conclave_activity_sur_batterie) else t(R.string.power_notices_sur_secteur),
        u.percent?.let { L.percent(it) },
        if (u.onBattery) u.remainingMin?.takeIf { it > 0 }?.let { t(R.string.power_notices_about, duration(it)) } else null,
    ).joinToString(", ")

    private fun duration(min: Int): String = Durations.minutes(min * 60.0)

    /** Base of the notification ids used for power notices. */
    private const val ID_BASE = 0x2B000
}
