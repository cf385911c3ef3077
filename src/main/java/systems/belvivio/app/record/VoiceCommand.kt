/*
 * Maps incoming voice-assistant intents to a start, stop or no-op request, matching a free-text
 * feature extra by word roots when needed. A separate decision then says what a start request
 * leads to, given the link state, an ongoing recording and microphone permission.
 */
package systems.belvivio.app.record

/**
 * Interprète les demandes d'enregistrement venues d'un assistant vocal.
 */
object VoiceCommand {

    /** Fonctions reconnues telles quelles. */
    const val FEATURE_START = "record_now"
    const val FEATURE_STOP = "record_stop"

    /** Actions des intents vocaux, et l'extra qui porte la fonction demandée. */
    const val ACTION_START = "systems.belvivio.app.voice.START"
    const val ACTION_STOP = "systems.belvivio.app.voice.STOP"
    const val ACTION_FEATURE = "systems.belvivio.app.voice.FEATURE"
    const val EXTRA_FEATURE = "feature"

    enum class Ask { START, STOP, NONE }

    /**
     * Demande portée par une action et, pour [ACTION_FEATURE], par sa fonction.
     */
    fun of(action: String?, feature: String?): Ask = when (action) {
        // Only the generic feature action looks at the extra. An unknown or null action gives
        // NONE.
        ACTION_START -> Ask.START
        ACTION_FEATURE -> feature(feature)
        ACTION_STOP -> Ask.STOP
        else -> Ask.NONE
    }

    /**
     * Racines de mots qui demandent de démarrer ou d'arrêter.
     */
    private val START_WORDS = listOf("enregistr", "record", "démarr", "demarr", "start", "lance")
    private val STOP_WORDS = listOf("arrêt", "arret", "stop", "termin", "envoi", "envoy", "send")

    private fun feature(raw: String?): Ask {
        // A null feature means NONE. The text is trimmed and lowercased, but accents are kept,
        // which is why the roots list both accented and plain spellings.
        val what = raw?.trim()?.lowercase() ?: return Ask.NONE
        // Stop is tested first, so text holding both kinds of root, such as "stop recording",
        // gives STOP. The roots are substrings, so they match inside longer words.
        if (what == FEATURE_STOP || STOP_WORDS.any { it in what }) return Ask.STOP
        if (what == FEATURE_START || START_WORDS.any { it in what }) return Ask.START
        return Ask.NONE
    }

    /**
     * The order sets the priority: an unlinked app wins even while recording, and an ongoing
     * recording wins over a missing microphone permission. For example, linked, not recording and
     * without the microphone gives ASK_MICROPHONE.
     */
    fun start(linked: Boolean, recording: Boolean, microphone: Boolean): Start = when {
        !linked -> Start.LINK_FIRST
        recording -> Start.ALREADY
        !microphone -> Start.ASK_MICROPHONE
        else -> Start.RECORD
    }

    enum class Start {
        /** Lié, micro autorisé, rien en cours : on enregistre. */
        RECORD,
        /** Déjà en cours. */
        ALREADY,
        /** Application non liée. */
        LINK_FIRST,
        /** Permission du micro à demander. */
        ASK_MICROPHONE
    }
}
