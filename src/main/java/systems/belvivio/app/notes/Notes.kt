package systems.belvivio.app.notes

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recordings.Recordings

/**
 * Les bases de connaissances et leurs notes : lecture du JSON du serveur, et les textes qui les
 * décrivent à l'écran.
 */
object Notes {

    val PLACE: String get() = L.t(R.string.notes_bases_connaissances)
    val NOTES_TAB: String get() = L.t(R.string.notes_notes)
    val SHARED_NOTES: String get() = L.t(R.string.notes_notes_partagees)
    val SHARED_NOTES_DETAIL: String get() = L.t(R.string.notes_apprises_commun_par_conclave_lexiques)
    val MY_NOTES: String get() = L.t(R.string.contributions_mes_notes)
    val EMPTY: String get() = L.t(R.string.notes_aucune_note_lexique_termes)
    val ONE: String get() = L.t(R.string.conclave_activity_base_connaissances)

    /** Détail d'une base selon sa nature. */
    fun kindLine(kind: String): String = when (kind) {
        Notes.PERSONAL -> L.t(R.string.contributions_mes_notes)
        Notes.CONCLAVE -> L.t(R.string.notes_base_connaissances_partagee_avec_toute)
        else -> L.t(R.string.notes_notes_theme)
    }

    /** Les seules natures de base qu'on accepte ; les autres sont écartées. */
    private val KINDS = setOf(PERSONAL, CONCLAVE, THEME)

    private const val SYSTEM = "systeme"
    const val PERSONAL = "notes"
    const val CONCLAVE = "conclave"
    const val THEME = "theme"

    /** Les noms possibles de l'accueil d'une base, dans l'ordre où on les cherche. */
    val HOME_NAMES = listOf("Accueil.md", "index.md", "README.md")

    /** Vrai si le chemin est une note éditable, pas un fichier attaché. */
    fun isNotePath(path: String): Boolean = path.lowercase().endsWith("")

    /** Le nom affiché d'un chemin : sans son dossier, sans l'extension d'une note. */
    fun title(path: String): String {
        val name = path.substringAfterLast('/')
        return if (isNotePath(name)) name.dropLast(3) else name
    }

    /** Une ligne affichable : un dossier, ou une note ou un fichier attaché. */
    sealed class Row {
        data class Dir(val path: String, override val at: Long?) : Row() {
            override val name: String get() = path.substringAfterLast('/')
        }

        data class File(val entry: Entry) : Row() {
            override val name: String get() = entry.name
            override val at: Long? get() = entry.updated?.at
        }

        abstract val name: String
        abstract val at: Long?
    }

    /**
     * Les lignes d'un niveau de l'arborescence : ses dossiers directs puis ses fichiers, chacun du
     * plus récent au plus ancien, puis par nom.
     */
    fun level(tree: Tree, dir: String, extra: List<String> = emptyList(), hidden: Set<String> = emptySet()): List<Row> {
        val prefix = if (dir.isEmpty()) "" else "$dir/"
        // Les chemins cachés sont écartés ; les chemins en plus absents de l'arborescence y sont
        // ajoutés comme des fichiers vides.
        val entries = tree.entries.filterNot { it.path in hidden } +
            extra.filter { p -> tree.entries.none { it.path == p } }.map { Entry(it, 0L, null) }
        val files = mutableListOf<Row.File>()
        // Un dossier porte la date la plus récente de ce qui vit dessous.
        val beneath = HashMap<String, Long?>()
        for (e in entries) {
            if (!e.path.startsWith(prefix)) continue
            val rest = e.path.removePrefix(prefix)
            val slash = rest.indexOf('/')
            if (slash < 0) {
                files += Row.File(e)
            } else {
                val child = prefix + rest.substring(0, slash)
                beneath[child] = newest(beneath[child], e.updated?.at)
            }
        }
        // Les dossiers directs que le serveur énumère, s'ils ne sont pas déjà connus par leur contenu.
        for (f in tree.folders) {
            if (!f.path.startsWith(prefix)) continue
            if (f.path.removePrefix(prefix).contains('/')) continue
            if (f.path == dir) continue
            if (!beneath.containsKey(f.path)) beneath[f.path] = f.updatedAt
        }
        val newest: Comparator<Row> = compareByDescending<Row> { it.at ?: Long.MIN_VALUE }
            .thenBy { it.name.lowercase(L.locale()) }
        return beneath.map { Row.Dir(it.key, it.value) }.sortedWith(newest) + files.sortedWith(newest)
    }

    /** Le plus récent de deux instants absents ou non. */
    private fun newest(a: Long?, b: Long?): Long? = when {
        a == null -> b
        b == null -> a
        else -> maxOf(a, b)
    }


    /** L'accueil d'une base parmi ses fichiers, ou null. */
    fun home(tree: Tree): String? =
        HOME_NAMES.firstNotNullOfOrNull { n ->
            // Sans distinguer la casse.
            tree.entries.firstOrNull { it.path.equals(n, ignoreCase = true) }?.path
        }

    /** Le nom de la note du lexique. */
    val LEXICON_NOTE: String get() = L.t(R.string.notes_lexique_md)

    fun lexiconNote(tree: Tree): String? =
        tree.entries.firstOrNull { it.path.equals(LEXICON_NOTE, ignoreCase = true) }?.path

    /** Un instant en chaîne, lu en UTC ; null s'il est absent ou vide. */
    fun time(iso: String?): Long? =
        iso?.takeIf { it.isNotBlank() }?.let { Recordings.parseDate(it, TimeZone.getTimeZone("UTC")) }

    /** Un instant, relatif à maintenant, en texte court. */
    fun ago(at: Long, now: Long, zone: TimeZone = TimeZone.getDefault()): String {
        val diff = now - at
        if (diff < 60_000) return L.t(R.string.assistants_linstant)
        if (diff < 3_600_000) return L.t(R.string.assistants_il_y_min, diff / 60_000)
        fun day(ms: Long): Calendar = Calendar.getInstance(zone, L.locale()).apply { timeInMillis = ms }
        val d = day(at)
        if ((d.get(Calendar.YEAR) == day(now).get(Calendar.YEAR) &&
                d.get(Calendar.DAY_OF_YEAR) == day(now).get(Calendar.DAY_OF_YEAR)) || diff < 21_600_000) {
            return L.t(R.string.assistants_il_y_h, diff / 3_600_000)
        }
        val yesterday = day(now).apply { add(Calendar.DAY_OF_YEAR, -1) }
        if (d.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
            d.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) return "hier"
        val sameYear = d.get(Calendar.YEAR) == day(now).get(Calendar.YEAR)
        val fmt = SimpleDateFormat(if (sameYear) "" else "dd/MM/yyyy", L.locale())
        fmt.timeZone = zone
        return fmt.format(Date(at))
    }

    /** Qui a fait un changement, sans l'heure. */
    fun author(c: Change, path: String? = null): String =
        if (c.byId == SYSTEM || c.means == SYSTEM) {
            // Un changement du système : l'apprentissage automatique s'il ne touche que son dossier,
            // sinon le conclave.
            if (learned(path) || c.paths.isNotEmpty() && c.paths.all(::learned)) LEARNING else "Conclave"
        } else c.byName

    /** Le dossier où le système range ce qu'il apprend. */
    val LEARNING_DIR: String get() = L.t(R.string.base_settings_activity_apprentissage)

    /** L'auteur affiché pour ce que le système apprend. */
    val LEARNING: String get() = L.t(R.string.notes_apprentissage_automatique)

    val LEARNING_DETAIL: String
        get() = L.t(R.string.notes_fiches_sur_personnes_projets_termes)

    /** Qui règle l'apprentissage, selon la nature de la base. */
    fun learningOwner(kind: String): String =
        if (kind == CONCLAVE) L.t(R.string.notes_reglage_reserve_administrateurs_conclave)
        else L.t(R.string.notes_reglage_reserve_createur_theme)

    /** Vrai si le chemin est le dossier d'apprentissage ou vit dessous. */
    fun learned(path: String?): Boolean {
        val p = path?.trim(*charArrayOf()) ?: return false
        return p.equals(LEARNING_DIR, ignoreCase = true) || p.startsWith("$LEARNING_DIR/", ignoreCase = true)
    }

    /** La ligne relative d'une dernière modification : l'âge et l'auteur, ou nulle si rien à dire. */
    fun line(c: Change?, now: Long, path: String? = null): String? {
        if (c == null) return null
        val ago = c.at?.let { ago(it, now) }
        val who = author(c, path).takeIf { it.isNotBlank() }
        return listOfNotNull(ago, who).joinToString("").ifBlank { null }
    }

    /** Une modification : sa version, son instant, son auteur, son message et les chemins touchés. */
    data class Change(
        val version: String?,
        val at: Long?,
        val byId: String?,
        val byName: String,
        val means: String?,
        val message: String?,
        // Les chemins touchés par ce changement.
        val paths: List<String> = emptyList(),
    )

    /** Un fichier posé dans une base, n'importe où dans son arborescence. */
    data class Entry(val path: String, val size: Long, val updated: Change?) {
        val name: String get() = path.substringAfterLast('/')
        val isNote: Boolean get() = isNotePath(path)
    }

    /** Un dossier, tel que le serveur l'énumère, séparément de ce qu'il contient. */
    data class Folder(val path: String, val updatedAt: Long?)

    /** Les fichiers d'une base, à plat comme le serveur les renvoie. */
    data class Tree(val base: String, val entries: List<Entry>, val folders: List<Folder>)

    /** Une note, et ce qu'il faut pour la rendre et la sauver. */
    data class Note(
        val base: String,
        val path: String,
        val version: String?,
        val versions: Int,
        val updated: Change?,
        val markdown: String?,
        val binary: Boolean,
    )

    val LEXICON_HIT: String get() = L.t(R.string.notes_lexique)

    /** Les bases connues, triées ; celles sans id ou d'une nature inconnue sont écartées. */
    fun bases(json: String): List<Base> =
        JsonParser.parseString(json).asJsonObject.getAsJsonArray("bases")
            ?.mapNotNull { (it as? JsonObject)?.let { o -> base(o) } }
            ?.filter { it.id.isNotEmpty() && it.kind in KINDS }
            ?.let { order(it) }
            ?: emptyList()

    /**
     * Conclave en tête, puis les notes, puis les thèmes ; à rang égal, les bases en attente puis
     * les plus récentes, puis par nom.
     */
    fun order(all: List<Base>): List<Base> {
        val rank = mapOf(CONCLAVE to 0, PERSONAL to 1, THEME to 2)
        return all.sortedWith(
            compareBy<Base> { rank[it.kind] ?: 3 }
                .thenByDescending { if (it.pending) Long.MAX_VALUE else (it.updated?.at ?: 0L) }
                .thenBy { it.name.lowercase(L.locale()) },
        )
    }

    /** Le nom de la base du conclave quand le conclave n'en donne pas. */
    val CONCLAVE_FALLBACK: String get() = L.t(R.string.notes_base_connaissances_conclave)

    val SHARED_LINE: String get() = L.t(R.string.notes_partagee_avec_toute_lorganisation)

    val PRIVATE_LINE: String get() = L.t(R.string.notes_visibles_par_vous_seul_dans)

    /** Le nom affiché d'une base : celui du conclave pour sa base, sinon le sien. */
    fun displayName(b: Base, conclaveName: String?): String =
        if (b.kind == CONCLAVE) (conclaveName?.trim()?.ifEmpty { null } ?: CONCLAVE_FALLBACK) else b.name

    /** Ce que la ligne dit du partage, s'il y a lieu de le dire. */
    fun subtitle(b: Base): String? = when (b.kind) {
        CONCLAVE -> SHARED_LINE
        PERSONAL -> PRIVATE_LINE
        else -> null
    }

    /** Des membres d'un conclave, au compte près. */
    fun members(n: Int): String =
        if (n <= 1) L.t(R.string.base_settings_activity_vous_seul) else L.t(R.string.main_activity_membres, n)

    /** Le libellé d'ajout : un modèle ou une note, proposés ou créés. */
    fun addLabel(models: Boolean, proposes: Boolean): String = when {
        models && proposes -> L.t(R.string.notes_proposer_modele)
        models -> L.t(R.string.note_edit_activity_nouveau_modele)
        proposes -> L.t(R.string.notes_proposer_note)
        else -> L.t(R.string.coffre_page_nouvelle_note)
    }

    /** Les chiffres et la dernière modification d'une base, en une suite pour le sous-titre. */
    fun stats(b: Base, now: Long): String {
        val notes = when (b.notes) {
            0 -> EMPTY
            1 -> L.t(R.string.assistant_reads_1_note)
            else -> L.t(R.string.assistant_reads_notes, b.notes)
        }
        val files = (b.files - b.notes).takeIf { it > 0 }?.let {
            if (it == 1) L.t(R.string.notes_1_fichier) else L.t(R.string.notes_fichiers, it)
        }
        return listOfNotNull(notes, files, line(b.updated, now)).joinToString("")
    }

    /** Le compte de notes et de fichiers seul. */
    fun contents(b: Base): String {
        val notes = when (b.notes) {
            0 -> EMPTY
            1 -> L.t(R.string.assistant_reads_1_note)
            else -> L.t(R.string.assistant_reads_notes, b.notes)
        }
        val files = (b.files - b.notes).takeIf { it > 0 }?.let {
            if (it == 1) L.t(R.string.notes_1_fichier) else L.t(R.string.notes_fichiers, it)
        }
        return listOfNotNull(notes, files).joinToString("")
    }

    /** Dernière modification lisible, ou nulle si rien à dire. */
    fun changed(b: Base, now: Long): String? =
        line(b.updated, now)?.let { L.t(R.string.note_activity_modifiee) + if (it.first().isDigit()) "$it" else it }

    /**
     * Les personnes qu'on peut choisir : ni révoquées, ni soi-même, ni exclues, filtrées par la
     * requête sur le nom ou le courriel sans accents ni casse, triées par nom.
     */
    fun <M> pickable(
        all: List<M>,
        id: (M) -> String?,
        name: (M) -> String,
        email: (M) -> String?,
        revoked: (M) -> Boolean,
        me: String?,
        exclude: Set<String>,
        query: String,
    ): List<M> {
        val search = fold(query.trim())
        return all
            .filter { !revoked(it) && id(it) != me && id(it) !in exclude }
            .filter {
                search.isEmpty() ||
                    fold(name(it)).contains(search) ||
                    fold(email(it) ?: "").contains(search)
            }
            .sortedBy { fold(name(it)) }
    }

    /** Un texte sans diacritiques ni casse, pour comparer. */
    internal fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex(""), "")
            .lowercase(L.locale())

    /** L'arborescence d'une base. */
    fun tree(json: String): Tree {
        val o = JsonParser.parseString(json).asJsonObject
        val entries = o.getAsJsonArray("notes")?.mapNotNull {
            val obj = it as? JsonObject ?: return@mapNotNull null
            val path = obj.str("path") ?: return@mapNotNull null
            val size = obj.get("size")?.takeIf { e -> !e.isJsonNull }?.asLong ?: 0L
            Entry(path, size, change(obj.obj("updated")))
        }.orEmpty()
        val folders = o.getAsJsonArray("folders")?.mapNotNull {
            val obj = it as? JsonObject ?: return@mapNotNull null
            Folder(obj.str("path") ?: return@mapNotNull null, time(obj.str("updated_at")))
        }.orEmpty()
        return Tree(o.str("base").orEmpty(), entries, folders)
    }

    data class Base(
        val id: String,
        val kind: String,
        val name: String,
        val notes: Int,
        val files: Int,
        val updated: Change?,
        val cloudAssistants: Boolean,
        val archived: Boolean,
        val disabled: Boolean,
        val canWrite: Boolean,
        val canManage: Boolean,
        val proposes: Boolean,
        val proposals: Int,
        val theme: String? = null,
        val pending: Boolean = false,
        /** L'apprentissage automatique ; null si le serveur ne le dit pas. */
        val autoLearning: Boolean? = null,
    ) {
        /** Faute de réponse du serveur, l'apprentissage est tenu pour actif. */
        val learning: Boolean get() = autoLearning ?: true

        /** Vrai si on peut y écrire ou proposer, la base n'étant ni archivée ni en attente. */
        val editable: Boolean get() = (canWrite || proposes) && !archived && !pending
    }

    fun base(o: JsonObject): Base = Base(
        o.str("").orEmpty(),
        o.str("kind").orEmpty(),
        o.str("name").orEmpty(),
        o.int("notes"),
        o.int("files"),
        change(o.obj("updated")),
        o.bool("cloud_assistants"),
        o.bool("archived"),
        o.bool("disabled"),
        o.bool("can_write"),
        o.bool("can_manage"),
        o.bool("proposes"),
        o.int("proposals"),
        o.str("theme")?.takeIf { it.isNotBlank() },
        autoLearning = o.get("auto_learning")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asBoolean,
    )

    /** Le détail d'une base, tel que le serveur le renvoie sous `base`. */
    fun detail(json: String): Base =
        JsonParser.parseString(json).asJsonObject.obj("base")?.let { base(it) }
            ?: throw IllegalArgumentException("base attendue")

    private fun JsonObject.bool(k: String): Boolean =
        this[k]?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asBoolean ?: false

    private fun JsonObject.int(k: String): Int =
        this[k]?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asInt ?: 0

    private fun JsonObject.obj(k: String): JsonObject? = get(k) as? JsonObject

    /** Les versions d'une note. */
    fun history(json: String): List<Change> {
        val arr = JsonParser.parseString(json).asJsonObject.getAsJsonArray("versions") ?: return emptyList()
        return arr.mapNotNull { (it as? JsonObject)?.let { o -> change(o) } }
    }

    fun change(o: JsonObject?): Change? {
        if (o == null) return null
        return Change(
            o.str("version"),
            time(o.str("")),
            o.obj("")?.str(""),
            o.obj("")?.str("name").orEmpty(),
            o.str("means"),
            o.str("message"),
            o.get("paths")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf(JsonElement::isJsonPrimitive)?.asString }
                ?: emptyList(),
        )
    }

    /** Une note lue ; binaire quand le serveur ne donne pas de markdown mais `content_b64`. */
    fun note(base: String, json: String): Note {
        val o = JsonParser.parseString(json).asJsonObject
        val content = o.str("markdown")
        return Note(
            base,
            o.str("path").orEmpty(),
            o.str("version"),
            o.int("versions"),
            change(o.obj("updated")),
            content,
            content == null && o.has("content_b64"),
        )
    }

    private fun JsonObject.str(k: String): String? =
        this[k]?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString

    /**
     * Le chemin d'une note créée à la main depuis son titre, ou null si le titre ne laisse rien.
     */
    fun pathFor(dir: String, title: String): String? {
        var t = title
        // On coupe avant d'ajouter l'extension.
        t = Regex("").replace(t, " ").trim().trimStart(*charArrayOf()).trim().take(110)
        if (t.isEmpty()) return null
        if (!isNotePath(t)) t += ""
        return if (dir.isNotEmpty()) "$dir/$t" else t
    }

    /** Un résultat de recherche. */
    data class Hit(val base: String, val baseName: String, val path: String, val title: String, val snippet: String)

    fun hits(json: String): List<Hit> {
        val arr = JsonParser.parseString(json).asJsonObject.getAsJsonArray("notes") ?: return emptyList()
        return arr.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val path = o.str("path") ?: return@mapNotNull null
            Hit(
                o.str("base").orEmpty(),
                o.str("base_name").orEmpty(),
                path,
                o.str("title")?.takeIf { it.isNotBlank() } ?: title(path),
                Markdown.plain(o.str("snippet").orEmpty()),
            )
        }
    }
}
