/*
 * Scores whether a text leans French or English. It lowercases and tokenizes the text, gives each
 * word a vote from elision or contraction patterns or the two word lists, adds a half vote for
 * French accents, and scales the normalized difference down for very short texts. `plain` strips
 * accents on its own and is not used by the scoring.
 */
package systems.belvivio.app.record

import java.text.Normalizer

/**
 * Estime si un texte est en français ou en anglais d'après son vocabulaire.
 */
object TextLanguage {

    /** Mots courants du français. */
    private val french = setOf(
        "le", "la", "les", "de", "des", "du", "un", "une", "et", "est", "sont",
        "que", "qui", "quoi", "pas", "pour", "dans", "sur", "ce", "cette", "ces",
        "il", "elle", "ils", "elles", "on", "nous", "vous", "je", "tu", "ne",
        "au", "aux", "avec", "mais", "ou", "donc", "car", "par", "plus", "tout",
        "tous", "très", "bien", "oui", "non", "merci", "alors", "voilà", "aussi",
        "encore", "faut", "fait", "faire", "être", "avoir", "son", "sa", "ses",
        "mon", "ma", "mes", "ton", "ta", "tes", "notre", "nos", "votre", "vos",
        "leur", "leurs", "comme", "quand", "où", "même", "après", "avant", "chez",
        "sans", "sous", "entre", "deux", "trois", "était", "sera", "peut", "doit",
        "va", "vais", "suis", "es", "ont", "avez", "avons", "ça", "cela", "ceci",
        "lui", "eux", "moi", "toi", "si", "bon", "bonjour", "d'accord"
    )

    /**
     * Words in `shared` are skipped before either list is checked, so entries that also appear
     * there never vote.
     */
    private val english = setOf(
        "the", "a", "an", "and", "is", "are", "was", "were", "of", "to", "in",
        "on", "for", "with", "that", "this", "these", "those", "it", "we", "you",
        "i", "he", "she", "they", "not", "be", "been", "have", "has", "had", "do",
        "does", "did", "what", "which", "who", "can", "will", "would", "should",
        "could", "our", "your", "their", "my", "his", "her", "there", "here", "so",
        "but", "or", "if", "at", "by", "from", "as", "about", "just", "yes", "no",
        "okay", "ok", "thanks", "thank", "let's", "let", "get", "go", "going",
        "all", "more", "some", "any", "how", "when", "where", "why", "up", "out",
        "into", "over", "after", "before", "now", "then", "than", "also", "still",
        "only", "very", "well", "right", "sure", "think", "need", "want", "know",
        "see", "look", "next", "last", "one", "two", "three"
    )

    /** Mots communs aux deux langues, qui ne comptent pas. */
    private val shared = setOf("on", "a", "si", "son", "ma", "me", "ou", "plus", "point")

    /**
     * Mots d'un texte, en minuscules et sans ponctuation.
     *
     * L'apostrophe courbe devient droite et reste dans le mot ; une apostrophe
     * seule n'est pas un mot.
     */
    fun words(text: String): List<String> {
        // Normalizing the curly apostrophe lets "l’" and "l'" hit the same elision and contraction
        // patterns.
        val lower = text.lowercase().replace('\u2019', '\'')
        // Any run of characters other than letters, digits or apostrophes splits the text. For
        // example, "L’équipe, c'est prêt !" gives l'équipe, c'est and prêt, and the empty trailing
        // piece is filtered out.
        return lower.split(Regex("[^\\p{L}\\p{N}']+")).filter { it.isNotEmpty() && it != "'" }
    }

    /**
     * Marge de langue d'un texte, de -1 à 1, positive pour le français.
     *
     * Elle est atténuée pour les textes de moins de [FULL_WORDS] mots. Les accents
     * comptent pour le français ; les mots communs aux deux langues ne comptent pas.
     */
    fun margin(text: String): Double {
        val tokens = words(text)
        if (tokens.isEmpty()) return 0.0

        var fr = 0.0
        var en = 0.0
        // Each word casts at most one full vote, checked in order: French elision, English
        // contraction, French list, then English list. An accented letter separately adds 0.5 to
        // French, so "prêt" earns 0.5 on its own.
        for (w in tokens) {
            // Because this comes before the accent check, shared words get no accent bonus either.
            if (w in shared) continue
            // Élision française : `l'`, `qu'`, `d'`…
            if (w.matches(Regex("^(l|d|qu|n|s|j|c|m|t|jusqu|lorsqu|puisqu)'\\p{L}+"))) fr++
            // Contractions anglaises.
            else if (w.endsWith("n't") || w.endsWith("'s") || w.endsWith("'re") ||
                w.endsWith("'ll") || w.endsWith("'ve") || w.endsWith("'m")
            ) en++
            else if (w in french) fr++
            else if (w in english) en++
            if (w.any { it in "éèêàâçùûîïôœë" }) fr += 0.5
        }

        // For example, with "l'équipe c'est prêt", l'équipe scores 1.5, c'est scores 1 and prêt
        // scores 0.5. That gives fr 3 and en 0, so the ratio is 1, times 3/4 for three tokens,
        // which is 0.75.
        val votes = fr + en
        // A text with words but no recognized vote is as neutral as an empty one.
        if (votes == 0.0) return 0.0
        // Pondéré par le nombre de mots, jusqu'à FULL_WORDS.
        return ((fr - en) / votes) * minOf(1.0, tokens.size / FULL_WORDS.toDouble())
    }

    /** Nombre de mots à partir duquel la marge n'est plus atténuée. */
    const val FULL_WORDS = 4

    /**
     * Retire les accents.
     */
    fun plain(s: String): String {
        // NFD splits an accented letter into a base letter plus combining marks, and removing
        // \p{M} keeps only the base, so "é" becomes "e". Letters with no decomposition, such as
        // "œ", stay as they are.
        val decomposed = Normalizer.normalize(s, Normalizer.Form.NFD)
        return decomposed.replace(Regex("\\p{M}+"), "")
    }
}
