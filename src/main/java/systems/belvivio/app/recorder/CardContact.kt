/*
 * Combines a card's contact as recorded on this device with the latest state reported by the
 * server, and turns the result into the lines shown on screen. merge picks whichever side is
 * newer, and lines formats the merged Shown through whenSaid, battery and lastSync. A separate
 * path works on timed signal-strength samples: smoothed feeds proximity, trend and signal, and
 * proximityAfter holds back a verdict during the first seconds of listening. shouldSend decides
 * when a new contact is worth reporting, body builds the JSON that is sent, and remote parses the
 * server's JSON back into a Remote.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import systems.belvivio.app.L
import systems.belvivio.app.R
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Contact avec une carte, et le dernier état mesuré.
 *
 * Réunit le contact observé localement et l'état le plus récent remonté par le serveur, met en
 * mots ce contact, estime la proximité d'après le signal, et prépare ce qui est envoyé au serveur.
 */
object CardContact {
    /** Au-delà, une mesure n'est plus prise en compte. */
    const val OUT_OF_RANGE_MS = 10_000L

    /** Moyenne courte pour rendre le signal lisible sans mentir sur une mesure instantanée. */
    private const val SMOOTH = 5

    /** Proximité estimée d'après le signal lissé. */
    enum class Proximity { VERY_NEAR, NEAR, FAR, OUT_OF_RANGE }

    /**
     * Chosen by comparing two averages of recent samples, not single readings.
     */
    enum class Trend { CLOSER, FARTHER, STEADY }

    /** La dernière mesure locale associée à une carte. */
    data class Local(
        val at: Long,
        val battery: Int? = null,
        val charging: Boolean = false,
        val batteryAt: Long = 0,
        val lastSyncAt: Long = 0,
    )
    /**
     * One signal-strength sample in dBm, tagged with when it was taken; it is ignored once it is
     * older than OUT_OF_RANGE_MS.
     */
    data class Reading(val at: Long, val rssi: Int)

    /** Dernier état envoyé au serveur. */
    data class Sent(val at: Long, val contactAt: Long, val battery: Int?)

    /** Dernier contact connu d'une carte et son état, d'ici ou d'ailleurs. */
    data class Shown(
        val at: Long,
        val battery: Int?,
        val charging: Boolean,
        val batteryAt: Long,
        val lastSyncAt: Long,
        val by: String?,
    )

    /**
     * charging is nullable because the server may omit it; remote only builds one when the contact
     * time is positive.
     */
    data class Remote(
        val at: Long,
        val battery: Int? = null,
        val charging: Boolean? = null,
        val lastSyncAt: Long = 0,
        val by: String? = null,
    )

    /**
     * Le dernier contact : le plus récent des deux appareils, et l'état qui l'accompagne. Une
     * récupération seule suffit à garder l'état local.
     */
    fun merge(local: Local?, remote: Remote?): Shown? {
        /**
         * A local record counts if it has any of a contact time, a sync time or a battery level,
         * so a device that has only synced still keeps its state.
         */
        val here = local?.takeIf { it.at > 0 || it.lastSyncAt > 0 || it.battery != null }
        val there = remote?.takeIf { it.at > 0 }
        if (here == null && there == null) return null
        /**
         * The sync time is the later of both sides, whichever side wins the contact.
         */
        val lastSync = latest(here?.lastSyncAt ?: 0, there?.lastSyncAt ?: 0)
        /**
         * The server wins only when it is strictly newer; on equal times the local state is kept.
         */
        return if (there != null && (here == null || here.at < there.at)) {
            // Battery, charging and batteryAt move together: if the server sent no battery, all
            // three come from the local record, so a newer contact never erases a known level.
            val hasBattery = there.battery != null
            Shown(
                at = there.at,
                battery = if (hasBattery) there.battery else here?.battery,
                charging = if (hasBattery) there.charging == true else here?.charging == true,
                batteryAt = if (hasBattery) there.at else here?.batteryAt ?: 0,
                lastSyncAt = lastSync,
                by = there.by?.trim()?.takeIf { it.isNotEmpty() },
            )
        } else {
            // Reached when there is no usable remote or the local contact is at least as recent;
            // both-null was already handled, so here is set, though its at may be 0 when only a
            // sync is known.
            Shown(
                at = here!!.at,
                battery = here.battery,
                charging = here.charging,
                batteryAt = here.batteryAt,
                lastSyncAt = lastSync,
                by = null,
            )
        }
    }

    /** Le plus récent des instants, jamais en dessous de zéro. */
    fun latest(vararg at: Long): Long = at.maxOrNull()?.coerceAtLeast(0) ?: 0

    /**
     * Quand : aujourd'hui, hier, ou la date, suivis de l'heure. `seconds` ajoute les secondes.
     */
    fun whenSaid(
        at: Long,
        now: Long,
        zone: TimeZone = TimeZone.getDefault(),
        seconds: Boolean = false,
    ): String {
        val time = clock(at, zone, seconds)
        // 0 means the same calendar day in the zone and 1 the day before; anything else, including
        // a future day, shows the date.
        return when (days(at, now, zone)) {
            0L -> L.t(R.string.card_contact_aujourdhui_a, time)
            1L -> L.t(R.string.card_contact_hier_a, time)
            else -> L.t(R.string.card_contact_le_a, day(at, zone), time)
        }
    }

    /** À quel moment. Hors aujourd'hui et hier, la date accompagne l'heure. */
    fun whenAfter(at: Long, now: Long, zone: TimeZone = TimeZone.getDefault()): String {
        // Same choice as whenSaid without seconds, but the dated case uses a different phrasing.
        val time = clock(at, zone, false)
        return when (days(at, now, zone)) {
            0L -> L.t(R.string.card_contact_aujourdhui_a, time)
            1L -> L.t(R.string.card_contact_hier_a, time)
            else -> L.t(R.string.card_contact_date_a, day(at, zone), time)
        }
    }

    /** Le contact mesuré sur cet appareil, seconde comprise. */
    fun seen(at: Long, now: Long, zone: TimeZone = TimeZone.getDefault()): String =
        L.t(R.string.card_contact_vue, whenSaid(at, now, zone, seconds = true))

    fun battery(level: Int, charging: Boolean, at: Long, now: Long, zone: TimeZone = TimeZone.getDefault()): String {
        val value = if (charging) L.t(R.string.card_contact_batterie_charge, L.percent(level))
        else L.t(R.string.card_contact_batterie, L.percent(level))
        // A battery level with no timestamp is shown alone.
        if (at <= 0) return value
        // On the same day only the time is added, since "today" would be redundant next to it.
        return if (days(at, now, zone) == 0L) {
            "$value · ${L.t(R.string.card_contact_a, clock(at, zone, false))}"
        } else {
            "$value · ${whenSaid(at, now, zone)}"
        }
    }
    fun lastSync(at: Long, now: Long, zone: TimeZone = TimeZone.getDefault()): String =
        L.t(R.string.card_contact_recuperation, whenSaid(at, now, zone))
    fun by(name: String): String = L.t(R.string.card_contact_par, name)

    /** Tout ce qui existe, dans l'ordre de l'écran, rien de plus. */
    fun lines(shown: Shown?, now: Long, zone: TimeZone = TimeZone.getDefault()): List<String> {
        // With neither a contact nor a sync, a single "not yet seen" line replaces everything.
        if (shown == null || (shown.at <= 0 && shown.lastSyncAt <= 0)) {
            return listOf(L.t(R.string.card_contact_pas_encore_vue))
        }
        // Missing parts drop out; a sync without a contact still shows "not yet seen" first, and a
        // battery outside 0..100 is hidden.
        return listOfNotNull(
            if (shown.at > 0) seen(shown.at, now, zone) else L.t(R.string.card_contact_pas_encore_vue),
            shown.battery?.takeIf { it in 0..100 }?.let { battery(it, shown.charging, shown.batteryAt, now, zone) },
            shown.lastSyncAt.takeIf { it > 0 }?.let { lastSync(it, now, zone) },
            shown.by?.let(::by),
        )
    }

    /**
     * Faut-il prévenir le serveur. Seul un contact plus récent que le dernier envoi compte ; il
     * part si la batterie a bougé d'au moins BATTERY_STEP, si elle apparaît, ou si SEND_EVERY_MS
     * s'est écoulé depuis le dernier envoi.
     */
    fun shouldSend(now: Long, contactAt: Long, battery: Int?, last: Sent?): Boolean {
        if (contactAt <= 0) return false
        if (last == null) return true
        // A contact already reported is never resent, even if the battery changed since.
        if (contactAt <= last.contactAt) return false
        // Example: last sent 40, now 46, a gap of 6 ≥ 5, so it sends; 40 to 43 waits for the time
        // rule.
        if (battery != null && last.battery != null && abs(battery - last.battery) >= BATTERY_STEP) return true
        if (battery != null && last.battery == null) return true
        // Time is counted from the last send, not from the last contact.
        return now - last.at >= SEND_EVERY_MS
    }

    /**
     * 15 minutes, 900 000 ms.
     */
    const val SEND_EVERY_MS = 15 * 60_000L
    /** Écart de batterie, en points, qui justifie un envoi. */
    const val BATTERY_STEP = 5

    /** Un jour, en millisecondes. */
    private const val DAY = 86_400_000L

    private fun clock(at: Long, zone: TimeZone, seconds: Boolean): String {
        val calendar = Calendar.getInstance(zone).apply { timeInMillis = at }
        val base = "%02d:%02d".format(calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE])
        return if (seconds) base + ":%02d".format(calendar[Calendar.SECOND]) else base
    }

    /**
     * The month is abbreviated, and day and month are ordered by language.
     */
    private fun day(at: Long, zone: TimeZone): String =
        SimpleDateFormat(
            if (L.locale().language == "fr") "d MMM" else "MMM d",
            L.locale(),
        ).also { it.timeZone = zone }.format(Date(at))

    /** Combien de changements de date, entre deux instants. */
    private fun days(at: Long, now: Long, zone: TimeZone): Long {
        // Each instant is shifted by its own zone offset, so daylight-saving changes count, then
        // floor-divided into days. Example: local 23:50 and local 00:10 the next day give 1,
        // though only twenty minutes apart.
        return Math.floorDiv(now + zone.getOffset(now), DAY) - Math.floorDiv(at + zone.getOffset(at), DAY)
    }

    /** Proximité d'après le signal lissé, hors de portée sans mesure récente. */
    fun proximity(readings: List<Reading>, now: Long): Proximity {
        val smoothed = smoothed(readings, now) ?: return Proximity.OUT_OF_RANGE
        return when {
            smoothed >= VERY_NEAR_DBM -> Proximity.VERY_NEAR
            smoothed >= NEAR_DBM -> Proximity.NEAR
            else -> Proximity.FAR
        }
    }

    /**
     * La proximité depuis le début de l'écoute. Tant qu'aucune mesure n'est arrivée et que
     * OUT_OF_RANGE_MS ne s'est pas écoulé, rien n'est encore dit.
     */
    fun proximityAfter(readings: List<Reading>, now: Long, startedAt: Long): Proximity? {
        val current = proximity(readings, now)
        // Only a list with no readings at all, within 10 s of the start, stays undecided; stale
        // readings give OUT_OF_RANGE at once.
        if (current == Proximity.OUT_OF_RANGE && readings.isEmpty() && now - startedAt < OUT_OF_RANGE_MS) return null
        return current
    }

    /** Moyenne arrondie des dernières mesures récentes, ou null sans mesure récente. */
    fun smoothed(readings: List<Reading>, now: Long): Int? {
        // Keeps readings at most 10 s old, then the last five in list order, so the list is
        // expected to be oldest first.
        val recent = readings.filter { now - it.at <= OUT_OF_RANGE_MS }.takeLast(SMOOTH)
        if (recent.isEmpty()) return null
        // Example: −58, −62, −61 average −60.33, which rounds to −60, VERY_NEAR since −60 ≥ −60.
        return recent.map { it.rssi }.average().roundToInt()
    }

    /**
     * Le sens : la moyenne des trois dernières mesures récentes contre celle des trois
     * précédentes. Stable tant qu'il y a moins de six mesures récentes.
     */
    fun trend(readings: List<Reading>, now: Long): Trend {
        val recent = readings.filter { now - it.at <= OUT_OF_RANGE_MS }
        // Six samples are needed for two disjoint groups of three.
        if (recent.size < 6) return Trend.STEADY
        val newer = recent.takeLast(3).map { it.rssi }.average()
        // The three samples before the newest three.
        val older = recent.dropLast(3).takeLast(3).map { it.rssi }.average()
        return when {
            // A higher (less negative) dBm means a stronger signal. Example: older −80, newer −75,
            // gap 5 ≥ 4, CLOSER.
            newer - older >= TREND_DB -> Trend.CLOSER
            older - newer >= TREND_DB -> Trend.FARTHER
            else -> Trend.STEADY
        }
    }

    /** Très près, de l'ordre du contact. */
    const val VERY_NEAR_DBM = -60
    /** Près. */
    const val NEAR_DBM = -75
    /** Écart de moyennes, en dB, qui fait une tendance. */
    private const val TREND_DB = 4

    /**
     * Maps each proximity to its screen wording; every enum value has a string.
     */
    fun word(p: Proximity): String = when (p) {
        Proximity.VERY_NEAR -> L.t(R.string.card_contact_tres_proche)
        Proximity.NEAR -> L.t(R.string.card_contact_proche)
        Proximity.FAR -> L.t(R.string.card_contact_loin)
        Proximity.OUT_OF_RANGE -> L.t(R.string.card_contact_pas_a_portee)
    }

    fun word(t: Trend): String = when (t) {
        Trend.CLOSER -> L.t(R.string.card_contact_se_rapproche)
        Trend.FARTHER -> L.t(R.string.card_contact_s_eloigne)
        Trend.STEADY -> L.t(R.string.card_contact_stable)
    }

    /**
     * Le signal lissé, en dBm négatifs, suivi de sa tendance. Tant qu'il n'y a pas de mesure, pas
     * de ligne : afficher un « -- dBm » ferait lire une absence comme une mesure.
     */
    fun signal(readings: List<Reading>, now: Long): String? {
        val dbm = smoothed(readings, now) ?: return null
        // The value is written with the typographic minus sign (U+2212) before its absolute value,
        // so −67 shows as "−67", then a middle dot and the trend word.
        return L.t(R.string.card_contact_signal, "\u2212${abs(dbm)}") + " · ${word(trend(readings, now))}"
    }
    /** Coordonnées arrondies au millième, avec le libellé en repère. */
    fun geoUri(lat: Double, lon: Double, label: String): String {
        // Locale.US forces a decimal point, since a decimal comma would clash with the comma
        // between latitude and longitude.
        val coordinates = "%.3f,%.3f".format(Locale.US, round(lat), round(lon))
        // URLEncoder turns spaces into "+", which a URI query would not read as a space, so they
        // become %20.
        val encoded = URLEncoder.encode(label, "UTF-8").replace("+", "%20")
        return "geo:$coordinates?q=$coordinates($encoded)"
    }

    /**
     * Example: 48.85661 × 1000 = 48856.61, which rounds to 48857, giving 48.857.
     */
    fun round(coordinate: Double): Double = (coordinate * 1000).roundToInt() / 1000.0

    /** Le corps envoyé. La batterie et la charge n'y figurent qu'ensemble. */
    fun body(serial: String, contactAt: Long, battery: Int?, charging: Boolean, lastSyncAt: Long): JsonObject =
        JsonObject().apply {
            addProperty("serial", serial)
            addProperty("last_contact_at", iso(contactAt))
            // A level outside 0..100 leaves out both battery and charging, so the server never
            // gets one without the other.
            val percent = battery?.takeIf { it in 0..100 }
            if (percent != null) {
                addProperty("battery", percent)
                addProperty("charging", charging)
            }
            // last_sync_at is sent only when a sync time is known.
            if (lastSyncAt > 0) addProperty("last_sync_at", iso(lastSyncAt))
        }

    /** Le contact et l'état remontés par le serveur, ou null sans contact daté. */
    fun remote(o: JsonObject?, parse: (String?) -> Long?): Remote? {
        if (o == null) return null
        // A missing, unparsable or non-positive "at" returns null from the whole function, not
        // just for this field.
        return Remote(
            at = parse(remoteString(o, "at"))?.takeIf { it > 0 } ?: return null,
            battery = o.get("battery")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                ?.asInt
                ?.takeIf { it in 0..100 },
            charging = o.get("charging")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                ?.asBoolean,
            lastSyncAt = parse(remoteString(o, "last_sync_at")) ?: 0,
            by = remoteString(o, "by"),
        )
    }

    /**
     * Accepts strings and numbers as text; objects, arrays and JSON null give null.
     */
    private fun remoteString(o: JsonObject, key: String): String? =
        o.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Formatted in UTC, where the XXX offset prints as "Z"; a new formatter is built on every
     * call.
     */
    fun iso(at: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).also {
            it.timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(at))
}
