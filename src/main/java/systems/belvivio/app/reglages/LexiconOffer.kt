/*
 * Decides whether a space should be offered the lexicon, and why, then turns that reason into
 * localized strings for title, message and action. reason() first drops dismissed, read-only and
 * sealed cases. Theme spaces qualify only when empty, while other spaces qualify through a
 * repeated correction. Dismissed space ids persist in private shared preferences, so callers read
 * them with dismissed() before calling reason(), and record a refusal with dismiss().
 */
package systems.belvivio.app.reglages

import android.content.Context
import systems.belvivio.app.L
import systems.belvivio.app.R

/** L'espace courant doit-il offrir le lexique ? */
object LexiconOffer {
    private const val PREFS = "lexicon_offers"
    private const val DISMISSED = "dismissed"

    /** Nombre de fois qu'une même correction doit revenir avant d'offrir le lexique. */
    const val MIN_CORRECTIONS = 3

    sealed class Reason {
        /** Le lexique de l'espace n'a aucune entrée et aucun contexte. */
        object Empty : Reason()

        /** La même correction, [word], est revenue [count] fois. */
        data class Repeated(val word: String, val count: Int) : Reason()
    }

    /**
     * Pourquoi offrir le lexique ici, ou [null] : rien si l'offre a déjà été refusée pour cet espace,
     * si le lexique de l'espace est en lecture seule, ou si le conclave est scellé.
     */
    fun reason(
        space: ThemeSpaces.Space, lexicon: String?, context: Int, sealed: Boolean,
        corrections: List<CorrectionsMemory.Transition>, dismissed: Set<String>,
    ): Reason? {
        if (space.id in dismissed) return null
        if (space.lexicon == ThemeSpaces.Right.READ) return null
        if (sealed) return null
        val text = lexicon.orEmpty()
        // Theme spaces never look at corrections: one written line or a nonzero context already
        // returns null.
        if (space.isTheme) {
            return if (entries(text) == 0 && context == 0) Reason.Empty else null
        }
        // Comparaison sans tenir compte de la casse : la correction la plus fréquente absente du lexique.
        val lower = text.lowercase()
        // With counts 2, 3 and 5 whose meanings are absent from the text, only 3 and 5 pass and 5
        // wins. The absence test is a substring match on the whole lowercased lexicon.
        return corrections
            .filter { it.count >= MIN_CORRECTIONS && it.means.isNotBlank() && it.means.lowercase() !in lower }
            .maxByOrNull { it.count }
            ?.let { Reason.Repeated(it.means.trim(), it.count) }
    }

    /** Entrées réellement écrites, en ignorant les lignes vides et les en-têtes « # ». */
    fun entries(text: String): Int = text.lines().count { it.isNotBlank() && !it.trimStart().startsWith("#") }

    fun title() = L.t(R.string.lexicon_offer_title)
    fun said(r: Reason) = when (r) {
        Reason.Empty -> L.t(R.string.lexicon_offer_empty)
        is Reason.Repeated -> L.plural(R.plurals.lexicon_offer_repeated, r.count, r.word, r.count)
    }
    fun assistant() = L.t(R.string.lexicon_offer_assistant)
    fun action(r: Reason) = when (r) {
        Reason.Empty -> L.t(R.string.lexicon_offer_import)
        is Reason.Repeated -> L.t(R.string.lexicon_offer_open)
    }

    fun dismissed(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(DISMISSED, emptySet()).orEmpty()

    /**
     * Writes back a new set holding the old ids plus this one; apply() commits asynchronously.
     */
    fun dismiss(ctx: Context, space: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(DISMISSED, dismissed(ctx) + space).apply()
}
