/*
 * The languages of live dictation. A stored tag resolves to its language; nothing stored means
 * AUTO where the phone can detect the language (API 34), else the first French or English system
 * locale. A session starts in the language last heard, else from the system locales.
 */
package systems.belvivio.app.record

import systems.belvivio.app.L
import systems.belvivio.app.R

/** Langue de la dictée en direct ; [tag] est l'étiquette BCP 47 donnée au reconnaisseur. */
enum class LiveLanguage(val tag: String) {
    FRENCH("fr-FR"),
    ENGLISH("en-US"),
    AUTO("auto");

    /** The language's name in messages about its dictation model. */
    val dictation: String
        get() = L.t(when (this) {
            FRENCH -> R.string.live_language_french
            ENGLISH -> R.string.live_language_english
            AUTO -> R.string.live_language_auto
        })

    companion object {
        /** The language of a tag ("fr", "fr-CA", "en-GB", "auto"), or null. */
        fun of(tag: String?): LiveLanguage? {
            val t = tag?.trim()?.lowercase() ?: return null
            return when {
                t == AUTO.tag -> AUTO
                t == "fr" || t.startsWith("fr-") || t.startsWith("fr_") -> FRENCH
                t == "en" || t.startsWith("en-") || t.startsWith("en_") -> ENGLISH
                else -> null
            }
        }

        private fun fromLocales(locales: List<String>): LiveLanguage =
            locales.firstNotNullOfOrNull { of(it)?.takeIf { l -> l != AUTO } } ?: ENGLISH

        /** The chosen mode: the stored one, AUTO only where possible, else from the locales. */
        fun resolve(tag: String?, locales: List<String>, autoPossible: Boolean): LiveLanguage {
            val stored = of(tag)
            return when {
                stored == null || stored == AUTO -> if (autoPossible) AUTO else fromLocales(locales)
                else -> stored
            }
        }

        /** The language a session starts in: the last one heard, else the system's. */
        fun start(lastTag: String?, locales: List<String>): LiveLanguage =
            of(lastTag)?.takeIf { it != AUTO } ?: fromLocales(locales)
    }
}
