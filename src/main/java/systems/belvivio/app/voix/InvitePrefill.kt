/*
 * Works out the name, first name, last name and email to suggest for a meeting voice, using only
 * its label and earlier invitations. realName rejects placeholder labels, split cuts the kept name
 * at its first whitespace, and fold puts both sides in a lowercase, unaccented form. of chains
 * them: an exact folded match on the full name wins, and a first-name match is tried only when
 * there is no last name and it leads to a single address.
 */
package systems.belvivio.app.voix

import java.text.Normalizer

/**
 * Décide les valeurs proposées à l'animateur quand il envoie une invitation à une
 * voix d'une réunion. L'objectif est qu'il ait à saisir le moins possible.
 *
 * Le nom de la voix est le seul indice dont on dispose. Une étiquette provisoire
 * (`SPEAKER_01`, « Voix N », « Speaker N ») ne dit personne ; un nom saisi à la main,
 * lui, mérite d'être réutilisé.
 *
 * L'e-mail vient des invitations déjà connues : on retrouve sous quel nom chaque
 * adresse a été invitée, ce qui épargne de la retaper.
 */
object InvitePrefill {
    data class Prefill(
        val name: String?,
        val firstName: String?,
        val lastName: String?,
        val email: String?,
    )

    /** Une invitation déjà envoyée : un nom de voix et l'e-mail auquel elle a été
     *  envoyée. */
    data class Known(val name: String?, val email: String?)

    /** Le nom de la voix, s'il dit effectivement quelqu'un — `null` dans le cas
     *  contraire (étiquette de machine, libellé neutre, valeur vide). */
    fun realName(name: String?): String? {
        /**
         * Blank input, a SPEAKER_ prefix, "Voix" alone or followed by a number, and anything
         * starting with "Speaker" plus digits give null; "Speaker 2 bis" is rejected too, because
         * that pattern is only anchored at the start.
         */
        val trimmed = name?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        if (trimmed.startsWith("SPEAKER_")) return null
        if (Regex("""^Voix(\s+\d+)?$""").matches(trimmed)) return null
        if (Regex("""^Speaker \d+""").containsMatchIn(trimmed)) return null
        return trimmed
    }

    /**
     * Prénom et nom proposés pour [name] : le premier mot fournit le prénom, le
     * reste le nom. `null, null` quand le nom ne dit personne.
     */
    fun split(name: String?): Pair<String?, String?> {
        // Empty pieces are dropped, so "  Jean  Paul Dupont " gives Jean and "Paul Dupont", and a
        // single word leaves the last name null.
        val parts = name?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }.orEmpty()
        if (parts.isEmpty()) return null to null
        val first = parts.first()
        val last = parts.drop(1).joinToString(" ").ifEmpty { null }
        return first to last
    }

    /** Réduit un nom à ses mots sans accents, en minuscules : c'est la forme sous
     *  laquelle on compare deux libellés sans se laisser dicter par la casse, les
     *  accents ou la ponctuation. */
    fun fold(text: String): String {
        // NFD splits accented letters into a base letter plus combining marks, which are then
        // stripped; for example "Éloïse D'Arc" folds to "eloise d arc".
        val unaccented = Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
        return unaccented.lowercase()
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    }

    /**
     * Tout ce qu'on peut proposer automatiquement à partir du nom de [voiceName] et des
     * invitations déjà connues. Un champ vide reste vide : on ne devine jamais.
     */
    fun of(voiceName: String?, known: List<Known>): Prefill {
        val name = realName(voiceName) ?: return Prefill(null, null, null, null)
        val (first, last) = split(name)

        // Only known invitations with a name and a valid email can be suggested, which is what
        // makes the later !! on name and email hold.
        val usable = known.filter { it.name != null && it.email?.let(VoixApi::validEmail) == true }
        val folded = fold(name)

        // Même prénom, et même nom quand il y en a un : on compare après avoir retiré
        // la casse, les diacritiques et la ponctuation des deux côtés.
        val exact = usable.firstOrNull { fold(it.name!!) == folded }

        // Sans nom de famille, on se rabat sur le prénom — à condition qu'il n'y ait
        // pas à le départager entre plusieurs adresses différentes, auquel cas aucune
        // proposition ne vaudrait mieux qu'une autre.
        val byFirst = if (exact == null && last == null) {
            usable
                .filter { fold(split(it.name).first ?: "") == folded }
                .distinctBy { it.email!!.trim().lowercase() }
                .singleOrNull()
        } else null

        val email = (exact ?: byFirst)?.email?.trim()
        return Prefill(name, first, last, email)
    }
}
