/*
 * Smooths per-utterance language margins into a steady dictation language. It switches at once on
 * the first usable reading, then only after a run of readings leaning the other way.
 */
package systems.belvivio.app.record

/**
 * Le choix de la langue de dictée.
 *
 * - une lecture trop faible ([WEAK]) garde la langue courante ;
 * - la première lecture assez forte décide aussitôt ;
 * - ensuite, il faut [STREAK] lectures de suite vers l'autre langue, ou
 *   [STRONG_STREAK] lectures fortes ([STRONG]), pour changer.
 */
class LanguageChooser(start: LiveLanguage) {

    var current: LiveLanguage = start
        private set

    private var leaning = 0
    private var strongLeaning = 0

    /** [margin] : la lecture de la parole la plus récente ; +français/-anglais. */
    fun choose(margin: Double): LiveLanguage {
        val lean = if (margin >= 0) LiveLanguage.FRENCH else LiveLanguage.ENGLISH
        // Weak readings return before any counter changes, so they neither break nor extend a run
        // toward the other language.
        if (kotlin.math.abs(margin) < WEAK) return current
        val wasDecided = decided
        decided = true
        // A reading toward the current language resets both runs, so an interrupted run starts
        // over.
        if (lean == current) {
            leaning = 0
            strongLeaning = 0
            return current
        }
        if (!wasDecided) return switchTo(lean)
        // Starting from FRENCH, three readings of -0.3 switch on the third, while two readings of
        // -0.5 or lower switch on the second.
        leaning++
        if (kotlin.math.abs(margin) >= STRONG) strongLeaning++
        return if (leaning >= STREAK || strongLeaning >= STRONG_STREAK) switchTo(lean) else current
    }

    private var decided = false
    private fun switchTo(l: LiveLanguage): LiveLanguage {
        current = l
        leaning = 0
        strongLeaning = 0
        return l
    }

    companion object {
        /** En dessous, la lecture ne compte pas. */
        const val WEAK = 0.2

        /** Au-delà, une lecture est forte. */
        const val STRONG = 0.5
        const val STRONG_STREAK = 2

        /** Lectures de suite vers l'autre langue qu'il faut pour changer. */
        const val STREAK = 3

        /** Sans lecture assez forte, on garde [current]. */
        fun best(margin: Double, current: LiveLanguage): LiveLanguage =
            if (kotlin.math.abs(margin) < WEAK) current
            else if (margin >= 0) LiveLanguage.FRENCH else LiveLanguage.ENGLISH
    }
}
