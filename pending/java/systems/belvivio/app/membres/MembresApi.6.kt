/*
 * Turns the server's JSON objects into Kotlin values for members, invitations, access keys and
 * policies, invitation events, billing, a recording's sharing state and its content, and turns
 * content back into JSON. All the parsers live in MembresApi.Json and read fields through the str,
 * bool, int, strings, objects and avatar helpers. Inside lists, an entry that lacks a required
 * field is dropped by returning null from mapNotNull, and optional fields fall back to defaults.
 * The companion supplies the four sharing versions and their labels, which L.t resolves from
 * string resources.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/** Une invitation, telle que le serveur la renvoie. */
data class Invitation(
  val code: String?,
  /** Le QR. Vide quand le serveur n'en donne pas. */
  val qr: String,
  val expiresAt: String?,
  /** Le lien à envoyer. */
  val link: String?,
  /** Le lien pour l'application. */
  val appLink: String?,
  val scan: String?,
  val text: String?,
  val mail: Mail?,
) {
  /** La cible du QR : `scan`, sinon le lien, sinon le code. */
  val scanTarget: String get() = scan ?: link ?: code.orEmpty()
}

/**
 * Built only when the invitation's "mail" field is a JSON object; sent is the server's "sent"
 * flag, and error is its message, if any.
 */
data class Mail(val sent: Boolean, val error: String?)

/**
 * The parsers in Json and the companion's version data are reached statically; neither reads the
 * api field.
 */
class MembresApi internal constructor(private val api: ServerApi) {
  /**
   * Stateless: each function reads one JsonObject and builds new values, so calls can be made in
   * any order.
   */
  object Json {

    /** Les clés d'accès et les politiques. `ouvre` compte les enregistrements ouverts, par
     *  portée ; `journal` dit quoi et quel jour. */
    class AccessKeys(val keys: List<AccessKey>, val policies: List<Politique>)

    /**
     * When the key's "ouvre" field is an object, opened always holds all four scope keys, with a
     * count of zero for any that is absent; otherwise opened is an empty map.
     */
    class AccessKey(
        val id: String,
        val name: String,
        val publicKey: String,
        val fingerprint: String,
        val status: String,
        val resealedTo: JsonObject?,
        val opened: Map<String, Int>,
        val journal: List<String>,
        /** Le drapeau `super_app` de la clé. */
        val superApp: Boolean = false,
        /** La politique propre à cette clé, en « nom : texte ». */
        val personalPolicy: String? = null,
        /** Les thèmes de la demande de lecture de la clé. */
        val themes: List<String> = emptyList(),
        val askKnown: Boolean = true,
    )

    /**
     * version is 1 when the server sends none; themes comes from the "themes" string array.
     */
    class Politique(
        val id: String,
        val name: String,
        val prompt: String,
        val themes: List<String>,
        val version: Int,
        val setBy: String?,
        val since: String?,
    )

    /**
     * A key is dropped unless it has both "id" and "public". A policy is dropped unless it has
     * "id".
     */
    fun accessKeys(o: JsonObject) = AccessKeys(
        objects(o, "cles").mapNotNull { k ->
            val ouvre = k.get("ouvre")?.takeIf { it.isJsonObject }?.asJsonObject?.let { ou ->
                listOf("complete", "filtree", "pseudonymise", "anonymise")
                    .associateWith { s -> ou.get(s)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0 }
            } ?: emptyMap()
            /**
             * A journal line joins the first ten characters of "at" with "what", "recording" and
             * "detail" using " · ", and missing parts are skipped. The personal policy becomes
             * "nom : texte" through L.colon when both are present, the single value when only one
             * is, and "" when the object holds neither.
             */
            AccessKey(
                id = str(k, "id") ?: return@mapNotNull null,
                name = str(k, "nom") ?: L.t(R.string.membres_api_cle_dacces),
                publicKey = str(k, "public") ?: return@mapNotNull null,
                fingerprint = str(k, "fingerprint") ?: "",
                status = str(k, "status") ?: "",
                resealedTo = k.get("portee_scellee")?.takeIf { it.isJsonObject }
                    ?.asJsonObject,
                opened = ouvre,
                journal = objects(k, "journal").map { j ->
                    listOfNotNull(
                        str(j, "at")?.take(10),
                        str(j, "what"),
                        str(j, "recording"),
                        str(j, "detail"),
                    ).joinToString(" · ")
                },
                superApp = bool(k, "super_app"),
                personalPolicy = k.get("politique_perso")?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.let { p ->
                        listOfNotNull(str(p, "nom"), str(p, "texte"))
                            .let { if (it.size == 2) L.colon(it[0], it[1]) else it.joinToString("") }
                    },
                // Les thèmes du wording : la liste de noms.
                themes = ReadRequests.askThemes(k),
                askKnown = ReadRequests.askKnown(k),
            )
        },
        objects(o, "politiques").mapNotNull { p ->
            Politique(
                id = str(p, "id") ?: return@mapNotNull null,
                name = str(p, "nom") ?: "",
                prompt = str(p, "prompt") ?: "",
                themes = strings(p, "themes"),
                version = p.get("version")?.takeIf { it.isJsonPrimitive }?.asInt ?: 1,
                setBy = str(p, "set_by"),
                since = str(p, "since"),
            )
        },
    )

    /** Les ouvertures par portée, en mots. */
    fun ouvreTexte(ouvre: Map<String, Int>): String {
        // Maps the four scope ids sent in "ouvre" to their localized labels.
        val labels = mapOf(
            "complete" to L.t(R.string.access_keys_complete), "filtree" to L.t(R.string.membres_api_filtree_par_politique),
            "pseudonymise" to L.t(R.string.access_keys_pseudonymisee), "anonymise" to L.t(R.string.access_keys_anonymisee)
        )
        // Only scopes with a positive count are listed, in the map's order. For example,
        // {complete=2, filtree=0, anonymise=1} gives "2 <complete label>, 1 <anonymised label>".
        // An empty or all-zero map yields the "nothing opened yet" string.
        return ouvre.filterValues { it > 0 }
            .map { (s, n) -> "$n ${labels[s]}" }
            .let { if (it.isEmpty()) L.t(R.string.membres_api_nouvre_encore_rien) else it.joinToString(", ") }
    }

    /** Les clés publiques des membres, avec ou sans texte. */
    fun cles(o: JsonObject) = objects(o, "cles").mapNotNull { k ->
        Cle(
            member = str(k, "member") ?: return@mapNotNull null,
            name = str(k, "name") ?: return@mapNotNull null,
            kid = str(k, "kid") ?: return@mapNotNull null,
            publicKey = str(k, "public") ?: return@mapNotNull null,
            fingerprint = str(k, "fingerprint"),
            texte = bool(k, "texte"),
        )
    }

    /** Les événements des invitations, côté admin, avec l'heure du serveur (`now`). */
    class Events(val events: List<InvitationEvent>, val now: String?)

    /**
     * An event needs both "id" and "kind"; at and name default to "". now is the server's clock,
     * taken from the top level.
     */
    fun events(o: JsonObject) = Events(
        objects(o, "events").mapNotNull { e ->
            InvitationEvent(
                id = str(e, "id") ?: return@mapNotNull null,
                kind = str(e, "kind") ?: return@mapNotNull null,
                at = str(e, "at") ?: "",
                name = str(e, "name") ?: "",
                email = str(e, "email"),
                byName = str(e, "by_name"),
                again = bool(e, "again"),
            )
        },
        now = str(o, "now"),
    )

    /**
     * me and admin are read from the top level of the members response, not from each member.
     */
    class Members(val me: String?, val admin: Boolean, val members: List<Member>)
    class Member(
        val id: String,
        val name: String,
        val email: String?,
        val avatar: Avatar,
        val role: String,
    )
    /**
     * member is null when the response has no "member" object; invitation is always present.
     */
    class Invited(val member: Member?, val invitation: Invitation)
    /**
     * The same shape is read by contenu and written by contenuJson.
     */
    class Contenu(
        val title: String?,
        val summary: String?,
        val todos: List<ServerApi.Todo>,
        val segments: List<ServerApi.Segment>,
    )

    /**
     * A null payload gives a count of 0 and a total of "0.00". A primitive total_ttc is kept as
     * Gson's string form, so a numeric 12.5 becomes "12.5" with no padding.
     */
    fun facturation(payload: JsonObject?): MembresActivity.Facturation {
        if (payload == null) return MembresActivity.Facturation(0, "0.00")
        val raw = payload.get("total_ttc")
        return MembresActivity.Facturation(
            // Sans champ, le compte vaut zéro.
            count = payload.get("count")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
            // Le total reste une chaîne.
            total = raw?.takeIf { it.isJsonPrimitive }?.asString ?: payload.get("total_ttc")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble
                ?.let { "%.2f".format(it) } ?: "0.00",
        )
    }

    fun members(o: JsonObject) = Members(
        me = str(o, "me"),
        admin = bool(o, "admin"),
        members = objects(o, "members").mapNotNull(::member),
    )

    /**
     * Only id is required. name falls back to the id, role falls back to "member", and the avatar
     * is built from the object and that resolved name.
     */
    fun member(o: JsonObject): Member? {
        val id = str(o, "id") ?: return null
        val name = str(o, "name") ?: id
        return Member(
            id = id,
            name = name,
            email = str(o, "email"),
            avatar = avatar(o, name),
            role = str(o, "role") ?: "member",
        )
    }

    /**
     * A response without an "invitation" object throws IllegalArgumentException, so callers must
     * expect a failure here as well as from invitation's check.
     */
    fun invited(o: JsonObject) = Invited(
        member = o.getAsJsonObject("member")?.let(::member),
        invitation = invitation(o.getAsJsonObject("invitation") ?: throw IllegalArgumentException("invitation")),
    )

    /**
     * qr defaults to "". The require call throws IllegalArgumentException with a localized message
     * when scanTarget is blank. Because scanTarget uses ?:, only a null scan falls through: scan
     * "" with a link gives a blank target and throws.
     */
    fun invitation(o: JsonObject) = Invitation(
        code = str(o, "code"),
        qr = str(o, "qr") ?: "",
        expiresAt = str(o, "expires_at"),
        link = str(o, "link"),
        appLink = str(o, "app_link"),
        scan = str(o, "scan"),
        text = str(o, "text"),
        mail = o.get("mail")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
            // A missing "sent" comes back from bool as whatever that helper yields for an absent
            // field.
            Mail(sent = bool(it, "sent"), error = str(it, "error"))
        },
    ).also { require(it.scanTarget.isNotBlank()) { L.t(R.string.membres_api_invitation_sans_lien) } }

    // ── le partage d'un enregistrement ──
    fun sharing(o: JsonObject) = Sharing(
        recordingId = str(o, "recording_id") ?: "",
        owner = o.get("owner")?.takeIf { it.isJsonObject }?.asJsonObject?.let { w ->
            str(w, "id")?.let { ServerApi.Owner(it, str(w, "name") ?: it) }
        },
        mine = bool(o, "mine"),
        canShare = bool(o, "can_share"),
        conclave = bool(o, "conclave"),
        shared = objects(o, "members").mapNotNull { s ->
            val id = str(s, "id") ?: return@mapNotNull null
            // The name falls back to the id. version defaults to "complete", the richest level.
            val name = str(s, "name") ?: id
            Shared(
                id = id,
                name = name,
                avatar = avatar(s, name),
                at = str(s, "at"),
                version = str(s, "version") ?: "complete",
                edit = bool(s, "edit"),
            )
        },
        suggestions = objects(o, "suggestions").mapNotNull { s ->
            val id = str(s, "id") ?: return@mapNotNull null
            val name = str(s, "name") ?: id
            // reason defaults to "membre" when the server gives none.
            Suggestion(id, name, avatar(s, name), str(s, "reason") ?: "membre")
        }.let { sugg ->
            val deja = objects(o, "members").mapNotNull { str(it, "id") }.toSet()
            // Drops suggestions already shared with. For example, members [a, b] and suggestions
            // [b, c] give [c]. A member entry without an id adds nothing to the set.
            sugg.filter { it.id !in deja }
        },
        links = int(o, "links"),
        conclaveVersion = str(o, "conclave_version"),
        versions = objects(o, "versions").mapNotNull { v ->
            val id = str(v, "id") ?: return@mapNotNull null
            // A missing label comes from versionLabel. If no usable version remains, either
            // because "versions" is absent or because every entry lacks an id, DEFAULT_VERSIONS is
            // used.
            Version(id, str(v, "label") ?: versionLabel(id))
        }.ifEmpty { DEFAULT_VERSIONS },
        sealed = bool(o, "sealed"),
        groups = objects(o, "groups").mapNotNull { g ->
            Group(
                id = str(g, "id") ?: return@mapNotNull null,
                name = str(g, "name") ?: (str(g, "id") ?: ""),
                members = strings(g, "members"),
                onRecording = bool(g, "on_recording"),
            )
        },
    )

    fun contenu(o: JsonObject) = Contenu(
        title = str(o, "title"),
        summary = str(o, "summary"),
        todos = objects(o, "todos").mapNotNull {
            ServerApi.Todo(str(it, "text") ?: return@mapNotNull null, str(it, "owner"), str(it, "due"))
        },
        segments = objects(o, "segments").mapIndexedNotNull { i, s ->
            ServerApi.Segment(s.get("start")?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0, str(s, "speaker"), str(s, "text") ?: return@mapIndexedNotNull null, i)
        },
    )

    /** L'inverse de [contenu]. */
    fun contenuJson(c: Contenu) = JsonObject().apply {
        // A null title or summary is left out rather than written as JSON null, which contenu
        // reads back as null.
        c.title?.let { addProperty("title", it) }
        c.summary?.let { addProperty("summary", it) }
        add("todos", JsonArray().apply {
            c.todos.forEach { t ->
                add(JsonObject().apply {
                    addProperty("text", t.text)
                    t.owner?.let { addProperty("owner", it) }
                    t.due?.let { addProperty("due", it) }
                })
            }
        })
        add("segments", JsonArray().apply {
            c.segments.forEach { s ->
                add(JsonObject().apply {
                    // The segment's index is not written, so reading the result back through
                    // contenu numbers segments by their array order.
                    addProperty("start", s.start)
                    s.speaker?.let { addProperty("speaker", it) }
                    addProperty("text", s.text)
                })
            }
        })
    }
  }

  /**
   * DEFAULT_VERSIONS resolves its labels once, when the companion is initialized, whereas
   * versionLabel calls L.t on every use.
   */
  companion object {
    /** Les quatre niveaux, du plus riche au plus maigre. */
    val DEFAULT_VERSIONS = listOf(
        Version("complete", L.t(R.string.access_keys_version_complete)),
        Version("filtree", L.t(R.string.access_keys_version_filtree)),
        Version("pseudonymise", L.t(R.string.access_keys_version_pseudonymise)),
        Version("anonymise", L.t(R.string.access_keys_version_anonymise)),
    )

    /** Le libellé d'une version quand le serveur n'en envoie pas ; l'id nu pour une version inconnue. */
    fun versionLabel(id: String): String = when (id) {
        "complete" -> L.t(R.string.access_keys_version_complete)
        "filtree" -> L.t(R.string.access_keys_version_filtree)
        "pseudonymise" -> L.t(R.string.access_keys_version_pseudonymise)
        "anonymise" -> L.t(R.string.access_keys_version_anonymise)
        else -> id
    }
  }
}

/** Le partage d'un enregistrement, tel que le serveur le donne. */
data class Sharing(
    val recordingId: String,
    /** Le propriétaire de l'enregistrement, quand le serveur le donne. */
    val owner: ServerApi.Owner?,
    /** L'enregistrement est le tien. */
    val mine: Boolean,
    val canShare: Boolean,
    val conclave: Boolean,
    val shared: List<Shared>,
    val suggestions: List<Suggestion>,
    val links: Int,
    val conclaveVersion: String?,
    val versions: List<Version>,
    val sealed: Boolean,
    val groups: List<Group>,
)
