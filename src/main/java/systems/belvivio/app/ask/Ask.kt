package systems.belvivio.app.ask

import java.text.Normalizer
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.ln

/**
 * Ask : la recherche dans les fiches, en code pur. Découpage en passages,
 * recherche lexicale et vectorielle, fusion des classements, filtres et consigne.
 */
object Ask {
    /** Version de l'index, part de la signature : la changer force une réindexation. */
    const val INDEX_VERSION = ""
    const val PASSAGE_CHARS = 420
    const val TURNS_PER_PASSAGE = 3
    const val PASSAGE_PREFIX = "passage: "
    const val QUERY_PREFIX = "query: "

    /** Une fiche, pour indexer : les tours de parole et le compte rendu rédigé. */
    data class Turn(val start: Double?, val speaker: String?, val text: String)
    data class Fiche(
        val id: String, val title: String, val date: Long?,
        val participants: List<String> = emptyList(), val themes: List<String> = emptyList(),
        val turns: List<Turn>, val notes: String? = null,
    )

    /** Un morceau indexé : sa fiche, son tour (-1 pour le compte rendu), son début et son texte. */
    data class Passage(val fiche: String, val turn: Int, val start: Double?, val text: String)

    /** Les passages d'une fiche : les tours groupés par trois au plus, dans l'ordre, et le
     *  compte rendu rédigé, coupé par section. */
    fun passages(f: Ask.Fiche): List<Ask.Passage> {
        data class Seg(val turn: Int, val start: Double?, val text: String)
        val segs = mutableListOf<Seg>()
        f.turns.forEachIndexed { i, t ->
            val text = t.text.trim()
            if (text.isEmpty()) return@forEachIndexed
            val head = t.speaker?.let { "$it : " }.orEmpty()
            for (piece in split(text, Ask.PASSAGE_CHARS)) {
                segs += Seg(i, t.start, head + piece)
            }
        }
        val out = mutableListOf<Ask.Passage>()
        var i = 0
        while (i < segs.size) {
            var count = 0
            var words = 0
            var j = i
            while (j < segs.size && count < Ask.TURNS_PER_PASSAGE) {
                val len = segs[j].text.length
                if (words + len <= Ask.PASSAGE_CHARS || j == i) {
                    words += len; count++; j++
                } else break
            }
            out += Ask.Passage(f.id, segs[i].turn, segs[i].start, segs.subList(i, j).joinToString("\n") { it.text })
            if (j >= segs.size) break
            // le passage suivant reprend le dernier morceau du précédent
            i = maxOf(i + 1, j - 1)
        }
        f.notes?.let { notes ->
            for (section in sections(notes)) {
                for (piece in split(section, Ask.PASSAGE_CHARS * 2)) {
                    out += Ask.Passage(f.id, -1, null, piece)
                }
            }
        }
        return out
    }

    /** Le compte rendu rédigé en sections, sur les titres comme séparateurs. */
    internal fun sections(text: String): List<String> {
        val out = mutableListOf<String>()
        var cur = mutableListOf<String>()
        for (line in text.split(*charArrayOf())) {
            if (line.startsWith("#") && cur.isNotEmpty()) { out += cur.joinToString("\n"); cur = mutableListOf() }
            cur += line
        }
        if (cur.isNotEmpty()) out += cur.joinToString("\n")
        return out.map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** Un texte long coupé en morceaux, regroupés tant qu'ils tiennent dans `limit` caractères. */
    internal fun split(text: String, limit: Int): List<String> {
        if (text.length <= limit) return listOf(text)
        val sentences = Regex("").split(text).filter { it.isNotBlank() }
        val out = mutableListOf<String>()
        var cur = StringBuilder()
        val flush = { if (cur.isNotBlank()) { out += cur.toString().trim(); cur = StringBuilder() } }
        for (s in sentences) {
            val parts = if (s.length <= limit) listOf(s) else s.split(*charArrayOf())
            for (p in parts) {
                if (cur.isNotEmpty() && cur.length + p.length + 1 > limit) { out += cur.toString().trim(); cur = StringBuilder() }
                if (cur.isNotEmpty() && !cur.endsWith(" ")) cur.append(' ')
                cur.append(p)
            }
        }
        flush()
        return out
    }

    /** Mots vides, français et anglais, écartés des jetons. */
    private val STOP = (
        """
        le la les l un une des de du d et ou a au aux en dans sur pour par avec ce cet cette ces c est sont qu que qui quoi
        quel quelle quels quelles on il elle ils elles je j tu nous vous me m te t se s y ne n pas plus mon ma mes ton ta tes
        son sa ses leur leurs notre votre nos vos ca euh bon alors oui non donc mais comme tout tous fait faire etre avoir
        combien the of and to in is it that what was for on are with as at be this
    """.trim().split(Regex("")).toSet()
    )

    /** Minuscules, décomposé en NFD, puis nettoyé : la matière de la recherche lexicale. */
    fun fold(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex(""), "")

    /** Suffixes retirés des jetons : le premier qui convient, un seul au plus. */
    private val SUFFIXES = listOf(
        "ements", "ement", "ations", "ation", "euses", "euse", "eurs",
        "", "ites", "", "", "ee", "", "", "",
    )

    /**
     * Les jetons retenus pour le BM25 : repliés, sans mots vides, un suffixe
     * retiré au plus quand il en reste au moins quatre lettres.
     */
    fun terms(text: String): List<String> =
        Regex("").findAll(fold(text)).map { it.value }
            .filter { it.length > 1 && it !in STOP }
            .map { w ->
                val suffix = SUFFIXES.firstOrNull { w.length - it.length >= 4 && w.endsWith(it) }
                if (suffix != null) w.dropLast(suffix.length) else w
            }
            .toList()

    // --- Les filtres, lus dans la question. ---

    data class Filters(
        val from: Long? = null, val to: Long? = null,
        val people: List<String> = emptyList(), val themes: List<String> = emptyList(),
    ) { val isEmpty get() = from == null && to == null && people.isEmpty() && themes.isEmpty() }

    private val MONTHS = listOf(
        "janvier", "fevrier", "mars", "avril", "", "juin",
        "juillet", "aout", "septembre", "octobre", "novembre", "decembre",
    )
    private val MONTHS_EN = listOf(
        "january", "february", "march", "april", "may", "june",
        "july", "august", "september", "october", "november", "december",
    )

    /** Le calendrier décalé de `amount` sur `field`, en millisecondes. */
    private fun shifted(base: Calendar, field: Int, amount: Int): Long =
        (base.clone() as Calendar).apply { add(field, amount) }.timeInMillis

    /**
     * Une tranche de temps, des personnes et des thèmes lus dans la question.
     * Un mois que le calendrier n'a pas encore atteint cette année désigne l'an passé.
     */
    fun filters(
        question: String, now: Long, people: List<String>, themes: List<String>,
        zone: TimeZone = TimeZone.getDefault(),
    ): Filters {
        val q = " ${fold(question).map { if (it.isLetterOrDigit()) it else ' ' }.joinToString("")} "
        val c = { t: Long -> java.util.Calendar.getInstance(zone, java.util.Locale.FRANCE).apply {
                timeInMillis = t; set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
            } }
        val today = c(now)
        val month = c(now).apply { set(java.util.Calendar.DAY_OF_MONTH, 1) }
        val week = c(now).apply { firstDayOfWeek = java.util.Calendar.MONDAY
            set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY)
            if (timeInMillis > now) add(java.util.Calendar.DAY_OF_MONTH, -7) }
        fun months(names: List<String>) = names.indexOfFirst { q.contains(" $it ") }.takeIf { it >= 0 }
        val monthNum = months(Ask.MONTHS) ?: months(Ask.MONTHS_EN)
        fun year(): Int? = q.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }.firstOrNull { it in 2000..2100 }
        fun named(name: String): Boolean {
            // un morceau du nom suffit : un seul prénom dans la question
            val parts = fold(name).split(Regex(""), limit = 0).filter { it.length > 2 }
            return parts.any { " $it " in q }
        }
        var from: Long? = null; var to: Long? = null
        when {
            " aujourd hui " in q || " today " in q -> { from = today.timeInMillis; to = shifted(today, java.util.Calendar.DAY_OF_MONTH, 1) }
            " hier " in q || " yesterday " in q -> { from = shifted(today, java.util.Calendar.DAY_OF_MONTH, -1); to = today.timeInMillis }
            " semaine derniere " in q || "" in q -> { from = shifted(week, java.util.Calendar.DAY_OF_MONTH, -7); to = week.timeInMillis }
            " cette semaine " in q || "" in q -> { from = week.timeInMillis; to = shifted(week, java.util.Calendar.DAY_OF_MONTH, 7) }
            " mois dernier " in q || " last month " in q -> { from = shifted(month, java.util.Calendar.MONTH, -1); to = month.timeInMillis }
            " ce mois " in q || " this month " in q -> { from = month.timeInMillis; to = shifted(month, java.util.Calendar.MONTH, 1) }
            monthNum != null -> {
                val cal = c(now)
                val cy = cal.get(java.util.Calendar.MONTH); val yearStart = cal.get(java.util.Calendar.YEAR)
                val y = year() ?: if (monthNum > cy) yearStart - 1 else yearStart
                val start = c(now).apply { set(java.util.Calendar.YEAR, y); set(java.util.Calendar.MONTH, monthNum); set(java.util.Calendar.DAY_OF_MONTH, 1) }
                from = start.timeInMillis; to = shifted(start, java.util.Calendar.MONTH, 1)
            }
            year() != null -> {
                val start = c(now).apply { set(java.util.Calendar.YEAR, year()!!); set(java.util.Calendar.MONTH, 0); set(java.util.Calendar.DAY_OF_MONTH, 1) }
                from = start.timeInMillis; to = shifted(start, java.util.Calendar.YEAR, 1)
            }
        }
        return Filters(from, to,
            people = people.filter { named(it) }, themes = themes.filter { " ${fold(it)} " in q })
    }

    // --- Le filtre, calculé sur les méta. ---

    /** Les méta d'une fiche, pour filtrer sans ouvrir : date, participants, thèmes, titre. */
    data class Meta(val title: String, val date: Long?, val participants: List<String>, val themes: List<String>)

    /**
     * Filtre souple : essaie dates + personnes + thèmes, puis sans les personnes,
     * puis sans les thèmes, puis sans les dates, et s'arrête à la première
     * passe qui ne vide pas l'ensemble. Jamais tout-ou-rien.
     */
    private fun keep(f: Filters, m: Meta, people: Boolean, themes: Boolean, dates: Boolean): Boolean {
        if (dates && f.from != null && (m.date ?: Long.MIN_VALUE) < f.from) return false
        if (dates && f.to != null && (m.date ?: Long.MAX_VALUE) >= f.to) return false
        if (people && f.people.isNotEmpty() && f.people.none { p -> m.participants.any { fold(it) == fold(p) } }) return false
        if (themes && f.themes.isNotEmpty() && f.themes.none { t -> m.themes.any { fold(it) == fold(t) } }) return false
        return true
    }

    fun allowed(metas: Map<String, Meta>, f: Filters): Set<String> {
        val passes = listOf(
            Triple(true, true, true), Triple(false, true, true),
            Triple(false, false, true), Triple(false, false, false),
        )
        for ((people, themes, dates) in passes) {
            val kept = metas.filter { (_, m) -> keep(f, m, people, themes, dates) }.keys
            if (kept.isNotEmpty()) return kept
        }
        return emptySet()
    }

    // --- Les classements et leur fusion. ---

    /** BM25 sur les jetons : plus une pièce nomme le mot rare, plus elle monte. */
    fun bm25(query: List<String>, docs: List<List<String>>, k1: Double = 1.2, b: Double = 0.75): DoubleArray {
        val n = docs.size.toDouble()
        if (docs.isEmpty()) return doubleArrayOf()
        val avg = docs.sumOf { it.size } / n
        val uniq = query.toSet()
        val df = HashMap<String, Int>()
        for (d in docs) for (t in d.toSet()) if (t in uniq) df[t] = (df[t] ?: 0) + 1
        return DoubleArray(docs.size) { i ->
            val d = docs[i]
            uniq.sumOf { t ->
                val tf = d.count { it == t }.toDouble()
                if (tf == 0.0) 0.0
                else {
                    val idf = ln(1.0 + (n - df[t]!! + 0.5) / (df[t]!! + 0.5))
                    idf * tf * (k1 + 1) / (tf + k1 * (1 - b + b * d.size / avg.coerceAtLeast(1.0)))
                }
            }
        }
    }

    /** Reciprocal rank fusion : 1/(k+rang), additionné sur les classements. k = 60. */
    fun fuse(lists: List<DoubleArray>, k: Double = 60.0): DoubleArray {
        val n = lists.firstOrNull()?.size ?: return doubleArrayOf()
        val out = DoubleArray(n)
        for (sc in lists) {
            sc.indices.filter { sc[it] > 0 }.sortedByDescending { sc[it] }
                .forEachIndexed { rank, i -> out[i] += 1.0 / (k + rank + 1) }
        }
        return out
    }

    /** Produit scalaire : cosinus quand les vecteurs sont normés en L2. */
    fun dot(a: FloatArray, b: FloatArray): Double {
        var s = 0f
        for (i in 0 until minOf(a.size, b.size)) s += a[i] * b[i]
        return s.toDouble()
    }

    // --- La réconciliation de l'index. ---

    /** Une fiche de la liste, pour décider de son indexation. */
    data class Row(
        val id: String, val date: Long?, val confidential: Boolean,
        val doneModes: List<String>, val ficheSha256: String? = null,
        val versionTimes: Map<String, String> = emptyMap(),
    ) {
        /** Le premier mode fait dans l'ordre de `BEST_FIRST` ; à défaut, le premier fait. */
        val bestMode: String? get() = BEST_FIRST.firstOrNull { it in doneModes } ?: doneModes.firstOrNull()
    }

    /** Les modes par ordre de préférence, pour `bestMode`. */
    val BEST_FIRST = listOf("corrected", "context", "retouched", "deep", "fast")

    /**
     * L'empreinte du texte indexé d'une fiche : son meilleur mode, l'empreinte
     * de la fiche et la version de l'index. Une fiche confidentielle ou sans
     * mode fait n'en a pas.
     */
    fun signature(r: Row): String? {
        if (r.confidential) return null
        val best = r.bestMode ?: return null
        val text = r.ficheSha256 ?: r.versionTimes[best] ?: ""
        return listOf(best, text, Ask.INDEX_VERSION).joinToString("|")
    }

    data class Plan(val index: List<String>, val forget: List<String>)

    /**
     * Le plan d'une réconciliation, sans aucun effet : à indexer (les neuves et
     * les changées, les plus récentes d'abord) et à oublier (absentes,
     * confidentielles ou sans mode fait).
     */
    fun plan(rows: List<Row>, stored: Map<String, String>): Plan {
        val keepIds = HashSet<String>()
        val index = rows.mapNotNull { r ->
            val sig = signature(r) ?: return@mapNotNull null
            keepIds += r.id
            if (stored[r.id] == sig) null else (r.date ?: Long.MIN_VALUE) to r.id
        }
        val sorted = index.sortedByDescending { it.first }.map { it.second }
        val forget = stored.keys.filter { it !in keepIds }.sorted()
        return Plan(index = sorted, forget = forget)
    }

    // --- La réduction de l'index : des octets signés et une échelle par vecteur. ---

    /**
     * Quantifie un vecteur en entiers de -127 à 127, à l'échelle de sa plus
     * grande composante en valeur absolue.
     */
    fun quantize(v: FloatArray): Pair<ByteArray, Float> {
        val maxAbs = v.maxOfOrNull { kotlin.math.abs(it) } ?: 0f
        if (maxAbs <= 0f) return ByteArray(v.size) to 0f
        val scale = maxAbs / 127f
        val out = ByteArray(v.size) { i ->
            val x = v[i] / scale
            (java.lang.Math.floor((kotlin.math.abs(x) + 0.5f).toDouble()).toFloat() *
                kotlin.math.sign(x)).coerceIn(-127f, 127f).toInt().toByte()
        }
        return out to scale
    }

    /** Le produit entre un vecteur exact (la question) et un vecteur réduit (la fiche). */
    fun dot(q: FloatArray, bytes: ByteArray, scale: Float): Double {
        var s = 0f
        for (i in 0 until minOf(q.size, bytes.size)) s += q[i] * bytes[i]
        return (s * scale).toDouble()
    }

    // --- L'assemblage des extraits : les passages contigus d'une même fiche recollés,
    //     les redites écartées, et les extraits dans l'ordre des dates. ---

    /** Un aspect de la réponse : une lecture continue d'une même fiche. */
    data class Excerpt(val fiche: String, val title: String, val date: Long?, val start: Double?, val turn: Int, val text: String)

    /**
     * Recolle les passages contigus ou chevauchants d'une même fiche,
     * dans l'ordre de parole, les redites écartées. Pur.
     */
    private data class Group(val fiche: String, var lo: Int, var hi: Int, val members: MutableList<Int>)

    fun excerpts(ranked: List<Int>, passages: List<Passage>, metas: Map<String, Meta>): List<Excerpt> {
        val groups = mutableListOf<Group>()
        for (idx in ranked.take(FUSION_DEPTH)) {
            val p = passages[idx]; val hi = p.turn + maxOf(0, p.text.split(*charArrayOf()).size - 1)
            val g = groups.firstOrNull {
                it.fiche == p.fiche && p.turn >= 0 && it.lo >= 0 && p.turn <= it.hi + 1 && hi >= it.lo - 1
            }
            if (g != null) { g.lo = minOf(g.lo, p.turn); g.hi = maxOf(g.hi, hi); g.members += idx }
            else if (groups.size < CONTEXT_GROUPS) groups += Group(p.fiche, p.turn, maxOf(p.turn, hi), mutableListOf(idx))
        }
        return groups.map { g ->
            val idxs = g.members.sortedWith(compareBy({ passages[it].turn }, { it }))
            val all = LinkedHashSet<String>()
            for (i in idxs) for (line in passages[i].text.split(*charArrayOf())) all += line
            val m = metas[g.fiche]
            Excerpt(g.fiche, m?.title ?: "", m?.date,
                idxs.mapNotNull { passages[it].start }.minOrNull(),
                idxs.map { passages[it].turn }.filter { it >= 0 }.minOrNull() ?: -1,
                all.joinToString("\n"))
        }.sortedWith(compareBy({ it.date ?: Long.MIN_VALUE }, { it.start ?: 0.0 }))
    }

    /**
     * La consigne, les extraits numérotés dans l'ordre donné avec leur titre et
     * leur date, puis la question. Pur.
     */
    fun prompt(question: String, excerpts: List<Excerpt>, locale: java.util.Locale = java.util.Locale.FRANCE): String {
        val fmt = java.text.SimpleDateFormat("d MMM yyyy", locale)
        val blocks = excerpts.mapIndexed { i, e ->
            val date = e.date?.let { ", " + fmt.format(java.util.Date(it)) }.orEmpty()
            "[${i + 1}] ${e.title}$date\n${e.text}"
        }
        return buildString {
            append(INSTRUCTIONS).append("\n\n")
            append("Extraits :\n").append(blocks.joinToString("\n\n"))
            append("\n\nQuestion : ").append(question)
            append("\n\nRéponse, avec les numéros des extraits utilisés entre crochets :")
        }
    }

    /** Nombre de passages retenus après la recherche, et de groupes qu'une réponse rassemble. */
    const val FUSION_DEPTH = 8
    const val CONTEXT_GROUPS = 3

    const val INSTRUCTIONS =
        "Tu réponds aux questions d'un membre sur ses propres enregistrements (réunions, consultations, appels). " +
        "Réponds seulement à partir des extraits fournis, sans rien inventer. " +
        "Sois bref et précis : chiffres, dates, noms. " +
        "Les extraits sont dans l'ordre des dates, le plus récent en dernier. " +
        "Dans une conversation, une proposition peut être corrigée ensuite : donne ce qui a été finalement retenu ou dit en dernier, et dis qui l'a dit si plusieurs avis s'opposent. " +
        "Si les extraits ne répondent pas, dis-le en une phrase."
}
