/*
 * Scrubs log text. Caller-supplied secrets are replaced literally first. Three patterns then mask
 * bearer tokens, the values of sensitive fields and an eight-character c= link parameter, each
 * keeping its label so the reader still sees what was hidden.
 */
package systems.belvivio.app.settings

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Masque dans un texte de journal les secrets connus et ce que les champs sensibles laissent voir.
 */
object Diagnostics {

    /** Un champ sensible (jeton, en-tête d'autorisation, cookie) suivi de sa valeur : seule la valeur est masquée. */
    private val FIELD = Regex("""(?i)(?<![A-Za-z0-9])(token|authorization|cookie|cf_authorization)(\s*["']?\s*[:=]\s*["']?)[^\s"',;&]+""")

    /** Un code de huit caractères passé en paramètre `c` d'un lien : seul le code est masqué. */
    private val PAIR_CODE = Regex("""(?i)([?&]c=)[A-Za-z0-9]{8}""")

    /** En dessous de cette longueur, un secret risque de n'être qu'un mot ordinaire d'une ligne. */
    private const val MIN_SECRET = 6

    /**
     * Fetched anew on every access rather than stored once.
     */
    private val MASK get() = L.t(R.string.coffre_files_masque)
    private val BEARER = Regex("""(?i)\bbearer\s+[^\s"',;]+""")

    /** [text] nettoyé : chaque [secrets] remplacé, puis masqué ce qu'un champ sensible laisse voir. */
    fun redact(text: String, secrets: Collection<String>): String {
        // Le plus long d'abord : masquer un secret court entamerait celui qui le contient.
        var out = secrets.map { it.trim() }
            .filter { it.length >= MIN_SECRET }
            .sortedByDescending { it.length }
            .fold(text) { t, s -> t.replace(s, MASK) }
        // The patterns run after the literal pass and also cover secrets shorter than six
        // characters, which the filter drops.
        out = BEARER.replace(out) { "Bearer $MASK" }
        // Groups 1 and 2 keep the field name and its separator, so "Cookie: sid=x1" becomes
        // "Cookie: " followed by the mask.
        out = FIELD.replace(out) { "${it.groupValues[1]}${it.groupValues[2]}$MASK" }
        return PAIR_CODE.replace(out) { it.groupValues[1] + MASK }
    }
}
