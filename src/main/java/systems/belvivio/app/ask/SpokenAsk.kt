/*
 * Pure helpers that decide whether and how an answer is spoken, with no Android dependency. gate
 * ranks the reasons to refuse, spoken reshapes answer text for speech, and people turns recording
 * metadata into the names offered as chips. The action and extras carry a shortcut's question and
 * person into dictation.
 */
package systems.belvivio.app.ask

import java.text.Collator
import java.util.Locale

/**
 * Le quand et le quoi d'une question prononcée, loin d'Android.
 *
 * Le tiroir prononce la réponse plutôt que de l'afficher.
 */
object SpokenAsk {

    /** L'action que pose un raccourci pour ouvrir la dictée tout de suite. */
    const val ACTION_ASK = "systems.belvivio.app.ask.VOICE"
    const val EXTRA_QUESTION = "question"
    const val EXTRA_PERSON = "person"

    /** Verrouillé ou en voiture, la réponse est seulement prononcée. */
    fun spokenOnly(locked: Boolean, inCar: Boolean): Boolean = locked || inCar

    enum class Gate { ANSWER, NOT_LINKED, OFF, UNLOCK, EMPTY }

    /**
     * Ce que le tiroir a le DROIT de répondre, pas ce qu'il est capable.
     */
    fun gate(
        linked: Boolean,
        enabled: Boolean,
        keysReadable: Boolean,
        indexed: Boolean,
        locked: Boolean,
        inCar: Boolean,
        askOnOpen: Boolean,
    ): Gate = when {
        // The first match wins, and unreadable keys outrank everything, so a device that is both
        // unlinked and unreadable reports UNLOCK, not NOT_LINKED.
        !keysReadable -> Gate.UNLOCK
        !linked -> Gate.NOT_LINKED
        !enabled -> Gate.OFF
        // In the car a locked device may still answer; elsewhere, asking on open needs an unlock
        // first.
        locked && askOnOpen && !inCar -> Gate.UNLOCK
        !indexed -> Gate.EMPTY
        else -> Gate.ANSWER
    }

    /**
     * Ce que le tiroir dit, pas ce que l'écran montre.
     *
     * On coupe ce qui ne se prononce pas (`[12]`, l'emphase et le titrage du markdown) et on tient
     * les réponses longues à une limite, au point le plus proche d'une fin de phrase plutôt qu'au
     * milieu d'un mot.
     */
    fun spoken(text: String, limit: Int = 320): String {
        // Example: "Voir [1, 2] **ceci**." becomes "Voir ceci.", because the citation pattern also
        // removes the space before the bracket.
        val clean = text
            .replace(Regex("\\s*\\[\\d+(?:\\s*,\\s*\\d+)*]"), "")
            .replace(Regex("[*_#`]+"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
        if (clean.length <= limit) return clean

        val head = clean.take(limit)
        // With the default limit, a sentence end beyond index 106 (320 / 3) is kept with its mark;
        // an earlier one falls through to a word cut.
        val sentenceEnd = head.indexOfLast { it == '.' || it == '!' || it == '?' || it == '…' }
        // Une phrase entière avant la limite vaut mieux qu'un mot coupé en plein vol.
        if (sentenceEnd > limit / 3) return head.substring(0, sentenceEnd + 1)

        val wordEnd = head.lastIndexOf(' ')
        // Without a space after the first character the cut is hard, giving limit + 1 characters
        // once the ellipsis is added.
        val cut = if (wordEnd > 0) head.substring(0, wordEnd) else head
        return "$cut…"
    }

    /**
     * Les personnes qu'un chip peut nommer, triées dans l'ordre français.
     *
     * Plusieurs voix sous une même étiquette comptent une fois. Une étiquette trop courte, faite
     * de chiffres seuls ou anonyme n'est pas proposée.
     */
    fun people(metas: Collection<Ask.Meta>): List<String> {
        val seen = HashSet<String>()
        // Deduplication ignores case and keeps the first spelling met, before sorting. The
        // SECONDARY collator then ignores case but not accents.
        return metas.flatMap { it.participants }
            .asSequence()
            .map { it.trim() }
            .filter { it.length >= 2 && it.any { c -> !c.isDigit() } && !it.matches(ANONYMOUS) }
            .filter { seen.add(it.lowercase(Locale.ROOT)) }
            .sortedWith(Collator.getInstance(Locale.FRENCH).apply { strength = Collator.SECONDARY })
            .toList()
    }

    /**
     * Une étiquette faite d'un mot générique et d'un numéro facultatif n'est pas une personne.
     *
     * `speaker_1`, `Locuteur 2`, `Intervenant` désignent un tour de parole, pas quelqu'un.
     */
    private val ANONYMOUS = Regex(
        "^(speaker|intervenant|locuteur|participant|personne)[\\s_-]*\\d*$",
        RegexOption.IGNORE_CASE,
    )
}
