/*
 * Keeps a per-card record of the recorder card's last contact, last sync and an optional coarse
 * phone position in one private SharedPreferences file, and reports it to the server. Callers
 * report events through contact and synced, which throttle writes and may store a last-known
 * location fix. send later runs on its own thread, merges these facts with battery and sync status
 * from other stores, and asks CardContact whether they differ enough from what was last sent. Only
 * a PUT that succeeds, or that returns 404, records the sent values that the next decision
 * compares against.
 */
package systems.belvivio.app.recorder

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.ServerApi
import systems.belvivio.app.home.Recorders
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.sync.DeviceState

/**
 * What the phone knows about the linked recorder's card: when it was last in
 * contact, its battery, the last sync, and optionally where the phone was at the
 * time. The facts are kept locally and sent to the server when worth sending.
 */
object CardContactStore {

    /**
     * Every key below lives in this one file, so clearing it on a card change wipes contact, sent
     * and position facts together.
     */
    private const val PREFS = "card_contact"

    private const val AT = "at"
    private const val SENT_AT = "sent_at"
    private const val SENT_CONTACT = "sent_contact"
    private const val SENT_BATTERY = "sent_battery"
    private const val SERIAL = "serial"

    private const val POSITION_ON = "position_on"
    private const val LAT = "lat"
    private const val LON = "lon"
    private const val POSITION_AT = "position_at"

    /** At most one stored fix a minute. */
    private const val POSITION_EVERY_MS = 60_000L

    /**
     * The application context is used so any caller, including a background thread, gets the same
     * preferences instance.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Contacts closer together than this are not written again. */
    private const val WRITE_EVERY_MS = 2_000L

    /** Whether position keeping is switched on. */
    fun positionOn(context: Context): Boolean =
        prefs(context).getBoolean(POSITION_ON, false)

    fun setPositionOn(context: Context, on: Boolean) {
        val p = prefs(context)
        // The block form of apply queues the position removals on the same editor before the
        // editor's own apply commits, so switching off erases the stored fix in that single write.
        p.edit().putBoolean(POSITION_ON, on).apply { if (!on) remove(LAT).remove(LON).remove(POSITION_AT) }.apply()
        // On switching on, take a fix right away if a contact is already known.
        if (on) p.getLong(AT, 0L).takeIf { it > 0 }?.let { runCatching { keepPosition(context, it) } }
    }

    /**
     * The stored position: present only when the switch is on and a fix has
     * been kept.
     */
    fun position(context: Context): Position? {
        val p = prefs(context)
        // A fix left behind while the switch was off is never returned, because the switch is
        // checked first.
        if (!p.getBoolean(POSITION_ON, false) || !p.contains(LAT)) return null
        // Latitude and longitude are stored as Float, so the returned doubles carry only float
        // precision.
        return Position(p.getFloat(LAT, 0f).toDouble(), p.getFloat(LON, 0f).toDouble(), p.getLong(POSITION_AT, 0L))
    }

    data class Position(val lat: Double, val lon: Double, val at: Long)

    /** Whether coarse location permission is granted. */
    fun locationAllowed(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The suppression is backed by the locationAllowed check at the top of the method.
     */
    @SuppressLint("MissingPermission")
    private fun keepPosition(context: Context, at: Long) {
        if (!locationAllowed(context)) return
        val p = prefs(context)
        // Skip when a fix was already stored within the last POSITION_EVERY_MS.
        if (p.contains(LAT) && at - p.getLong(POSITION_AT, 0L) < POSITION_EVERY_MS) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // The newest last-known fix across providers; no new fix is requested.
        val fix = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER, LocationManager.GPS_PROVIDER)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: return
        // POSITION_AT holds the contact time, not the fix's own time, so the one-a-minute check
        // measures from contacts: a fix kept at 70_000 blocks another until a contact at 130_000
        // or later.
        p.edit()
            .putFloat(LAT, CardContact.round(fix.latitude).toFloat())
            .putFloat(LON, CardContact.round(fix.longitude).toFloat())
            .putLong(POSITION_AT, at)
            .apply()
    }

    /** The serial of the first linked recorder, if any. */
    fun linkedSerial(context: Context): String? =
        Recorders.linked(context).firstOrNull()?.serial

    /**
     * Note that the card is in contact, and keep a position if switched on.
     */
    fun contact(context: Context, serial: String? = null, at: Long = System.currentTimeMillis()) {
        // With no serial given and no linked recorder, nothing is recorded.
        val s = serial ?: linkedSerial(context) ?: return
        val p = prefs(context)
        // A different card starts a fresh record; only the position switch is kept.
        if (p.getString(SERIAL, null) != s) p.edit().clear().putBoolean(POSITION_ON, p.getBoolean(POSITION_ON, false)).putString(SERIAL, s).apply()
        // Contacts within WRITE_EVERY_MS of the last written one are ignored.
        if (at - p.getLong(AT, 0L) < WRITE_EVERY_MS) return
        // AT advances only for accepted contacts, so the two-second window is measured from the
        // last written one. With AT at 10_000, a contact at 11_500 is ignored and one at 12_000 is
        // written.
        p.edit().putLong(AT, at).apply()
        if (positionOn(context)) runCatching { keepPosition(context, at) }
    }

    /** A sync happened: note the contact and the sync time. */
    fun synced(context: Context, serial: String? = null, at: Long = System.currentTimeMillis()) {
        contact(context, serial, at)
        // The sync time is written even when contact skipped the contact write because it fell
        // inside the two-second window.
        prefs(context).edit().putLong("sync_at", at).apply()
    }

    /**
     * The card facts as known on this phone: contact time, battery and last sync.
     */
    fun local(context: Context): CardContact.Local {
        val p = prefs(context)
        val battery = DeviceState.battery(context, "plaud")
        // The newer of this store's own sync time and the sync status kept elsewhere for the same
        // device key is used.
        val lastSyncAt = maxOf(p.getLong("sync_at", 0), SyncSettings.status(context, "plaud").lastSyncAt)
        // A battery level outside 0..100 becomes null, so it is left out of later comparisons.
        return CardContact.Local(
            at = CardContact.latest(p.getLong(AT, 0), lastSyncAt),
            battery = battery.level.takeIf { it in 0..100 },
            charging = battery.charging,
            batteryAt = DeviceState.batteryAt(context, "plaud"),
            lastSyncAt = lastSyncAt,
        )
    }

    /**
     * Judge and send on a background thread; failures are only logged.
     */
    fun send(context: Context) {
        val app = context.applicationContext
        // Only the exception's class name is logged. The thread captures the application context,
        // not the caller's.
        Thread({ runCatching { sendNow(app) }.exceptionOrNull()?.let { AppLog.append("Card contact: ${it.javaClass.simpleName}") } }, "card-contact").start()
    }

    private fun sendNow(context: Context, now: Long = System.currentTimeMillis()) {
        val serial = linkedSerial(context) ?: return
        val p = prefs(context)
        // Stored facts belonging to another card are not sent.
        if (p.getString(SERIAL, null) != serial) return
        val local = local(context)
        // Sent is null until a send has been recorded. A stored battery of -1 reads back as null.
        val sent = p.getLong(SENT_AT, 0).takeIf { it > 0 }?.let {
            CardContact.Sent(it, p.getLong(SENT_CONTACT, 0), p.getInt(SENT_BATTERY, -1).takeIf { b -> b >= 0 })
        }
        // The decision compares the current contact and battery with the last recorded send.
        if (!CardContact.shouldSend(now, local.at, local.battery, sent)) return

        val settings = AppSettings(context)
        // Without a server address or token, nothing is recorded as sent, so a later call decides
        // again.
        if (settings.baseUrl.isBlank() || settings.deviceToken.isBlank()) return
        val body = CardContact.body(serial, local.at, local.battery, local.charging, local.lastSyncAt)
        val resp = ServerApi(settings.baseUrl, settings.deviceToken).call("PUT", "/api/conclave/devices/card-contact", body.toString())
        // A 404 is recorded as sent, like a success; other errors are only logged.
        if (resp.error != null && resp.code != 404) {
            AppLog.append("Card contact not sent (${resp.code})")
            return
        }
        // SENT_AT takes the time of this send, while SENT_CONTACT takes the contact time that was
        // reported.
        p.edit().putLong(SENT_AT, now).putLong(SENT_CONTACT, local.at).putInt(SENT_BATTERY, local.battery ?: -1).apply()
    }

}
