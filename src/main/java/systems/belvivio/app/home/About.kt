/*
 * Turns the about-page JSON into a Page and models the member requests that go to the admins,
 * along with the edits the server has not yet confirmed. Reading goes through parse, which calls
 * request for each entry. A write is a Change value: body and path give its HTTP payload and URL,
 * codec stores it as text, apply lays it over the last parsed Page, and shown compares a newer
 * Page against it. layer hands these four pieces to PersistedChanges. The private str, bool and
 * objs helpers treat a missing or wrongly typed field as absent, so parsing never fails on a
 * single odd field.
 */
package systems.belvivio.app.home

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.recordings.Recordings
import java.net.URLEncoder
import java.util.Calendar
import java.util.TimeZone

/**
 * L'onglet « À propos » du conclave : qui le gère, ses appareils, ses règles, et les demandes
 * (dont celles qui relèvent du RGPD) que les membres adressent aux administrateurs.
 *
 * Chemins : [PATH], [REQUESTS], puis `.../requests/{id}/seen` et `.../requests/{id}/answer`.
 *
 * **Hors ligne.** Les modifications passent par [PersistedChanges] : [apply] les superpose à la
 * page, [shown] dit quand la page du serveur les reflète.
 */
object About {

  const val PATH = "/api/conclave/about"
  /**
   * New requests are posted here, and path() appends the URL-encoded request id for the seen and
   * answer actions.
   */
  const val REQUESTS = "/api/conclave/about/requests"

  /** Le motif de retrait : le seul qui peut s'envoyer sans message, avec un passage. */
  const val REMOVAL = "removal"

  /** Les motifs qui relèvent du RGPD. */
  val GDPR = setOf("removal", "consent")

  /** Statuts où la demande ne sollicite plus de décision. */
  val CLOSED = setOf("handled", "refused")

  /** Les motifs par défaut, quand le serveur n'en envoie pas. */
  val DEFAULT_KINDS = listOf(
    Kind("question", L.t(R.string.about_question)),
    Kind("removal", L.t(R.string.about_retirer_information)),
    Kind("consent", L.t(R.string.about_consentement)),
    Kind("other", L.t(R.string.about_autre))
  )

  /** Ce qui s'affiche tant que l'envoi n'est pas confirmé par le serveur. */
  val SENDING: String get() = L.t(R.string.lier_ordinateur_activity_envoi_cours)

  /**
   * Status labels used when the server sends no status_label; apply reads it with getValue, which
   * would throw on an unknown key, but it only ever asks for "seen", "handled" or "refused".
   */
  private val STATUS = mapOf(
    "sent" to L.t(R.string.about_envoyee),
    "seen" to "Vue",
    "handled" to L.t(R.string.about_traitee),
    "refused" to L.t(R.string.unlock_page_refusee)
  )

  data class Kind(val id: String, val label: String)

  // MARK: - Ce que le conclave sait de lui-même

  /** Un appareil branché au conclave. */
  data class Device(val id: String, val name: String, val plugged: Boolean,
                    val lastSeenAt: Long?)

  /** Une règle du conclave, avec son libellé et sa valeur lisibles. */
  data class Rule(val id: String, val label: String, val value: String, val detail: String?)

  // MARK: - Une demande

  data class Request(
    val id: String,
    val kind: String,
    val kindLabel: String,
    val message: String,
    /** L'enregistrement concerné, s'il y en a un. */
    val recordingId: String?,
    val passage: String?,
    val status: String,
    val statusLabel: String,
    val createdAt: Long?,
    val answer: String?,
    val answeredBy: String?,
    val dueAt: Long?,
    val overdue: Boolean,
    val dueSoon: Boolean,
    /** Le nom (ou à défaut l'identifiant) du membre qui a fait la demande. */
    val member: String?,
    val local: Boolean = false
  ) {
    // Derived from status on every read, so a copy with a new status (as apply makes) is closed or
    // open without a second field to keep in step.
    val closed: Boolean get() = status in CLOSED
  }

  // MARK: - La page

  data class Page(
    val conclaveName: String,
    val canEdit: Boolean,
    /** Si l'utilisateur peut envoyer une demande ; vrai quand le serveur ne le précise pas. */
    val canContact: Boolean,
    val admins: List<String>,
    val devices: List<Device>,
    val devicesRule: String,
    val rules: List<Rule>,
    val kinds: List<Kind>,
    val responsibility: String?,
    val warning: String?,
    val requests: List<Request>
  )

  // MARK: - Les modifications que le serveur n'a pas encore confirmées

  sealed class Change {
    /**
     * Send is keyed by its client-side id, Seen and Answer by the request id, so two Seen changes
     * for the same request share a key.
     */
    abstract val key: String

    /**
     * local becomes the id of the placeholder Request that apply inserts; at is the creation time
     * in milliseconds that shown checks against the server's createdAt.
     */
    data class Send(
      val local: String,
      val kind: String,
      val message: String,
      val recordingId: String?,
      val passage: String?,
      val at: Long
    ) : Change() { override val key get() = "send:$local" }

    data class Seen(val id: String) : Change() { override val key get() = "seen:$id" }

    data class Answer(val id: String, val text: String, val handled: Boolean,
                      val refused: Boolean) : Change() { override val key get() = "answer:$id" }
  }

  // MARK: - Lecture

  fun parse(body: String?): Page? = try {
    // A null body becomes an empty string, and a body that is not a JSON object makes asJsonObject
    // throw, which the catch turns into null.
    val root = JsonParser.parseString(body ?: "").asJsonObject
    val conclave = root.get("conclave")?.takeIf { it.isJsonObject }?.asJsonObject
    // Every list comes from objs, so a missing or non-array field gives an empty list. Entries
    // lacking a required key (a device id, a rule id or label, a kind id or label) are dropped;
    // other fields get defaults. kinds falls back to DEFAULT_KINDS only when no usable kind
    // remains.
    Page(
      conclaveName = conclave?.str("name") ?: "Conclave",
      canEdit = root.bool("can_edit") ?: false,
      canContact = root.bool("can_contact") ?: true,
      admins = root.objs("admins").mapNotNull { it.str("name") ?: it.str("id") },
      devices = root.objs("devices").mapNotNull { o ->
        Device(
          id = o.str("id") ?: return@mapNotNull null,
          name = o.str("name") ?: L.t(R.string.server_api_appareil),
          plugged = o.bool("plugged") ?: false,
          lastSeenAt = Recordings.parseDate(o.str("last_seen_at"))
        )
      },
      devicesRule = root.str("devices_rule") ?: "",
      rules = root.objs("rules").mapNotNull { o ->
        Rule(
          id = o.str("id") ?: return@mapNotNull null,
          label = o.str("label") ?: return@mapNotNull null,
          value = o.str("value") ?: "",
          detail = o.str("detail")?.takeIf { it.isNotBlank() }
        )
      },
      kinds = root.objs("request_kinds").mapNotNull { o ->
        Kind(o.str("id") ?: return@mapNotNull null, o.str("label") ?: return@mapNotNull null)
      }.ifEmpty { DEFAULT_KINDS },
      responsibility = root.str("responsibility")?.takeIf { it.isNotBlank() },
      warning = root.str("warning")?.takeIf { it.isNotBlank() },
      requests = root.objs("requests").mapNotNull(::request)
    )
  } catch (_: Throwable) {
    // Une page illisible donne null plutôt qu'une page à moitié remplie.
    null
  }

  /**
   * Returns null only for a missing or blank id; every other field has a default. For example,
   * {"id":"r1","status":"seen"} gives kind "other" with its default label and the "seen" status
   * label from STATUS.
   */
  fun request(o: JsonObject): Request? {
    val id = o.str("id") ?: return null
    // Un identifiant vide n'est pas une demande.
    if (id.isBlank()) return null
    val kind = o.str("kind") ?: "other"
    val status = o.str("status") ?: "sent"
    return Request(
      id = id,
      kind = kind,
      // Le libellé du serveur, sinon celui du motif par défaut, sinon « Autre ».
      kindLabel = o.str("kind_label") ?: DEFAULT_KINDS.find { it.id == kind }?.label ?: L.t(R.string.about_autre),
      message = o.str("message") ?: "",
      recordingId = o.str("recording_id")?.takeIf { it.isNotBlank() },
      passage = o.str("passage")?.takeIf { it.isNotBlank() },
      status = status,
      statusLabel = o.str("status_label") ?: STATUS[status] ?: L.t(R.string.about_envoyee),
      createdAt = Recordings.parseDate(o.str("created_at")),
      answer = o.str("answer")?.takeIf { it.isNotBlank() },
      answeredBy = o.str("answered_by"),
      dueAt = Recordings.parseDate(o.str("due_at")),
      overdue = o.bool("overdue") ?: false,
      dueSoon = o.bool("due_soon") ?: false,
      member = o.get("member")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
        // The name is preferred over the id; a member that is not a JSON object gives null.
        it.str("name") ?: it.str("id")
      }
    )
  }

  /** Les demandes où une décision est encore attendue, hors celles que le serveur n'a pas encore
   *  confirmées. */
  fun open(p: Page): List<Request> = p.requests.filter { !it.closed && !it.local }

  /** L'état d'une demande, en mots : envoi en cours, délai dépassé, ou le libellé du statut. */
  fun statusLine(r: Request): String = when {
    // Order matters: a pending placeholder always shows the sending text, and an overdue request
    // shows the overdue text instead of its status label.
    r.local -> SENDING
    r.overdue -> L.t(R.string.about_delai_depasse)
    else -> r.statusLabel
  }

  /** JJ/MM, dans le fuseau donné (par défaut celui de l'appareil). */
  fun day(at: Long, zone: TimeZone = TimeZone.getDefault()): String {
    // Calendar months start at zero, hence the +1; 5 March gives "05/03".
    val c = Calendar.getInstance(zone).apply { timeInMillis = at }
    return "%02d/%02d".format(
      c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1)
  }

  /** La phrase « réglées par … » : rien sans administrateur, un nom seul, ou la liste avec le
   *  dernier nom à part. */
  fun setBy(admins: List<String>): String? = when (admins.size) {
    0 -> null
    // With ["A","B","C"] the second form gets "A, B" and "C" as its two arguments.
    1 -> L.t(R.string.about_reglees_par, admins[0])
    else -> L.t(R.string.about_reglees_par_2, admins.dropLast(1).joinToString(", "), admins.last())
  }

  /** Un retrait peut s'envoyer avec un passage seul ; les autres motifs demandent un message. */
  fun canSend(kind: String, message: String, passage: String?): Boolean =
    message.isNotBlank() || (kind == REMOVAL && !passage.isNullOrBlank())

  // MARK: - Écriture

  fun body(change: Change): String {
    // Builds the payload sent to path(change). Seen yields "{}", since its request id travels only
    // in the URL.
    val o = JsonObject()
    when (change) {
      is Change.Send -> {
        o.addProperty("kind", change.kind)
        o.addProperty("message", change.message)
        change.recordingId?.let { o.addProperty("recording_id", it) }
        change.passage?.let { o.addProperty("passage", it) }
      }
      // Corps vide.
      is Change.Seen -> Unit
      is Change.Answer -> {
        o.addProperty("answer", change.text)
        // A refusal is also sent as handled. For example, handled=false and refused=true gives
        // handled true plus refused true, and "refused" is only written when set.
        o.addProperty("handled", change.handled || change.refused)
        if (change.refused) o.addProperty("refused", true)
      }
    }
    return o.toString()
  }

  fun path(change: Change): String = when (change) {
    is Change.Send -> REQUESTS
    is Change.Seen -> "$REQUESTS/${enc(change.id)}/seen"
    is Change.Answer -> "$REQUESTS/${enc(change.id)}/answer"
  }

  /**
   * Form encoding, with a space as %20, escapes "/", so the id stays a single path segment.
   */
  private fun enc(id: String) = URLEncoder.encode(id, "UTF-8").replace("+", "%20")

  // MARK: - Superposition

  fun apply(page: Page, change: Change): Page = when (change) {
    is Change.Send -> {
      // Label lookup order: the page's own kinds, then the defaults, then the "other" label.
      val label = page.kinds.find { it.id == change.kind }?.label
        ?: DEFAULT_KINDS.find { it.id == change.kind }?.label
        ?: L.t(R.string.about_autre)
      val local = Request(
        id = change.local,
        kind = change.kind,
        kindLabel = label,
        message = change.message,
        recordingId = change.recordingId,
        passage = change.passage,
        status = "sent",
        statusLabel = SENDING,
        createdAt = change.at,
        answer = null,
        answeredBy = null,
        dueAt = null,
        overdue = false,
        dueSoon = false,
        member = null,
        local = true
      )
      // Running apply twice with the same Send leaves only one placeholder, because its local id
      // is already on the page.
      if (page.requests.any { it.id == change.local }) page
      // La demande en attente passe en tête, sauf si une demande porte déjà son identifiant.
      else page.copy(requests = listOf(local) + page.requests)
    }
    is Change.Seen -> page.copy(requests = page.requests.map {
      // Only a "sent" request moves to "seen"; a request that is already seen, handled or refused
      // is left as it is.
      if (it.id == change.id && it.status == "sent") it.copy(status = "seen", statusLabel = STATUS.getValue("seen")) else it
    })
    is Change.Answer -> page.copy(requests = page.requests.map { r ->
      if (r.id != change.id) return@map r
      // refused wins over handled; with neither set, the request only counts as seen.
      val status = when { change.refused -> "refused"; change.handled -> "handled"; else -> "seen" }
      // Closing a request clears overdue, while dueSoon and dueAt stay as the server sent them.
      r.copy(status = status, statusLabel = STATUS.getValue(status), answer = change.text,
        overdue = if (status in CLOSED) false else r.overdue)
    })
  }

  /**
   * Send cannot be matched by id, because the server assigns its own. It matches on kind, trimmed
   * message, recordingId and a createdAt no earlier than at minus SKEW_MS; passage is not
   * compared. With at = 1_000_000_000, a server createdAt of 999_500_000 passes the 999_400_000
   * threshold. A missing createdAt counts as 0. Seen and Answer also count as shown when the
   * request is absent from the page.
   */
  fun shown(page: Page, change: Change): Boolean = when (change) {
    is Change.Send -> page.requests.any {
      !it.local && it.kind == change.kind && it.message == change.message.trim()
        && it.recordingId == change.recordingId && (it.createdAt ?: 0L) >= change.at - SKEW_MS
    }
    is Change.Seen -> page.requests.none { it.id == change.id && it.status == "sent" }
    is Change.Answer -> page.requests.none { it.id == change.id && it.answer.orEmpty() != change.text.trim() }
  }

  /** Écart toléré entre l'horloge de l'appareil et celle du serveur : dix minutes. */
  private const val SKEW_MS = 600_000L

  /**
   * Binds the store to this file's codec, shown and apply.
   */
  fun layer(store: PersistedChanges.Store): PersistedChanges<Page, Change> =
    PersistedChanges(store, codec, ::shown, ::apply)

  val codec: PersistedChanges.Codec<Change> = object : PersistedChanges.Codec<Change> {
    // The "t" tag selects the variant in decode. Unlike body(), this keeps handled and refused
    // separately and also stores the local id and the timestamp.
    override fun encode(c: Change) = JsonObject().also { o ->
      when (c) {
        is Change.Send -> {
          o.addProperty("t", "send"); o.addProperty("local", c.local)
          o.addProperty("kind", c.kind); o.addProperty("message", c.message)
          c.recordingId?.let { o.addProperty("recording_id", it) }
          c.passage?.let { o.addProperty("passage", it) }
          o.addProperty("at", c.at)
        }
        is Change.Seen -> { o.addProperty("t", "seen"); o.addProperty("id", c.id) }
        is Change.Answer -> {
          o.addProperty("t", "answer"); o.addProperty("id", c.id)
          o.addProperty("text", c.text); o.addProperty("handled", c.handled)
          o.addProperty("refused", c.refused)
        }
      }
    }.toString()

    /** Un enregistrement illisible ou d'un type inconnu donne null. */
    override fun decode(text: String): Change? = try {
      // A missing required field (local, kind, id or at) throws inside the try, so the change
      // decodes to null. An Answer stored without handled defaults to handled.
      val o = JsonParser.parseString(text).asJsonObject
      when (o.str("t")) {
        "send" -> Change.Send(
          local = o.str("local")!!, kind = o.str("kind")!!, message = o.str("message") ?: "",
          recordingId = o.str("recording_id"), passage = o.str("passage"),
          at = o.get("at").asLong)
        "seen" -> Change.Seen(o.str("id")!!)
        "answer" -> Change.Answer(
          id = o.str("id")!!, text = o.str("text") ?: "",
          handled = o.bool("handled") ?: true, refused = o.bool("refused") ?: false)
        else -> null
      }
    } catch (_: Throwable) { null }
  }

  /**
   * Objects, arrays and JSON null count as absent; a number comes back in its string form.
   */
  private fun JsonObject.str(k: String): String? =
    get(k)?.takeIf { it.isJsonPrimitive }?.asString

  /**
   * Only real JSON booleans count, so the string "true" gives null.
   */
  private fun JsonObject.bool(k: String): Boolean? =
    get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

  /**
   * Elements that are not objects are skipped, and a missing or non-array field gives an empty
   * list.
   */
  private fun JsonObject.objs(k: String): List<JsonObject> =
    get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull {
      it.takeIf { e -> e.isJsonObject }?.asJsonObject
    } ?: emptyList()
}
