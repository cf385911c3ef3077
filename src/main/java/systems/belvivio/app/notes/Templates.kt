package systems.belvivio.app.notes

import java.text.Normalizer
import systems.belvivio.app.L
import systems.belvivio.app.R

/*
 * Modèles de note du coffre (Templates).
 *
 * Un modèle est une note markdown rangée directement dans le dossier réservé de la
 * base (voir [FOLDER]). Son corps est la CONSIGNE, dont les placeholders donnent les
 * CHAMPS ; une entête optionnelle peut désigner un FICHIER déposé.
 */
object Templates {

    /** Dossier réservé de la base aux modèles (libellé localisé). */
    val FOLDER: String get() = L.t(R.string.coffre_page_modeles)

    /** Extensions acceptées pour un fichier déposé comme modèle. */
    val FILE_TYPES: List<String> = listOf("", "", "", "")

    /** Placeholder d'un champ : le groupe 1 porte le nom, le groupe 2 l'indice optionnel. */
    private val FIELD = Regex("")

    /** Un champ : son nom (le placeholder) et son indice. */
    data class Field(val name: String, val hint: String)

    /** Un modèle prêt à l'emploi : sa note source + les champs déduits de sa consigne. */
    data class Template(
        val base: String,            // identifiant de la base hébergeante
        val baseName: String,
        val path: String,            // chemin de la note modèle (dans le dossier réservé)
        val name: String,            // nom lisible, tiré du nom du fichier
        val description: String,     // description optionnelle (entête)
        val prompt: String,          // la consigne — le corps du modèle
        val fields: List<Field>,     // champs à renseigner, dans l'ordre d'apparition
        /** Fichier désigné par l'entête `file:`, s'il y en a un. */
        val file: String?,
    ) {
        /** Sous-titre : la description, sinon le fichier, sinon l'amorce de la consigne
            s'il n'y a pas de champs, sinon les champs. */
        val detail: String get() = description.ifBlank {
            file?.let { "${L.t(R.string.templates_document)}${it.substringAfterLast('/')}" }
                ?: if (fields.isEmpty()) prompt.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(90).orEmpty()
                else fields.joinToString("") { it.name } }
    }

    /** Clé canonique de dédoublonnage : minuscules, décomposition NFD, puis nettoyage. */
    private fun fold(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(Regex(""), "").trim()

    /** Champs d'une consigne, dédoublonnés (clé [fold]) et plafonnés à 20. */
    fun fields(prompt: String): List<Field> {
        val seen = HashSet<String>()
        return FIELD.findAll(prompt).mapNotNull { m ->
            val name = m.groupValues[1].split(Regex("")).filter { it.isNotEmpty() }.joinToString(" ")
            if (name.isEmpty() || !seen.add(fold(name))) null
            else Field(name, m.groupValues.getOrNull(2).orEmpty().split(Regex("")).filter { it.isNotEmpty() }.joinToString(" "))
        }.take(20).toList()
    }

    /** Lit un modèle : entête optionnelle (`description:`, `file:`), le reste est la
     *  consigne. Le nom vient du nom du fichier. */
    fun parse(base: String, baseName: String, path: String, markdown: String): Template {
        var body = markdown
        val meta = HashMap<String, String>()
        if (markdown.startsWith("---\n") || markdown.startsWith("---\r\n")) {
            val rest = markdown.substringAfter('\n')
            Regex("").find(rest)?.let { fence ->
                rest.substring(0, fence.range.first).lineSequence().forEach { line ->
                    Regex("").find(line)?.let { kv ->
                        meta[kv.groupValues[1].trim()] =
                            kv.groupValues[2].trim().removeSurrounding("\"").removeSurrounding("'")
                    }
                }
                body = rest.substring(fence.range.last + 1).trimStart(*charArrayOf())
            }
        }
        val prompt = body.trim()
        val name = path.substringAfterLast('/').removeSuffix("").removeSuffix("")
        val file = meta["file"]?.takeIf { it.isNotBlank() }
        return Template(base, baseName, path, name, meta["description"].orEmpty().take(200), prompt, fields(prompt), file)
    }

    /** Cette note du coffre est un modèle : rangée directement dans le dossier réservé
     *  (à sa racine — pas dans un sous-dossier). */
    fun isTemplate(path: String) = path.startsWith("$FOLDER/") && path.endsWith("", true) &&
            path.count { it == '/' } == 1

    /** Ce chemin est dans le dossier réservé. */
    fun inFolder(path: String) = path.startsWith("$FOLDER/")

    /** Noms des champs du modèle sans valeur ou à valeur vide dans [values]. */
    fun missing(t: Template, values: Map<String, String>): List<String> =
        t.fields.filter { values[it.name].isNullOrBlank() }.map { it.name }

    /** Tous les modèles des bases ni archivées, ni désactivées, ni en attente, triés par
     *  base puis par nom. */
    fun all(api: NotesApi): NotesApi.Result<List<Template>> {
        val result = api.bases()
        val bases = result.value
            ?: return NotesApi.Result(error = result.error, missing = result.missing, code = result.code)
        val out = ArrayList<Template>()
        for (b in bases.filter { !it.archived && !it.disabled && !it.pending }) {
            val tree = api.tree(b.id).value ?: continue
            for (e in tree.entries.filter { isTemplate(it.path) }) {
                val md = api.note(b.id, e.path).value?.markdown ?: continue
                out.add(parse(b.id, b.name, e.path, md))
            }
        }
        return NotesApi.Result(out.sortedWith(compareBy({ it.baseName }, { it.name.lowercase() })))
    }

    /** Nom lisible du modèle issu de sa consigne : les premiers mots (6 au plus),
     *  capitalisés, ≤ 60 car. S'il est déjà pris, suffixé " (2)", " (3)"… */
    fun nameFrom(consigne: String, taken: Collection<String>): String {
        val head = consigne.trim().lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
            .split(Regex("")).first().replace(Regex(""), " ")
            .split(Regex("")).filter { it.isNotEmpty() }.take(6).joinToString(" ").trimEnd(*charArrayOf()).trim().take(60)
        val base = head.replaceFirstChar { it.uppercase() }.ifEmpty { L.t(R.string.coffre_files_section_modele) }
        val taken0 = taken.map { it.lowercase() }.toSet()
        if (base.lowercase() !in taken0) return base
        return (2..99).map { "$base ($it)" }.first { it.lowercase() !in taken0 }
    }

    fun count(n: Int) = if (n == 1) L.t(R.string.templates_1_modele) else L.t(R.string.templates_modeles, n)

    /** Enregistre la consigne comme nouveau modèle (brouillon) dans la première base de
     *  notes modifiable et renvoie son nom. null si la consigne est vide, si aucune base ne
     *  convient, si un modèle (arbre ou brouillon) porte déjà cette consigne ou si aucun
     *  chemin n'est possible. */
    fun keep(api: NotesApi, drafts: NoteDrafts, consigne: String): String? {
        val c = consigne.trim().ifEmpty { return null }
        val base = api.bases().value?.firstOrNull { it.kind == "notes" && it.canWrite } ?: return null
        val modeles = (api.tree(base.id).value?.entries?.map { it.path }.orEmpty()
            + drafts.of(base.id).filter { it.isNew }.map { it.path }).filter { isTemplate(it) }.distinct()
        modeles.forEach { p ->
            val md = drafts.get(base.id, p)?.markdown ?: api.note(base.id, p).value?.markdown ?: return@forEach
            if (parse("", "", p, md).prompt == c) return null  // ce modèle est déjà cette consigne
        }
        val name = nameFrom(c, modeles.map { it.substringAfterLast('/').removeSuffix("") })
        val path = Notes.pathFor(FOLDER, name) ?: return null
        drafts.save(NoteDrafts.Draft(base.id, path, "$c\n", null, true))
        return name
    }

    /** Chemin, dans le dossier réservé, d'un fichier déposé comme modèle ; null si son
     *  extension n'est pas acceptée ou si son nom nettoyé est vide. */
    fun uploadPath(displayName: String): String? {
        val ext = displayName.substringAfterLast('.', "").lowercase()
        if (ext !in FILE_TYPES) return null
        val clean = displayName.replace('/', ' ').replace('\\', ' ').trim().trimStart(*charArrayOf())
        return if (clean.isEmpty()) null else "$FOLDER/$clean"
    }

    /** Texte de note renvoyant au fichier [file] du modèle. */
    fun noteFor(file: String) = L.t(R.string.templates_file_suivre_trame_ce_document, file)
}
