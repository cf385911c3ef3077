/*
 * Turns an old and a corrected transcript into replacement pairs that can be replayed on other
 * text, and then replays them. segments reads the JSON into Seg lists. classify compares the two
 * lists segment by segment: it uses a speaker map for voices and pureRuns (built on tokens,
 * replacedRuns and lcs) for words. It returns a Safe, or null when anything is doubtful.
 * Safe.pairs feeds rules, which compiles whole-word regexes with exact rules first, and applyRules
 * runs them in that order, each rule seeing the previous one's output.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import java.text.Normalizer

/**
 * Transcription corrigée -> paires « mots à remplacer » rejouables localement.
 *
 * On ne retient que les corrections SÛRES :
 *   - renommage de voix (speaker), cohérent sur tout le document ;
 *   - remplacements de mots obtenus par différence (LCS sur mots), chaque
 *     tronçon remplacé ne dépassant pas [MAX_RUN] mots.
 * Les insertions/suppressions de mots ne sont pas reprises. Si le nombre de
 * segments diffère ou si une correction n'est pas sûre, on s'abstient.
 */
object FollowReplace {
    /**
     * Largest token count on either side of one replaced run; a longer run makes pureRuns return
     * null, so classify abstains.
     */
    const val MAX_RUN = 6

    data class Seg(val start: String, val speaker: String, val text: String)
    /**
     * Named Pair, so inside this object the standard pair type must be written kotlin.Pair. exact
     * is set for voice renames, which are matched case-sensitively and written verbatim.
     */
    data class Pair(val from: String, val to: String, val exact: Boolean = false)

    // Lettre ou chiffre Unicode, ou soulignement : caractères d'un « mot ».
    private const val W = "\\p{L}\\p{N}_"
    /**
     * Strips only leading and trailing non-word runs, so "«bonjour,»" becomes "bonjour" while an
     * inner apostrophe, as in "l'eau", stays.
     */
    private val EDGE = Regex("^[^$W]+|[^$W]+$")
    /**
     * Includes Unicode separators, so non-breaking spaces also split words.
     */
    private val SPACE = Regex("[\\s\\p{Z}]+")

    /** Segments du tableau `segments` de [t], en Seg.
     *  Lit `speaker` ou, à défaut, `speaker_id` ; le texte est rogné. */
    fun segments(t: JsonObject?): List<Seg> {
        if (t == null) return emptyList()
        val arr = t.getAsJsonArray("segments") ?: return emptyList()
        // Only JSON primitives are read; objects, arrays and JSON null give null.
        fun str(o: JsonObject, k: String): String? =
            o.get(k)?.takeIf { it.isJsonPrimitive }?.asString
        return arr.mapNotNull {
            // Non-object entries are dropped, so list indexes can differ from array indexes.
            val o = it.takeIf { e -> e.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // start is the JSON text of the value, so a string keeps its quotes ("\"1.5\"") while
            // a number gives "1.5"; a missing start gives "".
            Seg(
                start = o.get("start")?.toString() ?: "",
                speaker = (str(o, "speaker").takeUnless { s -> s.isNullOrEmpty() }
                    ?: str(o, "speaker_id") ?: ""),
                text = (str(o, "text") ?: "").trim(),
            )
        }
    }

    // --- Tokenisation / différence ------

    /** Mot débarrassé de sa ponctuation de bord + sa forme normalisée
     *  (minuscules, NFC) servant à la comparaison. */
    data class Token(val raw: String, val n: String)

    // Clé de comparaison : minuscules puis forme NFC.
    fun tokens(text: String): List<Token> =
        text.split(SPACE).filter { it.isNotEmpty() }.mapNotNull { t ->
            val raw = t.replace(EDGE, "")
            // Lowercasing then NFC gives precomposed and decomposed accents the same key.
            val key = Normalizer.normalize(raw.lowercase(), Normalizer.Form.NFC)
            // A punctuation-only token such as "—" strips to empty and never takes part in the
            // diff.
            if (key.isNotEmpty()) Token(raw, key) else null
        }

    /**
     * Tronçons où l'ancien et le corrigé DIFFÈRENT, alignés par LCS sur les
     * clés ; seuls les tronçons non vides des deux côtés sont gardés. Texte
     * vide ou trop long (produit des nombres de mots > 40 000) : liste vide.
     */
    fun replacedRuns(before: String, after: String): List<kotlin.Pair<List<Token>, List<Token>>> {
        val a = tokens(before)            // ancien
        val b = tokens(after)             // corrigé
        if (a.isEmpty() || b.isEmpty()) return emptyList()
        // The dp table has (A+1)(B+1) cells, so this bound caps its memory; above it nothing is
        // reported.
        if (a.size * b.size > 40_000) return emptyList()

        val A = a.size; val B = b.size
        val dp = Array(A + 1) { IntArray(B + 1) }
        for (i in A - 1 downTo 0)
            for (j in B - 1 downTo 0)
                // dp[i][j] is the LCS length of the suffixes a[i..] and b[j..], filled from the
                // ends so the cells it reads are already set.
                dp[i][j] = if (a[i].n == b[j].n) dp[i + 1][j + 1] + 1
                           else maxOf(dp[i + 1][j], dp[i][j + 1])

        val runs = mutableListOf<kotlin.Pair<List<Token>, List<Token>>>()
        var delo = mutableListOf<Token>(); var dnew = mutableListOf<Token>()
        fun flush() {
            // A one-sided gap, meaning a pure insertion or deletion, is discarded here; pureRuns
            // detects that by counting.
            if (delo.isNotEmpty() && dnew.isNotEmpty()) runs.add(delo.toList() to dnew.toList())
            delo = mutableListOf(); dnew = mutableListOf()
        }
        var i = 0; var j = 0
        // A key match closes the open run. Otherwise a corrected token is taken when skipping it
        // keeps the LCS no shorter, else an old token. Example: "le chat noir" to "le chien noir":
        // after "le", chien is taken (dp[1][2]=1 ≥ dp[2][1]=1), then chat (dp[1][3]=0 <
        // dp[2][2]=1), and "noir" flushes ([chat],[chien]).
        while (i < A || j < B) {
            if (i < A && j < B && a[i].n == b[j].n) { flush(); i++; j++ }
            // match : le match se fait sur la clé normalisée, pas le mot affiché
            else if (j < B && (i >= A || dp[i][j + 1] >= dp[i + 1][j])) { dnew.add(b[j]); j++ }
            else { delo.add(a[i]); i++ }
        }
        // Closes a run still open at the end of both texts.
        flush()
        return runs
    }

    /** Longueur de la plus longue sous-suite commune. */
    private fun lcs(a: List<String>, b: List<String>): Int {
        if (a.isEmpty() || b.isEmpty()) return 0
        // Keeps one row only: cur[l+1] is the LCS of a[0..k] and b[0..l], so prev[b.size] ends as
        // the full length.
        var prev = IntArray(b.size + 1)
        for (k in a.indices) {
            val cur = IntArray(b.size + 1)
            for (l in b.indices) cur[l + 1] = if (a[k] == b[l]) prev[l] + 1 else maxOf(prev[l + 1], cur[l])
            prev = cur
        }
        return prev[b.size]
    }

    // --- Classification : paires rejouables localement -------------------------

    data class Safe(val voices: Map<String, String>, val words: List<kotlin.Pair<String, String>>) {
        /**
         * Voice renames come first as exact pairs, an order that rules keeps.
         */
        val pairs: List<Pair> get() = voices.map { Pair(it.key, it.value, exact = true) } +
            words.map { Pair(it.first, it.second, exact = false) }
    }

    /**
     * Paires SÛRES tirées d'une transcription ancien→corrigé de même nombre de
     * segments :
     *   - voix : seulement si le renommage est unique (une source → une cible)
     *     et que la source ne reste inchangée nulle part ailleurs ;
     *   - mots : seulement des tronçons remplacés (voir [pureRuns]), sans
     *     remplacement contradictoire, dont l'ancienne forme n'apparaît plus
     *     dans le texte corrigé.
     * Null si un segment modifié n'est pas sûr ou s'il n'y a rien à retenir.
     */
    fun classify(before: JsonObject, after: JsonObject) = classify(segments(before), segments(after))

    fun classify(old: List<Seg>, now: List<Seg>): Safe? {
        if (old.size != now.size) return null // re-découpage ou scission/fusion → abstention

        // Segments are paired by index.
        val changed = old.indices.filter { i ->
            old[i].speaker != now[i].speaker || old[i].text != now[i].text
        }

        // --- Voix : une source → une seule cible ---
        val speakerMap = linkedMapOf<String, String>() // source -> cible
        val speakerConflict = linkedSetOf<String>()
        for (i in changed) {
            val o = old[i].speaker; val n = now[i].speaker
            if (o == n) continue
            // A source seen with two targets is marked conflicting; the map keeps the last target,
            // but the conflict set excludes it later.
            if ((speakerMap[o] ?: n) != n) speakerConflict.add(o)
            speakerMap[o] = n
        }
        for (i in old.indices) {   // source restée inchangée ailleurs : renommage partiel
            // Example: speaker A becomes B in one segment but stays A in another, so A is dropped
            // from voices.
            if (speakerMap.containsKey(old[i].speaker) && now[i].speaker == old[i].speaker) {
                speakerConflict.add(old[i].speaker)
            }
        }
        // An empty source (neither speaker nor speaker_id) is never kept.
        val kept = speakerMap.filterKeys { it !in speakerConflict && it.isNotEmpty() }
        // A rename whose source or target is also part of another rename (swap or chain) is dropped.
        val voices = kept.filter { (o, n) -> n !in kept && o !in kept.values }

        // --- Mots : remplacements non ambigus ---
        val wordMap = linkedMapOf<String, String>(); val wordConflict = linkedSetOf<String>()
        // A null value means pureRuns refused that segment's text.
        val runsPerSeg = mutableMapOf<Int, List<kotlin.Pair<String, String>>?>()
        for (i in changed) {
            if (old[i].text == now[i].text) continue
            val runs = pureRuns(old[i].text, now[i].text)
            runsPerSeg[i] = runs
            runs?.forEach { (a, b) ->
                val k = a.lowercase()
                // Keyed by the lowercased old form, so "Chat"→"chien" and "chat"→"chat noir"
                // conflict.
                if ((wordMap[k] ?: b) != b) wordConflict.add(k)
                wordMap[k] = b
            }
        }
        // texte de tout le document corrigé : l'ancienne forme ne doit plus y figurer
        val newDoc = now.joinToString(" ") { it.text }
        fun classifyBareSafe(doc: String, term: String): Boolean =
            !pattern(term, false).containsMatchIn(doc)
        val safeSegs = mutableSetOf<Int>()
        for (i in changed) {
            val voiceOk = old[i].speaker == now[i].speaker || old[i].speaker in voices
            // A speaker-only change has no entry and counts as having no runs.
            val runs = if (i in runsPerSeg) runsPerSeg[i] else emptyList()
            val wordsOk = runs != null && runs.all { (a, _) ->
                a.lowercase() !in wordConflict && classifyBareSafe(newDoc, a)
            }
            // One doubtful changed segment rejects the whole document.
            if (!(voiceOk && wordsOk)) return null
            safeSegs.add(i)
        }
        // Identical (from, to) pairs repeated across segments are kept once, in first-seen order.
        val words = LinkedHashSet<kotlin.Pair<String, String>>()
        for (i in safeSegs) runsPerSeg[i]?.forEach { words.add(it) }

        val out = Safe(voices, words.toList())
        return if (out.voices.isNotEmpty() || out.words.isNotEmpty()) out else null
    }

    /**
     * Tronçons remplacés entre ancien et corrigé (texte brut des deux côtés),
     * ou null si le texte est trop long, si des mots sont insérés ou supprimés
     * sans remplacement en face, ou si un tronçon dépasse [MAX_RUN] mots.
     */
    fun pureRuns(before: String, after: String): List<kotlin.Pair<String, String>>? {
        val ta = tokens(before); val tb = tokens(after)
        // Gives null here, where replacedRuns would return an empty list that reads as no change.
        if (ta.size * tb.size > 40_000) return null // trop de mots : abstention
        val runs = replacedRuns(before, after)
        val matched = lcs(ta.map { it.n }, tb.map { it.n })
        // If run tokens don't account for every unmatched token, a one-sided gap was dropped.
        // Example: "a b" to "a x b" gives no runs and matched 2, but tb.size - matched = 1, so the
        // result is null.
        if (runs.sumOf { it.first.size } != ta.size - matched) return null
        if (runs.sumOf { it.second.size } != tb.size - matched) return null
        // map is inline, so this return leaves pureRuns itself; one over-long run nulls the whole
        // result. Raw forms are joined by single spaces.
        return runs.map { (a, b) ->
            if (a.size > MAX_RUN || b.size > MAX_RUN) return null
            kotlin.Pair(a.joinToString(" ") { it.raw }, b.joinToString(" ") { it.raw })
        }
    }

    // --- Application -------------------------------

    /** Mot entier ; sensible à la casse seulement si [caseSensitive]. */
    fun pattern(phrase: String, caseSensitive: Boolean): Regex {
        val parts = phrase.split(SPACE).filter { it.isNotEmpty() }
            .map { Regex.escape(it) }
        // Words are escaped and may be separated by any whitespace run; the lookarounds forbid an
        // adjacent word character, so "chat" matches in "le chat." but not in "chaton".
        val source = "(?<![$W])${parts.joinToString("[\\s\\p{Z}]+")}(?![$W])"
        return if (caseSensitive) Regex(source) else Regex(source, RegexOption.IGNORE_CASE)
    }

    /**
     * "Upper case" needs at least one cased letter and no lower-case one, so "A1" is upper and
     * "12" is neither.
     */
    private val String.hasCase: Boolean get() = any { it.isUpperCase() || it.isLowerCase() }
    private val String.isUpperCase: Boolean get() = hasCase && none { it.isLowerCase() }
    private val String.isLowerCase: Boolean get() = hasCase && none { it.isUpperCase() }
    private fun caseLike(found: String, original: String, repl: String): String {
        // si le mot trouvé est exactement la graphie originale, on garde le
        // remplaçant TEL QUEL
        if (found == original) return repl
        // With repl "chien": found "CHAT" gives "CHIEN", "Chat" gives "Chien", and "cHat" gives
        // "chien" unchanged. A lone capital letter fails the length test and only gets its first
        // letter raised.
        return when {
            // tout en majuscules (≥ 2 car.) → remplaçant en majuscules ; sinon
            // tout en minuscules → minuscules ; initiale majuscule → initiale majuscule
            found.isUpperCase && found.length > 1 -> repl.uppercase()
            found.isLowerCase -> repl.lowercase()
            found.take(1).isUpperCase -> repl.replaceFirstChar { it.uppercase() }
            else -> repl
        }
    }

    /** Règle précompilée : motif, graphie d'origine, remplaçant, et si le
     *  remplaçant est posé tel quel (sinon il suit la casse trouvée). */
    data class Rule(val pattern: Regex, val original: String, val repl: String, val exact: Boolean)

    /** Paires → règles, exactes d'abord (motif sensible à la casse). Paires non
     *  exactes : ignorées si aucun mot n'a au moins 3 caractères ; exception
     *  NOM PROPRE : remplacé mono-token sans initiale majuscule et remplaçant
     *  à initiale majuscule → motif sensible sur la forme à initiale majuscule,
     *  remplaçant tel quel ; sinon motif insensible à la casse. */
    fun rules(pairs: List<Pair>): List<Rule> {
        val out = mutableListOf<Rule>()
        pairs.filter { it.exact }.forEach { out.add(Rule(pattern(it.from, true), it.from, it.to, exact = true)) }
        pairs.filter { !it.exact }.forEach { p ->
            val hasLong = p.from.split(SPACE).any { it.length >= 3 }
            // Pairs whose old words are all shorter than 3 characters, such as "le"→"la", produce
            // no rule.
            if (!hasLong) return@forEach
            // Exception NOM PROPRE.
            val fromMixed = p.to.take(1).isUpperCase && !p.from.take(1).isUpperCase
            val monoFrom = p.from.split(SPACE).size == 1
            // Example: ("rhone", "Rhône") matches only "Rhone", case-sensitively, and writes
            // "Rhône" verbatim; lower-case "rhone" is left alone.
            if (fromMixed && monoFrom) {
                val proper = p.from.take(1).uppercase() + p.from.drop(1)
                // motif sensible à la casse sur la forme à initiale majuscule
                out.add(Rule(pattern(proper, true), p.from, p.to, exact = true))
            } else {
                out.add(Rule(pattern(p.from, false), p.from, p.to, exact = false))
            }
        }
        return out
    }

    fun applyRules(text: String, rules: List<Rule>, count: IntArray? = null): String {
        var r = text
        for (rule in rules) {
            // Si le remplaçant contient lui-même le motif, ses occurrences déjà
            // présentes sont masquées par des sentinelles puis restituées.
            val matched = mutableListOf<String>()
            // Example: "chat" → "chat noir". Existing "chat noir" is hidden first so it doesn't
            // become "chat noir noir". Protection is case-sensitive only for exact rules.
            val protect = if (rule.pattern.containsMatchIn(rule.repl)) pattern(rule.repl, rule.exact) else null
            if (protect != null) {
                r = protect.replace(r) { m ->
                    matched.add(m.value)
                    "\u0000${matched.size - 1}\u0000"
                }
            }
            // count[0] grows once per match of any rule; later rules also match text written by
            // earlier ones.
            r = rule.pattern.replace(r) { m ->
                count?.let { it[0]++ }
                if (rule.exact) rule.repl else caseLike(m.value, rule.original, rule.repl)
            }
            if (matched.isNotEmpty()) {
                // Each NUL-delimited index points into matched, restoring the hidden text
                // verbatim.
                r = Regex("\u0000(\\d+)\u0000").replace(r) { matched[it.groupValues[1].toInt()] }
            }
        }
        return r
    }

    /** Applique les paires (exactes d'abord), mot entier ; les règles non
     *  exactes suivent la casse du mot trouvé. */
    fun apply(text: String?, pairs: List<Pair>): String? =
        text?.let { applyRules(it, rules(pairs)) }

    /** Nombre total d'occurrences remplacées par les paires sur les textes donnés. */
    fun count(pairs: List<Pair>, outputs: List<String?>): Int {
        val rs = rules(pairs)
        val count = IntArray(1)
        // The rewritten texts are discarded; only the shared counter is kept.
        outputs.filterNotNull().forEach { applyRules(it, rs, count) }
        return count[0]
    }
}
