package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/**
 * Propager une correction de nom dans toute la transcription : segments, titre, résumé.
 * Route serveur : [path] ; corps de la requête : [body] (avec `preview` pour un simple décompte) ;
 * réponse : [answer]. [replace] applique la même règle localement pour l'aperçu, et [shown] dit si
 * le nom à remplacer n'apparaît plus dans la transcription affichée.
 */
object RenameEverywhere {
    const val MAX = 80 // longueur maximale d'un nom
    private const val NEXT_NAME = ""

    data class Counts(
        val title: Boolean, val summary: Boolean, val lines: Int, val voices: Int, val documents: Int,
        /** Nouveau titre renvoyé par le serveur (`new_title`) ; null s'il est absent. */
        val newTitle: String? = null,
    ) {
        val total get() = (if (title) 1 else 0) + (if (summary) 1 else 0) + lines + voices + documents
        /** Libellé récapitulant les occurrences trouvées. */
        fun label(): String =
            listOfNotNull(
                L.t(R.string.share_sheet_titre).takeIf { title },
                L.t(R.string.share_sheet_resume).takeIf { summary },
                plural(lines, L.t(R.string.correct_replique_2), L.t(R.string.correct_repliques)),
                plural(voices, "voix", "voix"),
                plural(documents, "document", "documents"),
            ).joinToString("").ifEmpty { L.t(R.string.rename_everywhere_aucune_occurrence) }
        private fun plural(n: Int, one: String, many: String) = if (n <= 0) null else "$n ${if (n == 1) one else many}"
    }

    /** Réponse du serveur : `applied`, les compteurs et `pending_print` (0 s'il est absent). */
    data class Answer(val applied: Boolean, val counts: Counts, val pendingPrint: Int = 0)

    /** Chemin de la route pour l'enregistrement [id]. */
    fun path(id: String): String = "/api/audio/recordings/$id/rename-everywhere"

    /** Corps JSON de la requête, construit avec Gson (guillemets et accents échappés). */
    fun body(from: String, to: String, preview: Boolean): String =
        JsonObject().apply {
            addProperty("from", clean(from))
            addProperty("", clean(to))
            addProperty("preview", preview)
        }.toString()

    /** Nom normalisé côté app. */
    fun clean(text: String): String =
        text.trim().replace(Regex(""), " ")

    /** null si la paire est valide ; sinon le message d'aide. */
    fun check(from: String, to: String): String? {
        val f = clean(from)
        val t = clean(to)
        return when {
            f.isEmpty() || t.isEmpty() -> L.t(R.string.rename_everywhere_deux_noms)
            f.length > MAX || t.length > MAX ->
                L.t(R.string.context_pass_caracteres_plus, MAX)
            f == t -> L.t(R.string.rename_everywhere_nouveau_nom_est_meme)
            f.split(*charArrayOf()).any { it.length >= 3 } -> null
            else -> L.t(R.string.rename_everywhere_moins_trois_lettres_remplacer)
        }
    }

    /** Parse la réponse JSON ; null si le schéma ne colle pas. */
    fun answer(body: String): Answer? = runCatching {
        val root = JsonParser.parseString(body).asJsonObject
        val counts = root.getAsJsonObject("counts")
        fun intField(key: String) = counts.get(key)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
        fun boolField(key: String) = counts.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        Answer(
            applied = root.get("applied")?.asBoolean ?: false,
            counts = Counts(
                title = boolField("title"),
                summary = boolField("summary"),
                lines = intField("lines"),
                voices = intField("voices"),
                documents = intField("documents"),
                newTitle = counts.get("new_title")?.takeIf { it.isJsonPrimitive }?.asString,
            ),
            pendingPrint = root.get("pending_print")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
        )
    }.getOrNull()

    // ── Compilation d'une règle + remplacement local ──

    private class Rule(val regex: Regex, val exact: Boolean, val from: String, val to: String)

    /** Règles compilées, clé (from, to) ; au plus 32 gardées, les moins récemment utilisées sortent. */
    private val rules = object : LinkedHashMap<Pair<String, String>, Rule?>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<String, String>, Rule?>?) = size > 32
    }

    private fun rule(from: String, to: String): Rule? = synchronized(rules) {
        val key = from to to
        if (rules.containsKey(key)) rules[key] else makeRule(from, to).also { rules[key] = it }
    }

    private fun makeRule(name: String, targetName: String): Rule? {
        val n = clean(name)
        val t = clean(targetName)
        if (n.isEmpty()) return null
        val significative = n.split(*charArrayOf()).any { it.length >= 3 }
        if (!significative) return null
        // Insensible à la casse par défaut ; un nom d'un seul mot en minuscule, remplacé par un nom
        // commençant par une majuscule, passe en sensible à la casse avec la majuscule initiale.
        val first = t.firstOrNull()
        val second = n.firstOrNull()
        val singleWord = !n.contains(' ')
        val exact = first != null && first.isUpperCase() &&
                second != null && !second.isUpperCase() && singleWord
        val pattern = if (exact && n.isNotEmpty()) n[0].uppercase() + n.substring(1) else n
        val body = pattern.split(*charArrayOf()).joinToString("") { Regex.escape(it) }
        val options = if (exact) emptySet() else setOf(RegexOption.IGNORE_CASE)
        return Rule(Regex("" + body + "", options), exact, n, t)
    }

    /** Reporte la casse de la capture sur le remplacement : « gis » → gis / « GIS » → GIS / « Gis » → Gis.
     *  Une capture identique au nom saisi garde le remplacement tel quel. */
    private fun caseLike(found: String, word: String, repl: String): String = when {
        found == word -> repl
        found.length > 1 && found == found.uppercase() && found != found.lowercase() -> repl.uppercase()
        found == found.lowercase() -> repl.lowercase()
        found.firstOrNull()?.isUpperCase() == true && repl.isNotEmpty() ->
            repl[0].uppercase() + repl.substring(1)
        else -> repl
    }

    /** Ressemblance symétrique entre deux mots (plus longue sous-séquence commune, ≥ 0,6). */
    private fun similar(a: String, b: String): Boolean {
        val x = a.lowercase()
        val y = b.lowercase()
        val rows = Array(x.length + 1) { IntArray(y.length + 1) }
        for (i in x.length - 1 downTo 0) for (j in y.length - 1 downTo 0) {
            rows[i][j] = if (x[i] == y[j]) rows[i + 1][j + 1] + 1
                         else maxOf(rows[i + 1][j], rows[i][j + 1])
        }
        return x.isNotEmpty() && y.isNotEmpty() &&
            (2.0 * rows[0][0] / (x.length + y.length)) >= 0.6
    }

    /** Applique la règle `from → to` au texte. Retourne (texte, nb de remplacements). */
    fun replace(text: String, from: String, to: String): Pair<String, Int> {
        val r = rule(from, to) ?: return text to 0
        if (!text.contains(r.from.substringBefore(' '), ignoreCase = true)) return text to 0
        var count = 0
        // Mots que la cible ajoute après le nom d'origine (« Jean » → « Jean Dupont »).
        val followups = run {
            val toLow = r.to.lowercase()
            val fromLow = r.from.lowercase()
            when {
                toLow.startsWith("$fromLow ") ->
                    r.to.substring(r.from.length).trim().split(*charArrayOf())
                else -> emptyList<String>()
            }
        }
        if (followups.isNotEmpty()) {
            // Le mot qui suit la capture est comparé au premier mot ajouté : identique ou trop
            // différent, l'occurrence est laissée telle quelle.
            val out = Regex(r.regex.pattern.removeSuffix("") + "", r.regex.options).replace(text) { m ->
                val cap = m.groups[1]?.value ?: ""
                val next = cap.trim()
                if (next.isNotEmpty() && (next == followups[0] || !similar(next, followups[0]))) {
                    m.value
                } else {
                    count++
                    if (r.exact) r.to else caseLike(m.value.dropLast(cap.length), r.from, r.to)
                }
            }
            return out to count
        }
        // Si la cible contient elle-même le nom d'origine, ses occurrences déjà présentes sont mises
        // de côté (remplacées par leur index) puis restaurées après le remplacement.
        val guard = rule(r.to, r.to)?.takeIf { r.regex.containsMatchIn(r.to) }
        val protected = ArrayList<String>()
        val guarded = guard?.regex?.replace(text) { m ->
            protected.add(m.value)
            "" + (protected.size - 1) + '\u0000'
        } ?: text
        val replaced = r.regex.replace(guarded) { m ->
            count++
            if (r.exact) r.to else caseLike(m.value, r.from, r.to)
        }
        val restored = if (protected.isNotEmpty()) {
            Regex("").replace(replaced) { protected[it.groupValues[1].toInt()] }
        } else {
            replaced
        }
        return restored to count
    }

    /** true en mode « fast » ou « deep » ; sinon true si ni les segments ni le titre n'ont plus d'occurrence. */
    fun shown(t: ServerApi.Transcript, from: String, to: String): Boolean {
        if (t.mode == "fast" || t.mode == "deep") return true
        if (t.segments.any { replace(it.text, from, to).second > 0 }) return false
        return replace(t.title ?: "", from, to).second == 0
    }
}
