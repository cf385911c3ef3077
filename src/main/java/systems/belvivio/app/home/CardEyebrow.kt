/*
 * Builds the card's identity line: a display name, a battery reading kept only while it is fresh,
 * and one sentence for screen readers. `name` uses the trimmed nickname unless it is blank or an
 * old card name, and otherwise falls back to the default label plus the serial tail. `parts` takes
 * that name and applies one freshness test to set battery, charging and low together. `spoken`
 * then reads a Parts back aloud.
 */
package systems.belvivio.app.home

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recorder.LegacyNames

/**
 * Identité de la carte : « nom · batterie », parole comprise.
 * Texte pur, sans état.
 */
object CardEyebrow {

    /** Le nom donné, sinon le nom par défaut suivi de la fin du numéro de série. */
    fun name(nickname: String?, serialTail: String?): String =
        nickname?.trim()?.takeIf { it.isNotEmpty() && !LegacyNames.isOldCardName(it) }
            ?: listOfNotNull(
                DEFAULT,
                serialTail?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")

    /** Ce qui coule sous le nom : le niveau seul, en clair, et la charge si elle court. */
    fun parts(
        nickname: String?,
        serialTail: String?,
        facts: RecorderGlance.Facts,
        now: Long,
    ): Parts {
        val level = facts.level
        // Un relevé de plus d'un jour n'est plus affiché.
        val usable = level in 0..100 && facts.batteryAt > 0 &&
            now - facts.batteryAt <= 86_400_000L
        // With level 15 read an hour ago and not charging, battery is set and low is true; a
        // reading 25 hours old, or a batteryAt of 0, clears battery and both flags.
        return Parts(
            name = name(nickname, serialTail),
            battery = if (usable) L.percent(level) else null,
            charging = usable && facts.charging,
            low = usable && !facts.charging && level < 20,
        )
    }

    /** Phrase unique pour les lecteurs d'écran. */
    fun spoken(p: Parts) = listOfNotNull(
        p.name,
        p.battery?.let { if (p.charging) "$it, en charge" else it },
    ).joinToString(", ")

    val DEFAULT: String
        get() = L.t(R.string.admin_activity_carte)

    data class Parts(
        val name: String,
        /** Le niveau seul, ou null sans relevé frais. */
        val battery: String?,
        val charging: Boolean,
        val low: Boolean,
    )
}
