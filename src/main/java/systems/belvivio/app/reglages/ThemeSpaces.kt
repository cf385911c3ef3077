/*
 * Turns server JSON into Space records and into the lists that display them. parse and list walk a
 * "spaces" array, and space reads one entry, using sharing and right for its nested parts. Every
 * read goes through the tolerant str, int, bool and asObj helpers, so a malformed field falls back
 * to a default instead of failing. ordered puts Conclave and Me first, then each root theme
 * followed by its children, and sections splits that order into default and personal blocks. keep
 * stores a raw list body in private SharedPreferences, and cached reads it back through parse.
 */
package systems.belvivio.app.reglages

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Lecture des espaces de thèmes. On ne lit que ce qu'il faut ici ; le reste est ignoré.
 */
object ThemeSpaces {

    /**
     * right maps a JSON boolean true to EDIT and false to READ, and the string "propose" to
     * PROPOSE; anything else or anything absent becomes READ.
     */
    enum class Right {
        EDIT,
        READ,
        PROPOSE,
    }

    /**
     * Built only by sharing, where name falls back to id when blank, and owner and you default to
     * false.
     */
    data class Person(
        val id: String,
        val name: String,
        val owner: Boolean = false,
        val you: Boolean = false,
    )

    /**
     * La fiche d'un espace : son lexique (version, texte, nombre de consignes) et son
     * routage (description, version).
     */
    data class Detail(
        val space: Space,
        val lexiconVersion: Int,
        val lexiconText: String?,
        val context: Int,
        val sealed: Boolean,
        val description: String?,
        val routingVersion: Int?,
    )

    /**
     * Le partage d'un espace : qui le reçoit, quoi, et quand.
     */
    data class Sharing(
        val everyone: Boolean,
        val admins: Boolean,
        val people: List<Person>,
        val pseudonymise: Boolean,
        val summary: Boolean,
        val documents: Boolean,
        val timing: String,
        val timingDefault: String?,
        val options: List<String>,
        val delayHours: Int,
        val canManagePeople: Boolean,
    ) {
        // Vrai quand la seule option offerte est « maintenant ».
        val onlyYou: Boolean get() = options == listOf(NOW)
    }

    /**
     * Built by space or listed in STARTER; a null sharedWith together with sharedKnown true means
     * everyone sees the space, and an empty list means only the user does.
     */
    data class Space(
        val id: String,
        val name: String,
        val kind: String,
        val scope: String?,
        val parent: String?,
        val sensitive: Boolean,
        val lexicon: Right,
        val routing: Boolean,
        /** Qui voit l'espace, résolu en noms. Null = tout le monde. */
        val sharedWith: List<String>? = null,
        /** Faux tant que le partage n'a pas été lu. */
        val sharedKnown: Boolean = false,
        /** Null si absent ou de forme inconnue. */
        val sharing: Sharing? = null,
    ) {
        /**
         * ordered and sections group only spaces with this kind; space assigns it to any entry
         * without a kind whose id is neither conclave nor me.
         */
        val isTheme: Boolean get() = kind == "theme"

        /** Épinglé : le Conclave et Moi. */
        val pinned: Boolean get() = id == "conclave" || id == "me"
    }

    /**
     * Les deux blocs du navigateur : les espaces par défaut et les siens.
     */
    data class Sections(
        val defaults: List<Pair<Space, Boolean>>,
        val mine: List<Pair<Space, Boolean>>,
    )

    /**
     * Les espaces de départ, avant toute réponse : le Conclave (sur proposition) et Moi
     * (modifiable, partagé avec personne).
     */
    val STARTER = listOf(
        Space(
            id = CONCLAVE,
            name = CONCLAVE,
            kind = CONCLAVE,
            scope = null,
            parent = null,
            sensitive = false,
            lexicon = Right.PROPOSE,
            routing = false,
            sharedKnown = true,
        ),
        Space(
            id = ME,
            name = ME,
            kind = ME,
            scope = null,
            parent = null,
            sensitive = false,
            lexicon = Right.EDIT,
            routing = false,
            sharedWith = emptyList(),
            sharedKnown = true,
        ),
    )

    /**
     * cached and keep share this preference file and key, so the stored body is the single list
     * that survives between runs.
     */
    private const val PREFS = "theme_spaces"
    private const val LIST = "list"
    const val CONCLAVE = "conclave"
    const val ME = "me"
    const val THEME = "theme"
    const val CREATOR = "creator"
    const val MEMBERS = "members"

    /**
     * A null body, invalid JSON or a top level that is not an object all give an empty list, never
     * an exception.
     */
    fun parse(body: String?): List<Space> {
        if (body == null) return emptyList()
        return try { list(JsonParser.parseString(body).asJsonObject) }
        catch (_: Throwable) { emptyList() }
    }

    /**
     * Entries that are not objects, or that space rejects for lacking a non-blank "space" id, are
     * dropped, so the result can be shorter than the array.
     */
    fun list(o: JsonObject): List<Space> =
        o["spaces"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.asObj()?.let(::space) }
            ?: emptyList()

    fun space(o: JsonObject): Space? {
        // The id is the only required field; every other field below has a fallback.
        val id = o.str("space")?.takeIf { it.isNotBlank() } ?: return null
        val parts = o["parts"]?.asObj()
        val shared = o["shared_with"]?.asObj()
        // Only primitive entries are kept, so an array of objects here gives an empty list, which
        // then reads as "only you".
        val people = shared?.get("people")?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString }
        // Without a shared_with object, or without a readable boolean everyone, this is false.
        val everyone = shared?.bool("everyone") ?: false
        return Space(
            id = id,
            name = o.str("name")?.takeIf { it.isNotBlank() } ?: id,
            // Sans kind, Conclave et Moi gardent leur id ; tout le reste est un thème.
            kind = o.str("kind")
                ?: if (id == CONCLAVE || id == ME) id else "theme",
            scope = o.str("scope"),
            parent = o.str("parent")?.takeIf { it.isNotBlank() },
            sensitive = o.bool("sensitive"),
            lexicon = right(parts?.get("lexicon")),
            routing = parts?.get("routing")?.flag() ?: false,
            // Partagé avec tous : pas de liste de noms.
            sharedWith = if (everyone) null else people,
            // « partagé avec tous » est une réponse connue, comme une liste de personnes.
            sharedKnown = shared != null && (everyone || people != null),
            sharing = sharing(o["sharing"]?.asObj()),
        )
    }

    // ── partage ──
    // Sans « when » valide, ou sur une erreur de lecture, pas de partage.

    val WHENS = listOf("ask", "delay", "now")

    /** Les valeurs de « when ». */
    const val ASK = "ask"
    /**
     * These three values and WHENS must stay in step, because sharing accepts a timing, a default
     * and options only when they appear in WHENS.
     */
    const val DELAY = "delay"
    const val NOW = "now"

    /** Forme inconnue d'un partage : on n'en invente pas. */
    fun sharing(o: JsonObject?): Sharing? {
        // A missing or non-object sharing block gives a null Sharing, and Space keeps its default
        // of null.
        o ?: return null
        return try {
            // A when that is missing, is not a primitive, or is not one of ask, delay or now
            // rejects the whole block.
            val timing = o.str("when") ?: return null
            if (timing !in WHENS) return null
            val who = o["who"]?.asObj()
            val what = o["what"]?.asObj()
            // Person entries without a non-blank id are skipped; for example {"id":"p1"} becomes
            // Person("p1", "p1", false, false).
            val people = who?.get("people")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.asObj()?.let { e ->
                    val pid = e.str("id")?.takeIf(String::isNotBlank) ?: return@mapNotNull null
                    val label = e.str("name")?.takeIf(String::isNotBlank) ?: pid
                    Person(pid, label, e.bool("owner"), e.bool("you"))
                } } ?: emptyList()
            // Sans options valides, toutes sont offertes.
            val options = o["when_options"]?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString?.takeIf { s -> s in WHENS } }
                ?.distinct()
                ?.takeIf { it.isNotEmpty() }
                ?: WHENS
            // summary and documents are true only when absent; a present value that is not a
            // readable boolean true makes them false.
            Sharing(
                everyone = who?.bool("everyone") ?: false,
                admins = who?.bool("admins") ?: false,
                people = people,
                pseudonymise = what?.str("transcript") == "pseudonymise",
                summary = what?.get("summary")?.let { it.isJsonPrimitive && it.asBoolean } ?: true,
                documents = what?.get("documents")?.let { it.isJsonPrimitive && it.asBoolean } ?: true,
                timing = timing,
                timingDefault = o.str("when_default")?.takeIf { it in WHENS },
                options = options,
                // Sans durée positive : 24 heures.
                delayHours = o.int("delay_hours")?.takeIf { it > 0 } ?: 24,
                canManagePeople = o.bool("can_manage_people"),
            )
        } catch (_: Throwable) { null }
    }

    /**
     * Accepte un booléen, la chaîne « propose », ou un objet portant le droit sous `write`.
     */
    fun right(e: JsonElement?): Right {
        // Unwraps {"write": x} to x. An object without write stays an object, falls past the
        // primitive check and yields READ.
        val raw = e?.asObj()?.get("write") ?: e
        if (raw != null && raw.isJsonPrimitive) {
            val p = raw.asJsonPrimitive
            // true donne le droit de modifier, false la lecture seule.
            return when {
                // A number is neither boolean nor string, so {"write": 1} gives READ.
                p.isBoolean -> if (p.asBoolean) Right.EDIT else Right.READ
                p.isString && p.asString == "propose" -> Right.PROPOSE
                else -> Right.READ
            }
        }
        return Right.READ
    }

    /** Un droit absent ou propose est faux ici. */
    private fun JsonElement.flag() = right(this) == Right.EDIT

    /**
     * La fiche d'un espace ; null si le corps ne se lit pas.
     */
    fun detail(body: String?): Detail? {
        // Unlike parse, any failure here gives null rather than an empty value.
        if (body == null) return null
        return try {
            // The body is a single space row, not a list wrapped in "spaces".
            val row = JsonParser.parseString(body).asJsonObject
            val parts = row["parts"]?.asObj()
            // lex and route are kept only when they are objects, so a bare boolean lexicon or
            // routing is dropped from the rebuilt parts and reads as READ and false.
            val lex = parts?.get("lexicon")?.asObj()
            val route = parts?.get("routing")?.asObj()
            // Ne garde de parts que lexicon et routing, sous forme d'objets.
            val s = JsonObject().apply {
                // Every top-level field except parts is copied as is, so space reads name, kind,
                // shared_with and sharing as in a list entry.
                row.entrySet().forEach { if (it.key != "parts") add(it.key, it.value) }
                add("parts", JsonObject().apply {
                    lex?.let { add("lexicon", it) }
                    route?.let { add("routing", it) }
                })
            }
            // A row without a non-blank "space" id gives null, like an unreadable body.
            val space = space(s) ?: return null
            Detail(
                space = space,
                lexiconVersion = lex?.int("version") ?: 0,
                lexiconText = lex?.str("text"),
                context = lex?.get("consignes")?.takeIf { it.isJsonArray }?.asJsonArray?.size() ?: 0,
                sealed = (lex?.bool("sealed") == true) || (route?.bool("sealed") == true),
                description = route?.str("description"),
                routingVersion = route?.int("version"),
            )
        } catch (_: Throwable) { null }
    }

    /**
     * L'ordre affiché : Conclave, Moi, puis chaque thème racine suivi de ses enfants
     * (true = enfant).
     */
    fun ordered(all: List<Space>): List<Pair<Space, Boolean>> {
        // Children are looked up among themes only, so Conclave and Me are never parents.
        val themes = all.filter { it.isTheme }
        fun parent(s: Space): Space? {
            val p = s.parent ?: return null
            // A parent matches by id or by name and never matches the theme itself; a theme whose
            // parent names no theme counts as a root.
            return themes.firstOrNull { it !== s && (it.id == p || it.name == p) }
        }
        return listOfNotNull(
            all.firstOrNull { it.id == CONCLAVE },
            all.firstOrNull { it.id == ME },
        ).map { it to false } + themes.flatMap { s ->
            buildList {
                // Every theme that is not the direct child of a root starts a group, and only a root
                // pulls in its own children, so every theme appears once, each child right after its
                // root, and children keep the order of all.
                if (parent(s)?.let { parent(it) == null } != true) {
                    add(s to false)
                    themes.filter { parent(it) === s && parent(s) == null }.forEach { add(it to true) }
                }
            }
        }
    }

    fun sections(all: List<Space>): Sections {
        // Un espace racine décide du bloc de ses enfants.
        var mine = false
        // mine changes only on rows where child is false, so every child inherits the block of the
        // root before it; for example a personal root followed by two children gives three rows in
        // mine.
        val pairs = ordered(all).map { (s, child) ->
            if (!child) mine = s.id == ME || (s.isTheme && s.scope == "personal")
            mine to (s to child)
        }
        // The two filters keep the shared order, so each block still lists every root before its
        // children.
        return Sections(pairs.filter { !it.first }.map { it.second }, pairs.filter { it.first }.map { it.second })
    }

    // ── affichage ─────────────────────────────────────────────────────────────

    /** [open] donne le nom d'un espace sensible déjà ouvert, null sinon : on montre alors
     *  le nom protégé. */
    fun name(s: Space, open: (String) -> String? = { null }): String = when {
        // Conclave and Me always show fixed labels, whatever name the server sent.
        s.id == CONCLAVE -> L.t(R.string.spaces_conclave)
        s.id == ME -> L.t(R.string.spaces_me)
        // A sensitive space shows its name only when open returns one; the default open returns
        // null, so the protected label is shown.
        s.sensitive -> open(s.id) ?: SensitiveThemes.PROTECTED
        else -> s.name
    }

    /** La ligne qui dit qui voit l'espace. */
    fun detailLine(s: Space): String {
        // The fallbacks match STARTER: before sharing is read, Conclave counts as everyone and Me
        // as only you, while any other space gets an empty line.
        val shared = if (s.sharedKnown) s.sharedWith else when (s.id) {
            CONCLAVE -> null // visible de tous
            ME -> emptyList() // à soi seul
            else -> return ""
        }
        return when {
            // Null here always means visible to everyone, following space, which drops the list
            // when everyone is true.
            shared == null -> L.t(R.string.spaces_shared_everyone)
            shared.isEmpty() -> L.t(R.string.spaces_shared_only_you)
            else -> L.t(R.string.spaces_shared_with, people(shared))
        }
    }

    /** Les noms, au plus [shown], puis le nombre restant. */
    fun people(names: List<String>, shown: Int = 3): String =
        if (names.size <= shown) names.joinToString(", ")
        else names.take(shown).joinToString(", ") + ", +" + (names.size - shown)

    /**
     * PROPOSE is not read-only here, even though it does not allow direct edits.
     */
    fun readOnly(s: Space): Boolean = s.lexicon == Right.READ

    /** Le libellé d'un droit. */
    fun rightWords(r: Right): String = when (r) {
        Right.EDIT -> L.t(R.string.spaces_lexicon_edit)
        Right.PROPOSE -> L.t(R.string.lexique_activity_sur_proposition)
        Right.READ -> L.t(R.string.spaces_lexicon_read)
    }

    /** « creator » donne le libellé du créateur, tout le reste celui des membres. */
    fun editorsWords(right: String): String =
        if (right == "creator") L.t(R.string.spaces_editors_creator)
        else L.t(R.string.spaces_editors_members)

    // ── cache ─────────────────────────────────────────────────────────────────

    /** La dernière liste gardée, null si absente ou vide. */
    fun cached(ctx: Context): List<Space>? {
        // Returns null when nothing has been stored yet, before any parsing.
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(LIST, null) ?: return null
        // A stored body that no longer parses, or that lists no spaces, gives null rather than an
        // empty list.
        return parse(raw).takeIf(List<Space>::isNotEmpty)
    }

    fun keep(ctx: Context, body: String) {
        // apply writes in the background without waiting; the body is stored unchecked, so cached
        // does the validation when it reads it back.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(LIST, body).apply()
    }

    // ── extraction tolérante ──────────────────────────────────────────────────

    private fun JsonElement.asObj() = if (isJsonObject) asJsonObject else null

    /**
     * Any primitive is returned as text, so a number or boolean comes back as its string form;
     * arrays, objects and JSON null give null.
     */
    private fun JsonObject.str(k: String): String? {
        val e = get(k) ?: return null
        return if (e.isJsonPrimitive) e.asString else null
    }

    /**
     * A string primitive is parsed too, so "12" gives 12, while "x" or an array gives null.
     */
    private fun JsonObject.int(k: String): Int? {
        val e = get(k) ?: return null
        return if (e.isJsonPrimitive) runCatching { e.asInt }.getOrNull() else null
    }

    /**
     * A missing key, a non-primitive, or a value that cannot be read as a boolean all give false,
     * which is why callers can use this value directly.
     */
    private fun JsonObject.bool(k: String): Boolean {
        val e = get(k) ?: return false
        return if (e.isJsonPrimitive) runCatching { e.asBoolean }.getOrDefault(false) else false
    }
}
