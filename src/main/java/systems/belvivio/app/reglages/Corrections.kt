/*
 * Learns dictation corrections from a log of raw and corrected pairs of text. `core` trims the
 * leading and trailing words that are equal once folded, and keeps the changed middle; the folded
 * key of that middle groups entries. `candidates`, `seen` and `compactFold` all group entries by
 * that key and add up `Entry.count`. `changes` and `terms` instead align words by LCS and return
 * every changed span. `compact` folds duplicates for the skipped keys first, then for all keys,
 * then trims by timestamp.
 */
package systems.belvivio.app.reglages

import java.text.Normalizer

/**
 * Apprentissage local des corrections : on mémorise les paires (texte d'origine → texte corrigé) et on isole
 * la portion qui a réellement changé. Deux dictées qui diffèrent partout sauf à un endroit partagent ainsi la
 * MÊME correction (le même noyau). Un noyau vu assez souvent devient un candidat d'apprentissage.
 */
object Corrections {

    /** Une correction mémorisée : le texte brut ET la version corrigée. */
    data class Entry(
        val original: String,
        val corrected: String,
        val recording: String?,
        val at: Long,
        /** Occurrences agrégées par [compact]. */
        val count: Int = 1,
    )

    /** Une correction agrégée proposée à l'apprentissage : sa clé, sa forme la plus récente et son compte. */
    data class Candidate(val key: String, val original: String, val corrected: String, val count: Int)

    /** Une correction isolée : ce qui a RÉELLEMENT changé entre la brute et le message final. */
    data class Core(val original: String, val corrected: String) {
        /** Clé de regroupement : les deux faces repliées. */
        val key get() = fold(original) + "→" + fold(corrected)
    }

    /** Une paire apparue N fois devient une correction offerte. */
    const val THRESHOLD = 2

    /** Au-delà de N mots c'est une phrase réécrite, pas un terme. */
    const val MAX_TERM_WORDS = 8

    /** Plafond d'entrées du journal par défaut pour [compact]. */
    const val MAX_ENTRIES = 500

    /** Budget de la matrice LCS : n*m au-delà, repli sans alignement. */
    private const val MAX_CELLS = 500_000L

    /** Minuscules, accents et ponctuation retirés, pour matcher sans règle fragile. */
    fun fold(text: String): String {
        // NFD splits an accented letter into its base letter plus combining marks, which `\p{M}`
        // then removes; for example "Élan, ça!" becomes "elanca".
        val nfd = Normalizer.normalize(text, Normalizer.Form.NFD)
        return nfd.replace(Regex("\\p{M}+"), "").lowercase()
            .replace(Regex("[^\\p{L}\\p{N}]+"), "")
    }

    /**
     * Blank text yields an empty list, because the filter drops the single empty token that split
     * returns.
     */
    private fun tokens(text: String): List<String> =
        text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }

    /**
     * Les PAIRES (mots d'origine, mots corrigés) là où le brut et le message final diffèrent. Les mots sont
     * alignés par LCS sur leurs formes repliées ; un mot égal une fois replié mais écrit autrement reste dans
     * la paire, un mot strictement identique la clôt.
     */
    fun changes(before: String, after: String): List<Core> {
        val b = tokens(before)
        val a = tokens(after)
        // le préfixe et le suffixe identiques se retirent AVANT le LCS, la matrice ne porte que sur la zone
        // qui a bougé.
        var pre = 0
        // This comparison is exact, not folded, so a word that differs only in case or accent
        // stays in the zone that the alignment sees.
        while (pre < b.size && pre < a.size && b[pre] == a[pre]) pre++
        var suf = 0
        // The bound `size - pre` keeps the suffix from overlapping the prefix; for "a b a" against
        // "a a", pre=1 and suf=1, which leaves ["b"] and [].
        while (suf < b.size - pre && suf < a.size - pre && b[b.size - 1 - suf] == a[a.size - 1 - suf]) suf++
        val bs = b.subList(pre, b.size - suf)
        val `as` = a.subList(pre, a.size - suf)
        fun pairs(x: List<String>, y: List<String>): List<Core> {
            val fx = x.map { fold(it) }
            val fy = y.map { fold(it) }
            val n = x.size
            val m = y.size
            // The product is taken as a Long so that it cannot overflow an Int; 800×800=640000
            // exceeds the budget and gives one whole-zone pair, or nothing if either side is
            // empty.
            if (n.toLong() * m > MAX_CELLS) {
                // budget dépassé : repli borné sur la zone entière, sans alignement.
                val pb = x.joinToString(" ")
                val pa = y.joinToString(" ")
                return if (pb.isNotEmpty() && pa.isNotEmpty()) listOf(Core(pb, pa)) else emptyList()
            }
            // `length[i][j]` is the LCS length of the folded tails `x[i..]` and `y[j..]`; row n
            // and column m stay at zero as the base case.
            val length = Array(n + 1) { IntArray(m + 1) }
            for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
                length[i][j] = if (fx[i] == fy[j]) length[i + 1][j + 1] + 1
                else maxOf(length[i + 1][j], length[i][j + 1])
            }
            val out = mutableListOf<Core>()
            val ob = mutableListOf<String>()
            val oa = mutableListOf<String>()
            // A span is emitted only when both sides hold words, so pure insertions or deletions
            // are dropped; the buffers are cleared either way.
            fun flush() {
                if (ob.isNotEmpty() || oa.isNotEmpty()) {
                    val pb = ob.joinToString(" ")
                    val pa = oa.joinToString(" ")
                    if (pb.isNotEmpty() && pa.isNotEmpty()) out += Core(pb, pa)
                    ob.clear(); oa.clear()
                }
            }
            var i = 0
            var j = 0
            while (i < n || j < m) {
                if (i < n && j < m && fx[i] == fy[j]) {
                    // A folded match that is written differently, such as "paris" against "Paris",
                    // extends the current span; only an exact match closes it.
                    if (x[i] != y[j]) { ob += x[i]; oa += y[j] } else flush()
                    i++; j++
                } else if (j < m && (i == n || length[i][j + 1] >= length[i + 1][j])) {
                    oa += y[j]; j++
                } else {
                    ob += x[i]; i++
                }
            }
            // This flushes a span that runs to the end of the zone.
            flush()
            return out
        }
        // For "je vais a paris demain" against "je vais à Paris demain", the zone is ["a","paris"]
        // against ["à","Paris"], which gives the pair ("a paris", "à Paris").
        return pairs(bs, `as`)
    }

    /** Les paires de [changes] d'au plus MAX_TERM_WORDS mots de chaque côté. */
    fun terms(before: String, after: String): List<Core> = changes(before, after).filter {
        // Words are counted as whitespace tokens, so a span of nine words on either side is
        // discarded.
        words(it.original) <= MAX_TERM_WORDS && words(it.corrected) <= MAX_TERM_WORDS
    }

    private fun words(text: String) = tokens(text).size

    /**
     * La CORRECTION RÉELLE sur la paire entière : affixes identiques (une fois repliés) rognés, ponctuation de
     * bord retirée. Si seule la graphie a changé, la paire entière rognée ; si un seul côté a changé, null.
     */
    fun core(original: String, corrected: String): Core? {
        val b = tokens(original)
        val a = tokens(corrected)
        if (b.isEmpty() || a.isEmpty()) return null
        var pre = 0
        // Unlike `changes`, the affixes are compared in folded form, so spelling-only differences
        // fall into the prefix or suffix.
        while (pre < b.size && pre < a.size && fold(b[pre]) == fold(a[pre])) pre++
        var suf = 0
        while (suf < b.size - pre && suf < a.size - pre &&
            fold(b[b.size - 1 - suf]) == fold(a[a.size - 1 - suf])
        ) suf++
        val bs = b.subList(pre, b.size - suf)
        val `as` = a.subList(pre, a.size - suf)
        // For "bonjour paris" against "Bonjour Paris.", every word matches once folded, so the
        // whole trimmed pair is returned; it is null if the two trimmed sides are identical.
        if (bs.isEmpty() && `as`.isEmpty()) {
            // entièrement dans le préfixe ou le suffixe : la paire brute, ponctuation de bord retirée.
            val edgeTrim = { s: String -> s.trim().trim { !it.isLetterOrDigit() } }
            val pb = edgeTrim(original)
            val pa = edgeTrim(corrected)
            return if (pb.isNotEmpty() && pa.isNotEmpty() && pb != pa) Core(pb, pa) else null
        }
        // Only one side changed, which is a pure insertion or deletion.
        if (bs.isEmpty() || `as`.isEmpty()) return null
        // The span is joined and then stripped of non-letter characters at both ends; a span made
        // only of punctuation ends up empty and is rejected below.
        val edgeTrim = { list: List<String> -> list.joinToString(" ").trim { !it.isLetterOrDigit() } }
        val pb = edgeTrim(bs)
        val pa = edgeTrim(`as`)
        if (pb.isEmpty() || pa.isEmpty()) return null
        return Core(pb, pa)
    }

    /** Deux paires ont le MÊME noyau malgré le reste. */
    fun same(a: Entry, b: Entry): Boolean {
        // Entries without a core never match anything, including each other.
        val knyaz = core(a.original, a.corrected)?.key ?: return false
        return knyaz == core(b.original, b.corrected)?.key
    }

    /**
     * Les CANDIDATS d'apprentissage, agrégés par NOYAU : les mêmes noyaux cumulent leur compte malgré un reste
     * variant. La forme retenue est celle de l'entrée la plus RÉCENTE. Les noyaux de [skip] sont écartés.
     */
    fun candidates(
        log: List<Entry>,
        skip: Set<String> = emptySet(),
        threshold: Int = THRESHOLD,
    ): List<Candidate> {
        // A LinkedHashMap keeps groups in the order of first appearance, so candidates follow the
        // order of the log.
        val groups = LinkedHashMap<String, MutableList<Pair<Entry, Core>>>()
        for (e in log) {
            val core = core(e.original, e.corrected) ?: continue
            groups.getOrPut(core.key) { mutableListOf() } += (e to core)
        }
        // The total sums `Entry.count`, so an entry that was already compacted with count 3, plus
        // a new entry, gives a total of 4.
        val groupsCount = groups.mapValues { (_, v) -> v to v.sumOf { (e, _) -> e.count } }
        return groupsCount.filter { (knyaz, pair) -> knyaz !in skip && pair.second >= threshold }
            .map { (knyaz, pair) ->
                val (entries, total) = pair
                // A group is created on its first insertion, so it always has at least one pair;
                // if two entries share the latest `at`, the first one wins.
                val (_, core) = entries.maxByOrNull { (e, _) -> e.at }!!
                Candidate(knyaz, core.original, core.corrected, total)
            }
    }

    /** Combien de fois la MÊME correction réelle a été vue. */
    fun seen(log: List<Entry>, original: String, corrected: String): Int {
        val knyaz = core(original, corrected)?.key ?: return 0
        // The core is recomputed for every entry of the log on each call.
        return log.filter { core(it.original, it.corrected)?.key == knyaz }.sumOf { it.count }
    }

    /** Plie chaque groupe de doublons d'un noyau retenu par [include] en une seule entrée : la plus récente,
     *  comptes cumulés. Les autres entrées restent intactes, dans l'ordre. */
    private fun compactFold(log: List<Entry>, include: (String) -> Boolean): List<Entry> {
        val groups = LinkedHashMap<String, MutableList<Entry>>()
        for (e in log) {
            val knyaz = core(e.original, e.corrected)?.key ?: continue
            if (include(knyaz)) groups.getOrPut(knyaz) { mutableListOf() } += e
        }
        // This maps the most recent entry of each group with duplicates to that group's summed
        // count.
        val toko = HashMap<Entry, Int>()
        groups.values.forEach { run ->
            if (run.size > 1) toko[run.maxBy { it.at }] = run.sumOf { it.count }
        }
        // These are the older members of the duplicate groups, which are to be removed.
        val aplatit = groups.values.filter { it.size > 1 }.flatten().toSet() - toko.keys
        // The survivor keeps its own position in the log; for A(at=1) and B(at=5) under one key, A
        // is dropped and B gets count 2.
        return log.filter { it !in aplatit }.map { toko[it]?.let { n -> it.copy(count = n) } ?: it }
    }

    /**
     * Compactage du journal :
     *  1. [compactFold] sur les noyaux de [skip],
     *  2. si le journal dépasse [max] entrées : [compactFold] sur tous les noyaux,
     *  3. s'il dépasse encore [max] : seules les [max] entrées les plus récentes (`at`) restent, dans l'ordre.
     */
    fun compact(
        log: List<Entry>,
        skip: Set<String> = emptySet(),
        max: Int = MAX_ENTRIES,
    ): List<Entry> {
        // Duplicates for the skipped keys are always folded, whatever the size of the log.
        var out = compactFold(log) { it in skip }
        if (out.size > max) out = compactFold(out) { true }
        if (out.size > max) {
            // This keeps the `max` latest entries by `at`, and the filter below keeps them in
            // their original log order.
            val keep = out.sortedBy { it.at }.takeLast(max).toSet()
            out = out.filter { it in keep }
        }
        return out
    }
}
