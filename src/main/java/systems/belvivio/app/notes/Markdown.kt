package systems.belvivio.app.notes

import java.net.URLDecoder
import systems.belvivio.app.L
import systems.belvivio.app.R

/** Le Markdown du bloc-notes, sans bibliothèque : le frontmatter, les blocs de
 *  la page, les styles en ligne et la résolution des liens entre billets. */
object Markdown {

    // --- Structure de la page : les blocs -----------------------------------

    sealed class Block {
        data class Heading(val level: Int, val text: String) : Block()
        data class Paragraph(val text: String) : Block()
        /** Marqueur déjà prêt à afficher. */
        data class Item(val depth: Int, val marker: String, val text: String) : Block()
        data class Quote(val text: String) : Block()
        data class Code(val text: String) : Block()
        object Rule : Block()
    }

    /** Les blocs de la page, dans l'ordre. */
    fun blocks(body: String): List<Block> {
        val out = ArrayList<Block>()
        val paragraph = ArrayList<String>()
        val quote = ArrayList<String>()
        fun flushParagraph() {
            if (paragraph.isNotEmpty()) {
                // Un saut de ligne simple reste un saut de ligne.
                out.add(Block.Paragraph(paragraph.joinToString("\n") { it.trim() }))
                paragraph.clear()
            }
        }
        fun flushQuote() {
            if (quote.isNotEmpty()) { out.add(Block.Quote(quote.joinToString("\n"))); quote.clear() }
        }
        val lines = body.replace("\r\n", "\n").split("\n")
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val t = line.trim()
            // Code clôturé : on garde la prose brute, espaces compris.
            if (t.startsWith("```") || t.startsWith("~~~")) {
                flushParagraph(); flushQuote()
                val fence = t.take(3)
                val code = ArrayList<String>()
                i++
                while (i < lines.size && !lines[i].trim().startsWith(fence)) {
                    code.add(lines[i]); i++
                }
                out.add(Block.Code(code.joinToString("\n")))
                i++ // la clôture
                continue
            }
            if (t.isEmpty()) { flushParagraph(); flushQuote(); i++; continue }
            if (t.startsWith(">")) {
                flushParagraph()
                quote.add(t.removePrefix(">").trimStart())
                i++; continue
            }
            flushQuote()
            val heading = HEADING.find(t)
            if (heading != null) {
                flushParagraph()
                out.add(Block.Heading(heading.groupValues[1].length, heading.groupValues[2]))
                i++; continue
            }
            if (RULE.matches(t)) { flushParagraph(); out.add(Block.Rule); i++; continue }
            val indent = line.length - line.trimStart().length
            val bullet = BULLET.find(t)
            val number = ORDERED.find(t)
            when {
                bullet != null -> {
                    flushParagraph()
                    val box = bullet.groupValues[2]
                    val marker = if (bullet.groupValues[1].isEmpty()) "" else if (box.isBlank()) "" else ""
                    out.add(Block.Item(indent / 2, marker, bullet.groupValues[3]))
                }
                number != null -> {
                    flushParagraph()
                    out.add(Block.Item(indent / 2, "${number.groupValues[1]}.", number.groupValues[2]))
                }
                else -> paragraph.add(t)
            }
            i++
        }
        flushParagraph(); flushQuote()
        return out
    }

    // --- Le prélude : les propriétés du frontmatter -------------------------

    /** Le frontmatter en tête de page, lu en paires clé/valeur et en listes de
     *  valeurs mises à plat, et le corps qui suit sa clôture. */
    data class Split(val fields: List<Pair<String, String>>, val body: String)

    fun split(markdown: String): Split {
        val source = markdown.removePrefix("")
        val lines = source.split("\n")
        // Un frontmatter n'existe qu'à condition d'être fermé avant de finir.
        if (lines.isEmpty() || lines[0].trimEnd() != "---") return Split(emptyList(), source)
        val close = (1 until lines.size).firstOrNull {
            val t = lines[it].trimEnd()
            t == "---" || t == "..."
        } ?: return Split(emptyList(), source)
        val fields = ArrayList<Pair<String, String>>()
        var key: String? = null
        val values = ArrayList<String>()
        fun flush() {
            val k = key
            if (k != null && values.isNotEmpty()) fields.add(k to values.joinToString(", "))
            key = null; values.clear()
        }
        for (raw in lines.subList(1, close)) {
            val line = raw.trimEnd()
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            val item = LIST_ITEM.find(line)
            if (item != null && key != null) { values.add(unquote(item.groupValues[1])); continue }
            val field = FIELD.find(line) ?: continue // une ligne libre : on la saute
            flush()
            val k = field.groupValues[1].trim()
            val v = field.groupValues[2].trim()
            when {
                v.isEmpty() -> key = k // une liste la suit
                v.startsWith("[") && v.endsWith("]") -> // forme inline « [a, b, c] »
                    fields.add(k to v.substring(1, v.length - 1).split(",")
                        .map { unquote(it.trim()) }.filter { it.isNotEmpty() }.joinToString(", "))
                else -> fields.add(k to unquote(v))
            }
        }
        flush()
        // Une valeur vide ne mérite pas une ligne.
        return Split(fields.filterNot { it.second.isBlank() }, lines.subList(close + 1, lines.size).joinToString("\n").trimStart(*charArrayOf()))
    }

    private fun unquote(value: String): String {
        val t = value.trim()
        return if (t.length >= 2 && ((t.startsWith("\"") && t.endsWith("\"")) || (t.startsWith("'") && t.endsWith("'")))) {
            t.substring(1, t.length - 1)
        } else t
    }

    /** Le libellé d'une propriété connue ; sinon la clé, initiale en capitale. */
    fun label(key: String): String = when (key.lowercase()) {
        "title", "titre" -> L.t(R.string.share_sheet_titre)
        "author", "auteur" -> "Auteur"
        "created", "créé", "date" -> L.t(R.string.markdown_creee)
        "modified", "updated" -> L.t(R.string.markdown_modifiee)
        "tags", "themes", "thèmes", "theme" -> L.t(R.string.main_activity_themes)
        "aliases", "alias" -> "Alias"
        "recordings", "enregistrements" -> L.t(R.string.donnees_activity_enregistrements)
        else -> key.replaceFirstChar { it.titlecase(L.locale()) }
    }

    // --- Le corps : spans inline --------------------------------------------

    private val LINE_MARK = Regex("")
    private val LEFTOVER = Regex("")
    private val SPACES = Regex("")
    /** Le départ d'une adresse web : « http:// » ou « https:// », sans égard à la casse. */
    private val WEB_AT = Regex("https?:/{2}", RegexOption.IGNORE_CASE)

    /** Une plage stylée du texte nu : de [start] inclus à [end] exclu. */
    data class Mark(val start: Int, val end: Int, val kind: Kind, val target: String? = null)

    enum class Kind { BOLD, ITALIC, CODE, LINK, WIKI }

    data class Inline(val text: String, val marks: List<Mark>)

    /** Le texte d'un segment : les marqueurs retirés, les plages rebâties sur le
     *  texte nu. Les imbrications sont prises récursivement : un gras peut
     *  porter un lien wiki. */
    fun inline(src: String): Inline {
        val txt = StringBuilder()
        val marks = ArrayList<Mark>()

        var i = 0
        while (i < src.length) {
            val c = src[i]
            // Échappement : le caractère suivant s'affiche nu.
            if (c == '\\' && i + 1 < src.length && src[i + 1] in ESCAPABLE) {
                txt.append(src[i + 1]); i += 2; continue
            }
            // Lien wiki : [[cible]] · [[cible|texte]]. Sans texte, on montre le
            // nom du billet, sans dossier ni ancre.
            if (src.startsWith("[[", i)) {
                val end = src.indexOf("]]", i + 2)
                if (end > i + 2) {
                    val inner = src.substring(i + 2, end)
                    val target = inner.substringBefore('|').trim()
                    val shown = inner.substringAfter('|', "").trim()
                        .ifEmpty { target.substringBefore('#').substringAfterLast('/').ifEmpty { target } }
                    val base = txt.length
                    txt.append(shown)
                    marks.add(Mark(base, txt.length, Kind.WIKI, target))
                    i = end + 2
                    continue
                }
            }
            // Lien ou image Markdown :
            // [texte](cible) · ![texte](cible). L'image est un lien dont on n'a
            // pas l'image sous les yeux : on en garde le texte.
            val imageStart = src.startsWith("![", i)
            if (c == '[' || imageStart) {
                val open = if (imageStart) i + 1 else i
                val close = matching(src, open)
                if (close > 0 && close + 1 < src.length && src[close + 1] == '(') {
                    val end = src.indexOf(')', close + 2)
                    if (end > 0) {
                        val label = src.substring(open + 1, close)
                        val url = src.substring(close + 2, end).trim().substringBefore(" \"").trim(*charArrayOf())
                        val nested = inline(label)
                        val base = txt.length
                        txt.append(nested.text.ifEmpty { url })
                        nested.marks.forEach { marks.add(it.copy(start = it.start + base, end = it.end + base)) }
                        marks.add(Mark(base, txt.length, Kind.LINK, url))
                        i = end + 1
                        continue
                    }
                }
            }
            // Code en ligne : `...`
            if (c == '`') {
                val end = src.indexOf('`', i + 1)
                if (end > i) {
                    val base = txt.length
                    txt.append(src, i + 1, end)
                    marks.add(Mark(base, txt.length, Kind.CODE))
                    i = end + 1
                    continue
                }
            }
            // Gras : **...** · __...__
            if ((c == '*' || c == '_') && src.startsWith("$c$c", i)) {
                val rule = if (c == '*') "**" else "__"
                val end = src.indexOf(rule, i + rule.length)
                if (end > i + rule.length) {
                    val nested = inline(src.substring(i + rule.length, end))
                    val base = txt.length
                    txt.append(nested.text)
                    nested.marks.forEach { marks.add(it.copy(start = it.start + base, end = it.end + base)) }
                    marks.add(Mark(base, txt.length, Kind.BOLD))
                    i = end + rule.length
                    continue
                }
            }
            // Italique : *...* · _..._ — le « _ » est borné par mots, pour ne
            // pas couper un « snake_case ».
            if ((c == '*' || c == '_') && i + 1 < src.length && !src[i + 1].isWhitespace() &&
                (c == '*' || i == 0 || !src[i - 1].isLetterOrDigit())
            ) {
                val end = src.indexOf(c, i + 1)
                if (end > i + 1 && !src[end - 1].isWhitespace() &&
                    (c == '*' || end + 1 >= src.length || !src[end + 1].isLetterOrDigit())
                ) {
                    val nested = inline(src.substring(i + 1, end))
                    val base = txt.length
                    txt.append(nested.text)
                    nested.marks.forEach { marks.add(it.copy(start = it.start + base, end = it.end + base)) }
                    marks.add(Mark(base, txt.length, Kind.ITALIC))
                    i = end + 1
                    continue
                }
            }
            // Lien nu : en début de segment, après un blanc ou après « ( ».
            val web = WEB_AT.matchesAt(src, i) && (i == 0 || src[i - 1].isWhitespace() || src[i - 1] == '(')
            if (web) {
                var end = i
                while (end < src.length && !src[end].isWhitespace()) end++
                // Certains caractères de fin sont rendus à la phrase.
                while (end > i && src[end - 1] in "") end--
                val base = txt.length
                txt.append(src, i, end)
                marks.add(Mark(base, txt.length, Kind.LINK, src.substring(i, end)))
                i = end
                continue
            }
            txt.append(c); i++
        }
        return Inline(txt.toString(), marks)
    }

    /** Le ']' d'un « [ » donné — les crochets s'imbriquent (« [![alt](src)](url) »). */
    private fun matching(src: String, open: Int): Int {
        var depth = 0
        var i = open
        while (i < src.length) {
            when (src[i]) {
                '[' -> depth++
                ']' -> { depth--; if (depth == 0) return i }
            }
            i++
        }
        return -1
    }

    /** Le texte nu d'un extrait, la syntaxe masquée : chaque ligne passe par
     *  [inline], les blancs sont resserrés et les lignes vides écartées. */
    fun plain(snippet: String): String = snippet
        .replace("\r\n", "\n").split("\n")
        .map { line ->
            line.split("")
                .joinToString("") { inline(LINE_MARK.replace(it.trim(), "")).text.replace(LEFTOVER, "") }
        }
        .map { it.replace(SPACES, " ").trim() }
        .filter { it.isNotEmpty() }
        .joinToString(" ")

    // --- Résolution des cibles ----------------------------------------------

    /** Le sens d'un lien cliqué depuis une page. */
    sealed class Target {
        /** Un billet : [base] est l'espace nommé par un lien `conclave:`, ou null
         *  pour un billet du dépôt (chemin local). */
        data class Note(val base: String?, val path: String) : Target()
        /** Un enregistrement : [id] brut. */
        data class Recording(val id: String) : Target()
        /** Une ressource externe — ouverte telle quelle. */
        data class Web(val url: String) : Target()
        /** Infranchissable : la cible écrite brute. */
        data class Missing(val name: String) : Target()
    }

    /** Résout la cible d'un lien. [from] : le chemin du billet ouvert ;
     *  [paths] : les chemins existants — un lien vers un billet inexistant donne
     *  [Target.Missing]. */
    fun resolve(from: String, target: String, wiki: Boolean, paths: Collection<String>): Target {
        val raw = target.trim()
        if (raw.isEmpty()) return Target.Missing(raw)
        val lower = raw.lowercase()
        if (WEB_AT.matchesAt(lower, 0) || lower.startsWith("mailto:")) return Target.Web(raw)
        // Un lien `conclave:` : un espace, puis ce qu'il désigne.
        if (lower.startsWith("conclave:")) {
            val rest = raw.substring(9).trimStart(*charArrayOf())
            val head = rest.substringBefore('/')
            val tail = rest.substringAfter('/', "")
            if (head == "recording" || head == "enregistrement") {
                return if (tail.isNotEmpty()) Target.Recording(tail) else Target.Missing(raw)
            }
            return if (head.isNotEmpty() && tail.isNotEmpty()) {
                Target.Note(head, decode(tail).substringBefore('#'))
            } else Target.Missing(raw)
        }
        if (Regex("", RegexOption.IGNORE_CASE).containsMatchIn(raw)) return Target.Missing(raw)
        // Le billet d'où vient le lien : ses cibles relatives vivent dans son dossier.
        val here = from.substringBeforeLast('/', "")
        val decoded = if (wiki) raw else decode(raw)
        val name = decoded.substringBefore('#').substringBefore('^').trim()
        if (name.isEmpty()) return Target.Note(null, from) // lien d'ancre : la page elle-même
        if (wiki) {
            // « [[Nom]] » : résolu par nom de fichier, dans tout le dépôt.
            val key = name.trimStart(*charArrayOf())
            val wanted = (if (Notes.isNotePath(key) || '.' in key) key else key + "").lowercase()
            val matches = paths.filter { p ->
                val low = p.lowercase()
                low == wanted || low.endsWith("/$wanted")
            }
            if (matches.isEmpty()) return Target.Missing(name)
            // Plusieurs homonymes : le billet voisin l'emporte, puis le moins
            // profond, puis l'alphabétique — quel que soit l'ordre d'entrée.
            val note = matches.firstOrNull { p -> p.substringBeforeLast('/', "") == here }
                ?: matches.minWith(compareBy({ p -> p.count { it == '/' } }, { it }))
            return Target.Note(null, note)
        }
        // Chemin « / » : ancré à la racine du notebook.
        val base = if (name.startsWith("/")) name.trimStart(*charArrayOf()) else if (here.isEmpty()) name else "$here/$name"
        val path = normalize(base) ?: return Target.Missing(name)
        // Le chemin exact d'abord, puis sans égard à la casse.
        val found = paths.firstOrNull { it == path }
            ?: paths.firstOrNull { it.equals(path, true) }
            ?: paths.firstOrNull { !Notes.isNotePath(path) && it.equals(path + "", true) }
        return if (found != null) Target.Note(null, found) else Target.Missing(name)
    }

    private fun decode(value: String): String = try {
        URLDecoder.decode(value.replace("+", ""), "UTF-8")
    } catch (_: Throwable) { value }

    /** Les « . » et « .. » réglés ; null si la cible s'échappe du dépôt. */
    fun normalize(path: String): String? {
        val parts = ArrayList<String>()
        for (p in path.split(*charArrayOf())) when (p) {
            "", "." -> {}
            ".." -> { if (parts.isEmpty()) return null; parts.removeAt(parts.size - 1) }
            else -> parts.add(p)
        }
        return parts.joinToString("/").ifEmpty { null }
    }

    // --- Les liaisons entre billets -----------------------------------------

    /** Les billets du dépôt liés depuis le corps, distincts, dans l'ordre du
     *  corps. Liens Markdown et `[[wiki]]` résolus ; une cible d'un autre espace
     *  ou sans fichier est écartée. */
    fun links(from: String, body: String, paths: Collection<String>): List<String> {
        val found = ArrayList<String>()
        for (block in blocks(body)) {
            val text = when (block) {
                is Block.Paragraph -> block.text
                is Block.Item -> block.text
                is Block.Quote -> block.text
                is Block.Heading -> block.text
                else -> ""
            }
            inline(text).marks
                .filter { it.kind == Kind.LINK || it.kind == Kind.WIKI }
                .forEach { mark ->
                    val hit = resolve(from, mark.target.orEmpty(), mark.kind == Kind.WIKI, paths) as? Target.Note
                    if (hit != null && hit.base == null) found.add(hit.path)
                }
        }
        return found.distinct()
    }

    // --- Reconnaissance des préfixes ----------------------------------------

    private val HEADING = Regex("")
    private val RULE = Regex("")
    private val BULLET = Regex("")
    private val ORDERED = Regex("")

    /** Une ligne de frontmatter : champ en tête, ou item d'une liste. */
    private val FIELD = Regex("")
    private val LIST_ITEM = Regex("")

    /** Ce qui s'échappe par un « \ ». */
    private val ESCAPABLE = ""
}
