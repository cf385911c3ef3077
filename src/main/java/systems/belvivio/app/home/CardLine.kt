/*
 * Formats the card's status line and its screen-reader forms from plain values, with the current
 * time always passed in. Two battery paths coexist. CardEyebrow.Parts, whose battery text is
 * already formatted, feeds lead, text, spoken and the Parts overload of battery. Battery, built by
 * battery(level, charging, at, now) under the same one-day freshness rule, feeds batteryText,
 * batteryState, titled, batterySpoken and spokenRow, where a null Battery reads as offline. read
 * and lastRetrieved turn timestamps into short labels, and idle joins the waiting text with the
 * last retrieval.
 */
package systems.belvivio.app.home

import java.util.Calendar
import java.util.TimeZone

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recorder.CardContact

/**
 * Ligne d'état de la carte : nom, batterie, lecture, attente.
 * Fonctions pures : le temps y est une donnée, pas une lecture.
 */
object CardLine {
    /** Seuil sous lequel la batterie est dite faible. */
    const val LOW_BATTERY = 20

    const val SEPARATOR = " · "
    /**
     * Milliseconds in one day; it serves both as the freshness limit for a battery reading and as
     * the width of a local calendar day in read.
     */
    private const val DAY = 86_400_000L

    /** Le nom suivi du niveau de batterie, s'il est connu. */
    fun lead(p: CardEyebrow.Parts): String =
        listOfNotNull(p.name, p.battery).joinToString(" ")

    /** Le nom et la batterie, puis ce que la carte fait. */
    fun text(p: CardEyebrow.Parts, state: String): String = lead(p) + SEPARATOR + state

    /** Le tout, d'une traite, pour le lecteur d'écran. */
    fun spoken(p: CardEyebrow.Parts, state: String, read: String?) = listOfNotNull(
        CardEyebrow.spoken(p),
        state,
        read?.let { "lue $it" },
    ).joinToString(", ")

    /** L'heure si la lecture est d'aujourd'hui, « hier » d'un jour, la date au-delà. */
    fun read(at: Long, now: Long, zone: TimeZone = TimeZone.getDefault()): String? {
        // A timestamp of zero or below means the card was never read, so there is no label.
        if (at <= 0L) return null
        val read = Calendar.getInstance(zone).apply { timeInMillis = at }
        // Each instant is shifted by its own zone offset before dividing, so days counts local
        // midnights crossed. In UTC+1, a read at 23:30 and now at 00:10 the next day give 1, even
        // though only 40 minutes passed.
        val days = Math.floorDiv(now + zone.getOffset(now), DAY) -
            Math.floorDiv(at + zone.getOffset(at), DAY)
        val clock = "%02d:%02d".format(
            read.get(Calendar.HOUR_OF_DAY), read.get(Calendar.MINUTE),
        )
        // A days value of 0 gives the bare clock and 1 gives the clock inside the yesterday
        // string. Two days or more, and a negative value from a read in the future, fall through
        // to day/month.
        return when (days) {
            0L -> clock
            1L -> L.t(R.string.card_line_hier, clock)
            else -> "%02d/%02d".format(
                read.get(Calendar.DAY_OF_MONTH),
                read.get(Calendar.MONTH) + 1,
            )
        }
    }

    /** L'état, suivi entre parenthèses de la lecture si elle est connue. */
    fun status(state: String, read: String?) = if (read != null) "$state ($read)" else state

    /** Le niveau, avec la mention de charge si elle court ; null sans relevé. */
    fun battery(p: CardEyebrow.Parts): String? =
        p.battery?.let { if (p.charging) L.t(R.string.card_line_en_charge, it) else it }

    /** Le transfert en cours, avec sa position si le total est connu. */
    fun transfer(done: Int, total: Int): String = if (total <= 0)
        /**
         * With no known total, the text carries no position. Otherwise done is treated as
         * zero-based: done 0 of 5 shows 1, and done 7 of 5 is clamped to 5.
         */
        L.t(R.string.card_line_transfert_cours)
    else
        L.t(R.string.card_line_transfert_cours_sur, (done + 1).coerceIn(1, total), total)

    /** Ce qui attend d'être chargé sur la carte, ou ce qui reste à vérifier. */
    fun waiting(count: Int, unverified: Int = 0): String = when {
        // Items waiting to be loaded take precedence over items left to verify, so unverified only
        // shows when count is zero or below; when both are zero, the nothing-waiting text is used.
        count > 0 -> L.t(R.string.card_line_en_attente, count)
        unverified > 0 -> L.t(R.string.card_backlog_verifier, unverified)
        else -> L.t(R.string.card_line_rien_en_attente)
    }

    /** Depuis quand la carte a été lue ; null sans lecture. */
    fun lastRetrieved(at: Long, now: Long, zone: TimeZone = TimeZone.getDefault()): String? =
        if (at <= 0L) null else CardContact.whenAfter(at, now, zone)

    /** L'attente suivie de la dernière lecture, avec une majuscule ; null si rien à dire. */
    fun idle(waiting: String?, lastSyncAt: Long, now: Long, zone: TimeZone = TimeZone.getDefault()): String? =
        listOfNotNull(waiting, lastRetrieved(lastSyncAt, now, zone))
            .joinToString(SEPARATOR)
            .ifEmpty { null }
            ?.replaceFirstChar { it.titlecase(L.locale()) }

    /** Le relevé frais de la carte, ou null au-delà d'un jour : silence plutôt que faux. */
    fun battery(level: Int, charging: Boolean, at: Long, now: Long): Battery? =
        if (level !in 0..100 || at <= 0L || now - at > DAY) null
        else Battery(level, charging)

    /** Niveau de batterie relevé et état de charge. */
    data class Battery(val level: Int, val charging: Boolean) {
        // A charging card is never low, and the limit is strict: level 20 is not low, 19 is.
        val low get() = !charging && level < LOW_BATTERY
    }

    /** Le pourcentage, « hors ligne » sans relevé. */
    fun batteryText(b: Battery?): String =
        b?.let { L.percent(it.level) } ?: L.t(R.string.card_line_hors_ligne)

    /** Le pourcentage, avec la mention de charge, ou « hors ligne » sans relevé. */
    fun batteryState(b: Battery?): String = when {
        // A missing reading shows as offline rather than a percentage, matching batteryText and
        // batterySpoken.
        b == null -> L.t(R.string.card_line_hors_ligne)
        b.charging -> L.t(R.string.card_line_en_charge, L.percent(b.level))
        else -> L.percent(b.level)
    }

    /** Le nom suivi de l'état de la batterie, un contact comme un autre. */
    fun titled(name: String, b: Battery?): String = name + SEPARATOR + batteryState(b)

    /** L'état de la batterie pour les lecteurs d'écran. */
    fun batterySpoken(b: Battery?): String = when {
        b == null -> L.t(R.string.card_line_hors_ligne)
        b.charging -> L.t(R.string.card_contact_batterie_charge, L.percent(b.level))
        else -> L.t(R.string.card_contact_batterie, L.percent(b.level))
    }

    /** Le nom, la seconde ligne et la batterie d'un trait, pour le lecteur d'écran. */
    fun spokenRow(name: String, second: String?, battery: Battery?) = listOfNotNull(
        name,
        second,
        batterySpoken(battery),
    ).joinToString(", ")
}
