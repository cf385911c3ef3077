/*
 * Turns the server's JSON for the assistants screen into immutable models, and builds every
 * sentence that the screen, the notification and the home line show from them. Parsing goes
 * through the private str, bool and objects readers. These skip wrong types instead of throwing,
 * so a missing field falls back to a default or drops only its entry. After an action, the screen
 * is changed by returning copies matched by id (disconnecting, disconnected, renamed, withAsk,
 * withDuree), never by editing in place. Every moment is read through millis, and the two shared
 * date formats are created once with the object.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.DirectMode
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.recorder.CardContact
import systems.belvivio.app.sync.RecordingsDiff
import java.net.URI
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The AI assistants screen models: the lists the server sends, the strings the
 * screen shows, and the group settings.
 */
object Assistants {
    /** 30 days, in milliseconds. */
    const val LATER_MS = 2_592_000_000L

    /** Longest name kept by [cleanName]. */
    const val NAME_MAX = 60

    /**
     * Reads server moments in UTC with a literal trailing Z. The root locale keeps field parsing
     * independent of the user's language. Only millis uses it, and it keeps the result only for
     * texts ending in Z.
     */
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /** The date form of the screen language, taken once. */
    private val day = SimpleDateFormat("d MMM yyyy", L.locale())

    /** One connected assistant. `askThemes` is the personal ask rule: empty
     *  asks for everything, a list asks for those themes (`conclave` among
     *  them asks for all); `askKnown` says whether the rule is known. */
    data class Assistant(
        val id: String,
        val nom: String,
        val `public`: String,
        val fingerprint: String,
        val etat: String,
        val expiresAt: String?,
        val lastUsedAt: String?,
        val createdAt: String?,
        val machine: String?,
        val connexion: String,
        val porteeScellee: JsonObject?,
        val journal: List<String>,
        val enCours: String? = null,
        val askThemes: List<String> = emptyList(),
        val askKnown: Boolean = false,
        val originalName: String? = null,
        val lastReadAt: String? = null,
        /** Whether the server reports this key's last read explicitly; when it
         *  does not, the last use stands for the last read. */
        val readKnown: Boolean = false,
        /** What it has read in the last 7 days, when the server counts it. */
        val reads7d: Int? = null,
        /** Its most recent activity, when the server reports it. */
        val activity: AssistantActivity.Last? = null,
    ) {
        /** The reading moment the screen tells: the dated reading when the
         *  server reports one, the last use otherwise. */
        val readAt: String? get() = if (readKnown) lastReadAt else lastUsedAt

        /** The name it had before being renamed, null when it still has it. */
        val underName: String? get() = originalName?.takeIf { it != nom }

        // etat is compared with literal strings. A revoked assistant carries the translated
        // revoked text, set by assistant or by disconnected, so it is neither active nor expired
        // and falls to the last branch of detail.
        val active: Boolean get() = etat == "active"
        val expired: Boolean get() = etat == "expirée"
        // True as soon as one theme is listed. A list holding `conclave` still counts, and
        // askSummary then gives ASK_EVERY for it.
        val ask: Boolean get() = askThemes.isNotEmpty()
    }

    /** An old token, still named so it can be identified and disconnected. */
    data class OldToken(val id: String, val name: String, val createdAt: String?, val expiresAt: String?,
                        val enCours: String? = null)

    /** The group settings, the allowed options and the super-admin policies. */
    data class Screen(
        val assistants: List<Assistant>,
        val oldTokens: List<OldToken>,
        val reglages: Reglages,
        val admin: Boolean,
        val superAdmin: Boolean,
        val politiques: List<MembresApi.Politique>,
        /** The conclave's other assistant connections. */
        val others: List<Other> = emptyList(),
    )

    /** Another assistant connection of the conclave, shown with the member
     *  that connected it. */
    data class Other(
        val id: String,
        val nom: String,
        val originalName: String?,
        val memberName: String?,
        val lastUsedAt: String?,
    ) {
        /**
         * Same rule as Assistant.underName: null when there is no original name or when the
         * current name equals it. An unrenamed connection therefore adds nothing in otherDetail.
         */
        val underName: String? get() = originalName?.takeIf { it != nom }
    }

    /**
     * dureeJours is the duration proposed for the next connections, choix the durations that may
     * be picked, and maxJours the ceiling. reglages fills in 30, [7, 30, 90] and 90 when the
     * server leaves them out.
     */
    data class Reglages(val dureeJours: Int, val choix: List<Int>, val maxJours: Int)

    /** A link created for pairing: its https address and, when given, the
     *  `conclave://` form of it. */
    data class Pairing(val id: String, val lien: String, val lienMac: String?, val expiresAt: String?)

    /** A pending connection waiting for the family's answer. */
    data class Pending(
        val code: String,
        val nom: String,
        val machine: String?,
        val `public`: String,
        val fingerprint: String,
        val remplace: Assistant?,
        val reglages: Reglages,
        val direct: Boolean = false,
        val deviceName: String? = null,
        /** The nickname sent with the request, used as the starting name. */
        val surnom: String? = null,
        /** The reading perimeter the caller proposed, as an editable version. */
        val proposee: AccessKeys.Portee? = null,
        /** Whether the connection is offered for everyone. */
        val shared: Boolean = false,
        /** How the request came (`lien` when from a link). */
        val via: String? = null,
        /** The id of the pairing link the request came through, if any. */
        val pairing: String? = null,
    ) {
        /** The control characters to compare with the waiting machine's screen. */
        val controle: String get() = Assistants.controleOf(`public`)
    }

    /** The screen state drawn from the assistants home state. */
    sealed class HomeLine {
        /**
         * Returned only when no active assistant exists and now has reached laterUntil. Before
         * that, homeLine returns null instead.
         */
        object Invite : HomeLine()

        /**
         * read is false when the main assistant has no readable read moment, so detail holds the
         * never-used home text. A line built from activity always sets it to true.
         */
        data class Main(val assistant: Assistant, val detail: String, val read: Boolean = true) : HomeLine()
    }

    /**
     * Throws when the text is not a JSON object, because asJsonObject does not return null.
     * Everything below the top level is read leniently by screen.
     */
    fun parse(text: String): Screen {
        val o = JsonParser.parseString(text).asJsonObject
        return screen(o)
    }

    /** The whole pending queue from the server payload. Entries without a
     *  valid code or key are skipped. */
    fun logins(o: JsonObject): List<Pending> {
        // One Reglages is read from the top of the payload and shared by every queued entry, so
        // all pending requests offer the same durations.
        val reglages = reglages(o.getAsJsonObject("reglages"))
        // Entries keep server order, which nextLogin treats as queue order. Every entry from this
        // list is marked direct, so origin prefers its device_name over machine. For example, a
        // code sent as `abcd-efgh` is kept as `ABCDEFGH`, while a code holding a `1` or an `O`
        // drops the whole entry.
        return objects(o, "logins").mapNotNull { item ->
            val code = str(item, "code")?.let { cleanCode(it) } ?: return@mapNotNull null
            // The nickname passes through cleanName, so a blank surnom becomes null and
            // startingName falls back to nom.
            Pending(
                code = code, nom = str(item, "nom") ?: "Assistant", machine = str(item, "machine"),
                `public` = str(item, "public")?.takeIf(String::isNotBlank) ?: return@mapNotNull null,
                fingerprint = str(item, "fingerprint") ?: "", remplace = null, reglages = reglages,
                direct = true,
                deviceName = str(item, "device_name")?.takeIf(String::isNotBlank),
                surnom = cleanName(str(item, "surnom")),
                proposee = proposedScope(item.get("portee_proposee")),
                shared = bool(item, "shared"), via = str(item, "via"), pairing = str(item, "pairing"),
            )
        }
    }

    /** The next pending connection to answer, in queue order, those already
     *  shown set aside. */
    fun nextLogin(logins: List<Pending>, shown: Set<String>): Pending? =
        logins.firstOrNull { it.code !in shown }

    /**
     * Builds the screen in one pass. Each list is read through objects, so a missing or non-array
     * key gives an empty list, and malformed items are skipped one by one without failing the
     * screen.
     */
    fun screen(o: JsonObject): Screen {
        val assistants = objects(o, "assistants").mapNotNull { assistant(it) }
        // An old token needs only an id. Without a name, the id itself is shown, so the row can
        // still be told apart and disconnected.
        val oldTokens = objects(o, "anciens_jetons").mapNotNull { item ->
            val id = str(item, "id") ?: return@mapNotNull null
            OldToken(id, str(item, "name") ?: id, str(item, "created_at"), str(item, "expires_at"))
        }
        return Screen(
            assistants = assistants,
            oldTokens = oldTokens,
            reglages = reglages(o.getAsJsonObject("reglages")),
            admin = bool(o, "admin"),
            superAdmin = bool(o, "super_admin"),
            politiques = MembresApi.Json.accessKeys(JsonObject().apply {
                // The politiques array is wrapped in a fresh object so the access-keys reader can
                // parse it. A missing key becomes an empty array and so an empty policy list.
                add("politiques", o.get("politiques") ?: JsonArray())
            }).politiques,
            others = objects(o, "conclave_assistants").mapNotNull { item ->
                val id = str(item, "id") ?: return@mapNotNull null
                // An other connection needs an id. A missing name reads Assistant, as for the
                // caller's own assistants.
                Other(id, str(item, "nom") ?: "Assistant", str(item, "original_name"),
                    str(item, "member_name"), str(item, "last_used_at"))
            },
        )
    }

    /** One assistant from the server listing; null without id or public key. */
    fun assistant(c: JsonObject): Assistant? {
        // Both id and public key are required. When either is missing this returns null, and the
        // entry is dropped by screen or ignored as a remplace by pending.
        val id = str(c, "id") ?: return null
        // etat prefers the server's etat; otherwise a status of active gives `active`, and
        // anything else gives the translated revoked text. The journal keeps the first 10
        // characters of `at` and joins the parts present with ' · '. readKnown follows the key's
        // presence, not its value, so a `last_read_at` sent as JSON null makes readAt null and the
        // assistant reads as never read, with no fallback to last_used_at. reads7d keeps only a
        // non-negative whole number.
        return Assistant(
            id = id, nom = str(c, "nom") ?: "Assistant",
            `public` = str(c, "public") ?: return null,
            fingerprint = str(c, "fingerprint") ?: "", etat = str(c, "etat")
                ?: if (str(c, "status") == "active") "active" else L.t(R.string.assistants_revoquee),
            expiresAt = str(c, "expires_at"), lastUsedAt = str(c, "last_used_at"),
            createdAt = str(c, "created_at"), machine = str(c, "machine"),
            connexion = str(c, "connexion") ?: "ancienne",
            porteeScellee = c.get("portee_scellee")?.takeIf(JsonElement::isJsonObject)?.asJsonObject,
            journal = objects(c, "journal").map { e ->
                listOfNotNull(str(e, "at")?.take(10), str(e, "what"), str(e, "detail")).joinToString(" · ")
            },
            askThemes = ReadRequests.askThemes(c),
            askKnown = ReadRequests.askKnown(c),
            originalName = str(c, "original_name"),
            lastReadAt = str(c, "last_read_at"),
            readKnown = c.has("last_read_at"),
            reads7d = c.get("files_read_7d")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                ?.let { runCatching { it.asInt }.getOrNull() }?.takeIf { it >= 0 },
            activity = AssistantActivity.last(c),
        )
    }

    /** A pending connection from the request payload, with the assistant it
     *  replaces when there is one. */
    fun pending(o: JsonObject): Pending {
        // Unlike logins, nothing here is filtered. A missing demande, code or public key gives
        // empty strings rather than null, and direct comes from the payload instead of being
        // forced on.
        val demande: JsonObject? = o.getAsJsonObject("demande")
        return Pending(
            code = str(demande, "code") ?: "", nom = str(demande, "nom") ?: "Assistant",
            machine = str(demande, "machine"), `public` = str(demande, "public") ?: "",
            fingerprint = str(demande, "fingerprint") ?: "",
            // A `remplace` that is not an object is ignored.
            remplace = o.get("remplace")?.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let { assistant(it) },
            reglages = reglages(o.getAsJsonObject("reglages")),
            direct = bool(demande, "direct"),
            deviceName = str(demande, "device_name")?.takeIf { it.isNotBlank() },
            surnom = cleanName(str(demande, "surnom")),
            proposee = proposedScope(demande?.get("portee_proposee")),
            shared = bool(demande, "shared"),
            via = str(demande, "via"),
            pairing = str(demande, "pairing"),
        )
    }

    /** The pairing link from the payload: an address whose scheme is not
     *  https is dropped, and a pairing without id or link gives null. */
    fun pairing(o: JsonObject): Pairing? {
        // An id and an https address are both required. The scheme is compared exactly after URI
        // parsing, so an unparseable address or any other scheme returns null.
        val id = str(o, "id") ?: return null
        val lien = str(o, "lien")?.takeIf { runCatching { URI(it).scheme }.getOrNull() == "https" }
            ?: return null
        return Pairing(
            id = id, lien = lien,
            lienMac = str(o, "lien_mac")?.takeIf { it.startsWith("conclave://") },
            expiresAt = str(o, "expires_at"),
        )
    }

    /** The pending connection that came through the pairing link `pairingId`. */
    fun loginFor(logins: List<Pending>, pairingId: String): Pending? =
        logins.firstOrNull { it.pairing == pairingId }

    /** The perimeter proposed by the caller (`portee_proposee`) as an
     *  editable version: unknown choices are dropped, and rules only kept
     *  for what remains. Null when nothing usable was sent. */
    fun proposedScope(raw: JsonElement?): AccessKeys.Portee? {
        // Only an object is read. Null, arrays and primitives give null, so startingScope falls
        // back to the default perimeter.
        if (raw == null || !raw.isJsonObject) return null
        val proposed = raw.asJsonObject
        // A choice is known when AccessKeys.CHOICES holds it or when it is `consigne`.
        fun known(s: String?) = s in AccessKeys.CHOICES || s == "consigne"
        val portee = runCatching {
            // A `themes` that is not an object is dropped before parsing.
            val clean = proposed.deepCopy().apply {
                if (get("themes")?.isJsonObject != true) remove("themes")
            }
            // Any exception from parsing is caught and turns the proposal into null, the same
            // result as sending nothing.
            AccessKeys.Portee.parse(clean)
        }.getOrNull() ?: return null
        // Themes with an unknown choice are dropped, and an unknown rest becomes pseudonymise. For
        // example, themes {a: consigne, b: unknown} with rest consigne and consignes for a, b and
        // "" give themes {a}, keep {a, ""}, and consignes for a and "" only.
        val themes = portee.themes.filterValues { known(it) }
        val autres = portee.autres.takeIf { known(it) } ?: "pseudonymise"
        // Rules are kept only for the kept themes, and the "" rule only when
        // the rest is read by rule.
        val keep = themes.keys + if (autres == "consigne") setOf("") else emptySet()
        // The partages flag is read from the raw proposal, not from the parsed one; a missing flag
        // means false.
        return AccessKeys.Portee(
            themes, autres, false, bool(proposed, "partages"),
            consignes = portee.consignes.filterKeys { it in keep },
        )
    }

    /** The name that opens the screen: the sent nickname, else the name. */
    fun startingName(p: Pending): String = p.surnom ?: p.nom

    /** The reading perimeter that opens the screen: the previous choice if
     *  any, else the proposed one, else the default. */
    fun startingScope(p: Pending, previous: AccessKeys.Portee?): AccessKeys.Portee =
        previous ?: p.proposee ?: AccessKeys.Portee()

    /** Where a pending request comes from, as a sentence. */
    fun origin(p: Pending): String {
        // The device name is used only for direct requests. Otherwise, or when it is missing, the
        // machine name is used.
        val device = (if (p.direct) p.deviceName else null) ?: p.machine
        // Order matters. A link request is described as such even when it is shared or comes from
        // a known device, and a shared request without any device name uses the your-computer
        // wording.
        return when {
            p.via == "lien" -> L.t(R.string.assistants_demande_par_lien)
            p.shared -> L.t(R.string.assistants_sur_pour_tous, device ?: L.t(R.string.assistants_votre_ordinateur))
            device != null -> L.t(R.string.assistants_depuis, device)
            else -> L.t(R.string.assistants_demande_lacces)
        }
    }

    /** Title and text of the notification for a pending request. */
    fun loginNotice(p: Pending): Pair<String, String> =
        loginTitle(p) to L.t(R.string.assistants_code_controle, p.controle, Texts.NOTIFY_LOGIN)

    /** The name a request is shown under; null for a shared one without nickname. */
    fun subject(p: Pending): String? = p.surnom ?: p.nom.takeUnless { p.shared }

    /**
     * A shared request without a nickname has no subject, so it gets the generic
     * connect-your-assistants title instead of the caller's name.
     */
    fun loginTitle(p: Pending): String =
        subject(p)?.let { loginTitle(it) } ?: L.t(R.string.assistants_connecter_vos_assistants)

    fun loginTitle(nom: String): String = L.t(R.string.assistants_connecter, nom)

    /** A usable name: whitespace collapsed, trimmed, at most [NAME_MAX]
     *  characters; null when nothing is left. */
    fun cleanName(typed: String?): String? {
        // Whitespace runs become one space before trimming, and the second trim drops a space left
        // at the cut. For example, `  Mon   poste ` gives `Mon poste`, and a 70-character name
        // keeps its first 60.
        val s = (typed ?: "").replace(Regex("\\s+"), " ").trim().take(NAME_MAX).trim()
        return s.ifEmpty { null }
    }

    /** The control characters of a public key: the first 12 hex digits of its
     *  SHA-256, in groups of 4. Empty when the key cannot be decoded. */
    fun controleOf(publicB64u: String): String {
        // The key is read as base64url after trimming and stripping trailing padding. A decoding
        // error returns an empty string instead of throwing, and Pending.controle passes that on
        // unchanged.
        val bytes = runCatching { Base64.getUrlDecoder().decode(publicB64u.trim().trimEnd('=')) }.getOrNull()
            ?: return ""
        // The digest is written as lowercase hex, two digits per byte, cut to 12 digits and
        // uppercased. It is then split into three groups of 4 joined by spaces, giving a shape
        // like `ABCD EF01 2345`.
        val hex = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }.take(12).uppercase(Locale.ROOT)
        return hex.chunked(4).joinToString(" ")
    }

    /** What the code field keeps from typed text: letters and digits, upper
     *  case, at most 8. */
    fun typed(text: String): String =
        text.uppercase(Locale.ROOT).filter { it in 'A'..'Z' || it in '0'..'9' }.take(8)

    /** A valid 8-character code without spaces or dashes, or null. */
    fun cleanCode(text: String): String? {
        // Spaces and dashes are removed before matching, so `abcd-efgh` or `ABCD EFGH` both become
        // `ABCDEFGH`. The alphabet leaves out I, L, O, 0 and 1, so text that typed keeps can still
        // be rejected here. codeFromLink sends the first c= value through this too, so
        // `?c=abcd-efgh` yields `ABCDEFGH`.
        val s = text.uppercase(Locale.ROOT).replace(Regex("[\\s-]"), "")
        return if (Regex("^[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{8}$").matches(s)) s else null
    }

    /** The code carried by a link's `c` parameter, if valid. */
    fun codeFromLink(link: String?): String? =
        link?.let { Regex("[?&]c=([A-Za-z0-9-]+)").find(it)?.groupValues?.get(1) }?.let { cleanCode(it) }

    /**
     * The five listed durations get their own words. Any other count, such as 14, uses the generic
     * days text with the number. dureeKept lowercases this label inside its sentence.
     */
    fun dureeLabel(jours: Int): String = when (jours) {
        7 -> L.t(R.string.assistants_semaine)
        30 -> L.t(R.string.assistants_mois)
        90 -> L.t(R.string.assistants_trois_mois)
        180 -> L.t(R.string.assistants_six_mois)
        365 -> L.t(R.string.gestion_activity_an)
        else -> L.t(R.string.admin_activity_jours, jours)
    }

    /**
     * The durations offered for a request are always the ones read with that request, not the
     * screen's current settings.
     */
    fun choixPour(p: Pending): List<Int> = p.reglages.choix

    /** The name to keep after editing: the typed one, else the original one,
     *  else the current one. */
    fun nameAfter(typed: String?, originalName: String?, current: String): String = typed ?: originalName ?: current

    /** The machine name shown next to the assistant's, unless its name
     *  already contains it. */
    fun computerOf(a: Assistant): String? {
        // A blank or missing machine gives null. The check is a case-insensitive substring test,
        // so machine `bureau` is hidden for an assistant named `Bureau 2`.
        val m = a.machine?.trim()?.takeIf(String::isNotEmpty) ?: return null
        return if (a.nom.contains(m, ignoreCase = true)) null else m
    }

    /** An ISO moment in milliseconds, or null when absent or unreadable. */
    fun millis(at: String?): Long? {
        // Null or blank text gives null before any regex work.
        if (at.isNullOrBlank()) return null
        // The fraction of a second is dropped before parsing.
        val text = at.trim().replace(Regex("\\.\\d+(?=Z$|[+-]\\d{2}:?\\d{2}$)"), "")
        // The UTC format's result is kept only when the text ends in Z. Otherwise, or when that
        // parse fails, a trailing Z is rewritten as +00:00 and the text is handed to
        // RecordingsDiff.parseIso.
        return runCatching { iso.parse(text)?.time }.getOrNull()?.takeIf { text.endsWith("Z") }
            ?: RecordingsDiff.parseIso(text.replace(Regex("Z$"), "+00:00"))
    }

    /**
     * Uses the screen language's day format, fixed when the object was created. Returns null when
     * millis cannot read the moment.
     */
    fun date(at: String?): String? = millis(at)?.let { day.format(Date(it)) }

    /** How long ago a moment was, in words. */
    fun ago(at: String?, now: Long = System.currentTimeMillis()): String? {
        // Minutes come from integer division. A moment in the future gives a negative count, which
        // falls into the just-now branch.
        val time = millis(at) ?: return null
        val minutes = (now - time) / 60_000
        // Bands: under 2 minutes reads as just now, under 60 gives the minutes, and under 1,440
        // gives the whole hours (150 minutes gives 2). Under 2,880 reads as yesterday, and
        // anything older gives the formatted day. The last two branches use literal strings, not
        // string resources.
        return when {
            minutes < 2 -> L.t(R.string.assistants_linstant)
            minutes < 60 -> L.t(R.string.assistants_il_y_min, minutes)
            minutes < 1_440 -> L.t(R.string.assistants_il_y_h, minutes / 60)
            minutes < 2_880 -> "hier"
            else -> "le " + day.format(Date(time))
        }
    }

    /** When the assistant last read, or that it never did. */
    fun lastRead(a: Assistant, now: Long = System.currentTimeMillis()): String =
        ago(a.readAt, now)?.let { L.t(R.string.assistants_lu, it) } ?: L.t(R.string.assistants_jamais_lu)

    /** Marks an assistant or old token as being disconnected. */
    fun disconnecting(s: Screen, id: String): Screen = s.copy(
        assistants = s.assistants.map { if (it.id == id) it.copy(enCours = Texts.DISCONNECTING) else it },
        oldTokens = s.oldTokens.map { if (it.id == id) it.copy(enCours = Texts.DISCONNECTING) else it },
    )

    /** Marks an assistant as revoked and removes the old token with that id. */
    fun disconnected(s: Screen, id: String): Screen = s.copy(
        assistants = s.assistants.map {
            // etat is replaced here and enCours is cleared. The assistant row stays in
            // the list, while an old token with the same id leaves it.
            if (it.id == id) it.copy(etat = L.t(R.string.assistants_revoquee), enCours = null) else it
        },
        oldTokens = s.oldTokens.filter { it.id != id },
    )

    /** Marks an assistant as being changed. */
    fun changing(s: Screen, id: String): Screen = s.copy(
        assistants = s.assistants.map { if (it.id == id) it.copy(enCours = Texts.CHANGING) else it },
    )

    /** The chosen name, null when empty or unchanged. */
    fun chosenName(p: Pending, typed: String?): String? = cleanName(typed)?.takeIf { it != p.nom }

    /**
     * The id is matched in both the caller's assistants and the other connections, so the new name
     * shows wherever that id appears.
     */
    fun renamed(s: Screen, id: String, nom: String): Screen = s.copy(
        assistants = s.assistants.map { if (it.id == id) it.copy(nom = nom) else it },
        others = s.others.map { if (it.id == id) it.copy(nom = nom) else it },
    )

    /** The member that connected it, then its original name when renamed. */
    fun otherDetail(o: Other): String =
        listOfNotNull(o.memberName, o.underName?.let { L.t(R.string.assistants_nom_origine, it) }).joinToString(" · ")

    /**
     * The server error goes through ServerApi.sentence before being placed in the message, as in
     * the other kept and still messages below.
     */
    fun nameKept(nom: String, error: String): String =
        L.t(R.string.assistants_garde_son_nom, nom, ServerApi.sentence(error))

    /**
     * Setting the themes also sets askKnown to true, whatever the server sent before.
     */
    fun withAsk(s: Screen, id: String, themes: List<String>): Screen = s.copy(
        assistants = s.assistants.map { if (it.id == id) it.copy(askThemes = themes, askKnown = true) else it },
    )

    /**
     * Order matters. An empty list gives ALL_RULE, a list holding `conclave` gives ASK_EVERY
     * whatever else it holds, and only otherwise is the plural count used; [a, b, c] picks the
     * form for 3.
     */
    fun askSummary(themes: List<String>): String = when {
        themes.isEmpty() -> ReadRequests.Texts.ALL_RULE
        themes.contains("conclave") -> ReadRequests.Texts.ASK_EVERY
        else -> L.plural(R.plurals.assistants_demander_pour_themes, themes.size, themes.size)
    }

    /**
     * before is the rule that was in force before the failed change, summarised the same way as on
     * the row.
     */
    fun askKept(nom: String, before: List<String>, error: String): String =
        L.t(R.string.assistants_reste, nom, askSummary(before), ServerApi.sentence(error))

    fun scopeKept(nom: String, error: String): String =
        L.t(R.string.assistants_garde_ce_quil_lisait, nom, ServerApi.sentence(error))

    /**
     * Only dureeJours changes; choix and maxJours are kept as they were.
     */
    fun withDuree(s: Screen, jours: Int): Screen = s.copy(reglages = s.reglages.copy(dureeJours = jours))

    fun withDureeMax(s: Screen, jours: Int): Screen = s.copy(reglages = s.reglages.copy(maxJours = jours))

    /**
     * The duration label is lowercased in the root locale so it reads mid-sentence.
     */
    fun dureeKept(jours: Int, error: String): String =
        L.t(R.string.assistants_duree_reste, dureeLabel(jours).lowercase(Locale.ROOT), ServerApi.sentence(error))

    fun stillPending(nom: String, error: String): String =
        L.t(R.string.assistants_demande_reste_attente, nom, ServerApi.sentence(error))

    fun stillConnected(nom: String, error: String): String =
        L.t(R.string.assistants_reste_connecte, nom, ServerApi.sentence(error))

    /** The lifecycle line of an assistant: the action in progress, else its
     *  expiry and last use, else how it ended. */
    fun detail(a: Assistant, now: Long = System.currentTimeMillis()): String {
        // An action in progress replaces the whole lifecycle line.
        a.enCours?.let { return it }
        // For an active key, an unreadable expiry is left out, a missing last use gives the
        // never-used text, and the first letter is capitalised after joining with ' · '. An
        // expired key always ends with the reconnect hint. Any other etat, including the
        // translated revoked one, reads as disconnected.
        return when (a.etat) {
            "active" -> listOfNotNull(
                date(a.expiresAt)?.let { L.t(R.string.assistants_expire, it) },
                ago(a.lastUsedAt, now)?.let { L.t(R.string.assistants_utilise, it) }
                    ?: L.t(R.string.assistants_jamais_utilise),
            ).joinToString(" · ").replaceFirstChar { it.uppercase(Locale.ROOT) }
            "expirée" -> listOfNotNull(
                date(a.expiresAt)?.let { L.t(R.string.assistants_expire_2, it) },
                L.t(R.string.assistants_reconnecter_depuis_lordinateur),
            ).joinToString(" · ")
            else -> L.t(R.string.assistants_deconnecte)
        }
    }

    /** The line under an assistant row: for an active key without action in
     *  progress, what it read and the rule summary; otherwise its original
     *  name and the lifecycle line. */
    fun rowDetail(a: Assistant, summary: String?, now: Long = System.currentTimeMillis()): String =
        if (a.enCours == null && a.active) {
            // A blank summary is dropped, so an active row can be a single line. Parts are joined
            // by line breaks here, not by ' · '.
            listOfNotNull(glance(a, now), summary?.takeIf { it.isNotBlank() }).joinToString("\n")
        } else {
            // The original name appears only for a renamed assistant; the lifecycle line always
            // follows.
            listOfNotNull(a.underName?.let { L.t(R.string.assistants_nom_origine, it) }, detail(a, now))
                .joinToString("\n")
        }

    /** The first line of an active row. */
    fun glance(a: Assistant, now: Long = System.currentTimeMillis()): String = lastRead(a, now)

    /** The active assistant with the most recent activity (or read), ties
     *  broken by creation date; null when none is active. */
    fun main(list: List<Assistant>): Assistant? =
        list.filter { it.active }.maxWithOrNull(
            compareBy<Assistant>({ millis(it.activity?.at) ?: millis(it.readAt) ?: 0L }, { millis(it.createdAt) ?: 0L }),
        )

    /** The last access as a sentence, or that it was never used. */
    fun lastAccess(a: Assistant, now: Long = System.currentTimeMillis(), zone: TimeZone = TimeZone.getDefault()): String {
        // readAt prefers the explicit last read and otherwise the last use. Missing or unreadable
        // gives the never-used home text.
        val at = millis(a.readAt)
            ?: return L.t(R.string.assistants_jamais_utilise_accueil)
        // whenAfter receives the caller's zone, and the first letter is title-cased in the screen
        // language.
        return L.t(R.string.assistants_dernier_acces, CardContact.whenAfter(at, now, zone))
            .replaceFirstChar { it.titlecase(L.locale()) }
    }

    /**
     * The assistant's name comes first, then the detail, joined by a comma and a space.
     */
    fun homeText(line: HomeLine.Main): String = listOf(line.assistant.nom, line.detail).joinToString(", ")

    /** The home line: the main assistant's recent activity or last access;
     *  without one, an invitation once `laterUntil` has passed. */
    fun homeLine(screen: Screen?, laterUntil: Long, now: Long = System.currentTimeMillis(),
                 zone: TimeZone = TimeZone.getDefault()): HomeLine? {
        // main ranks active assistants by activity time, else read time, else 0, then by creation
        // time. Among exact ties, maxWithOrNull keeps the first one in list order.
        val candidate = main(screen?.assistants ?: emptyList())
        if (candidate != null) {
            // An activity line wins when AssistantActivity.line gives one. When it gives null, the
            // last-access sentence is used instead.
            candidate.activity?.let { AssistantActivity.line(it.files, it.at, now, zone) }
                ?.let { return HomeLine.Main(candidate, it, true) }
            // read is false only when readAt cannot be read, which matches the never-used text
            // from lastAccess.
            return HomeLine.Main(candidate, lastAccess(candidate, now, zone),
                read = millis(candidate.readAt) != null)
        }
        // Without an active assistant, the invitation shows only once now has reached laterUntil.
        // Before that there is no home line at all.
        return HomeLine.Invite.takeIf { now >= laterUntil }
    }

    private fun reglages(o: JsonObject?): Reglages {
        // Non-integer entries in choix are skipped one by one. A missing or fully unreadable list
        // falls back to 7, 30 and 90 days.
        val choix = o?.get("choix")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { runCatching { it.asInt }.getOrNull() } ?: emptyList()
        // A missing duration or maximum defaults to 30 or 90 days. A null reglages object gives
        // all three defaults.
        return Reglages(
            dureeJours = o?.get("duree_jours")?.takeIf { it.isJsonPrimitive }?.asInt ?: 30,
            choix = choix.ifEmpty { listOf(7, 30, 90) },
            maxJours = o?.get("max_jours")?.takeIf { it.isJsonPrimitive }?.asInt ?: 90,
        )
    }

    /**
     * Only primitives are read, so objects, arrays and JSON null give null. A number or boolean
     * comes back as its text.
     */
    private fun str(o: JsonObject?, key: String): String? =
        o?.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Anything missing, JSON null or non-primitive counts as false.
     */
    private fun bool(o: JsonObject?, key: String): Boolean =
        o?.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    /**
     * A non-array gives an empty list and non-object items are skipped, so one bad item never
     * drops its neighbours.
     */
    private fun objects(o: JsonObject?, key: String): List<JsonObject> =
        o?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { e -> e.takeIf { it.isJsonObject }?.asJsonObject } ?: emptyList()

    /** The instructions sent to set up an assistant on a computer. */
    object Ordinateur {
        // A getter, so the subject follows the language at each call.
        val SUBJECT: String get() = L.t(R.string.assistants_connecter_claude_conclave)

        fun page(host: String): String = DirectMode.assistantPage(host)

        // The four resource sentences are joined with no separator, so each must carry its own
        // spacing. Only the first one takes the host's page.
        fun prompt(host: String): String =
            L.t(R.string.assistants_aidez_moi_connecter_claude_mon, page(host)) +
                L.t(R.string.assistants_si_vous_avez_acces_terminal) +
                L.t(R.string.assistants_sinon_dites_moi_telecharger_lextension) +
                L.t(R.string.assistants_fois_loutil_conclave_connexion_disponibl)

        fun linkMessage(p: Pairing): String =
            L.t(R.string.assistants_lien_message, p.lien, p.lienMac ?: p.lien)

        val LINK_SUBJECT: String get() = L.t(R.string.assistants_lien_sujet)

        // The title, the on-this-computer heading and steps 1 to 4 are joined with blank lines
        // after the headings and single line breaks between steps. The full prompt is then
        // appended after a blank line.
        fun message(host: String): String {
            val title = L.t(R.string.assistants_connecter_claude_conclave)
            val onComputer = L.t(R.string.assistants_sur_cet_ordinateur)
            // The install step takes three fixed addresses as format arguments, filled in the
            // resource's placeholder order.
            val install = L.t(
                R.string.assistants_1_installez_netbird_mac_autres,
                "https://pkgs.netbird.io/macos/universal", "https://docs.netbird.io/get-started/install",
                "https://netbird.company.example",
            )
            return title + "\n\n" + onComputer + "\n\n" + install + "\n" +
                L.t(R.string.assistants_2_ouvrez_telechargez_lextension_conclave, page(host)) + "\n" +
                L.t(R.string.assistants_3_dans_claude_ouvrez_nouvelle) + "\n" +
                L.t(R.string.assistants_4_sur_votre_telephone_dans) + "\n\n" +
                L.t(R.string.assistants_si_vous_bloquez_collez_ce) + "\n\n" + prompt(host)
        }
    }

    /** All the sentences of the screen. */
    object Texts {
        /**
         * The only fixed text here: it is not looked up through L, unlike DISCONNECTING, which
         * follows the language.
         */
        const val CHANGING = "Changement en cours"

        /**
         * Evaluated once, when Texts is first used, so these lists keep the language in force at
         * that moment. The getters below look their text up again at each read.
         */
        val COMPUTER_STEPS: List<String> = listOf(
            L.t(R.string.assistants_installez_netbird_avec_cle_ce),
            L.t(R.string.assistants_installez_lextension_conclave_dans_claud),
            L.t(R.string.assistants_dans_claude_ecrivez_connecte_conclave),
        )

        val COMPUTER_DETAILS: List<String> = listOf(
            L.t(R.string.assistants_cle_dans_compte_acces_distance),
            L.t(R.string.assistants_lien_lextension_dans_etapes_envoyees),
            L.t(R.string.assistants_code_huit_caracteres_reponse),
        )

        /**
         * Also built once at first use. It can name the getters declared below because each value
         * is read through its getter, and the two step lists above are already set when this runs.
         */
        val ALL: List<String> = listOf(
            LINK, LINK_DETAIL, NOT_INSTALLED, BY_HAND, BY_HAND_DETAIL, WAITING, WAITING_DETAIL,
            LINK_EXPIRED, LINK_MAKING, CANCEL, TITLE, ENTRY, INTRO, CONNECT, NONE, NONE_DETAIL,
            HOME_INVITE, LATER, READ_LOG, ON_COMPUTER, ON_PHONE, ONCE, CODE_DETAIL, GET_KEY,
            BY_THEME, BY_THEME_DETAIL, ADD_THEME, PICK_THEME, FILTER_THEMES, NO_THEME, NO_THEME_LEFT,
            THEMES_UNKNOWN, INHERIT, REST, CODE_HINT, CODE_LEAD, CODE_STEP, CONTINUE, CONTROL_LEAD,
            READS, DURATION, DURATION_END, ALLOW, REFUSE, DISCONNECT, DISCONNECTING, CHANGING,
            REFUSING, REFUSED, NAME, NAME_DETAIL, RENAME, NICKNAME, NICKNAME_DETAIL, ORIGINAL,
            OTHERS, OTHERS_DETAIL, NOTIFY_LOGIN, CONTROL_DIRECT, SAME_CODE, DETAILS, DETAILS_DETAIL,
            WRITES, WRITES_DETAIL, SETTINGS_DURATION, SETTINGS_DURATION_DETAIL, SETTINGS_MAX,
            SETTINGS_MAX_DETAIL, MEMBERS, MEMBERS_INTRO, MEMBERS_ENTRY, MEMBERS_NONE, MEMBERS_ADMIN,
            MEMBERS_RULE, MEMBERS_RULE_READ, OLD, EXPIRED, COMPUTER, SEND, SEND_LEAD, BOX_SCOPE,
        ) + COMPUTER_STEPS + COMPUTER_DETAILS

        /**
         * Each sentence below is a getter and is looked up again at every read.
         */
        val TITLE: String get() = L.t(R.string.assistants_titre_ia)
        val ENTRY: String get() = L.t(R.string.assistants_claude_autres_assistants)
        val INTRO: String get() = L.t(R.string.assistants_intro_ia)
        val CONNECT: String get() = L.t(R.string.assistants_connecter_assistant)
        val NONE: String get() = L.t(R.string.assistants_vide_titre)
        val NONE_DETAIL: String get() = L.t(R.string.assistants_vide_detail)
        val HOME_INVITE: String get() = L.t(R.string.assistants_accueil_inviter)
        val LATER: String get() = L.t(R.string.assistants_plus_tard)
        val READ_LOG: String get() = L.t(R.string.assistants_lectures)
        val CODE_HINT: String get() = L.t(R.string.assistants_code_huit_caracteres)
        val CODE_LEAD: String get() = L.t(R.string.assistants_tapez_code_que_claude_affiche)
        val CODE_STEP: String get() = L.t(R.string.assistants_tapez_code_affiche_par_claude)
        val CONTINUE: String get() = L.t(R.string.donnees_activity_continuer)
        val COMPUTER: String get() = L.t(R.string.assistants_dabord_lordinateur_puis_code_sur)
        val ON_COMPUTER: String get() = L.t(R.string.assistants_sur_lordinateur)
        val ON_PHONE: String get() = L.t(R.string.assistants_sur_ce_telephone)
        val ONCE: String get() = L.t(R.string.assistants_etapes_1_2_seule_fois)
        val CODE_DETAIL: String get() = L.t(R.string.assistants_lettres_chiffres_sans_espace)
        val GET_KEY: String get() = L.t(R.string.hors_bureau_activity_obtenir_cle)
        val SEND: String get() = L.t(R.string.assistants_menvoyer_etapes)
        val SEND_LEAD: String get() = L.t(R.string.assistants_lien_lextension_etapes_ouvrir_sur)
        val BOX_SCOPE: String get() = L.t(R.string.assistants_version_pseudonymisee_ou_anonymisee_votr)
        val CONTROL_LEAD: String get() = L.t(R.string.assistants_verifiez_que_claude_affiche_memes)
        val READS: String get() = L.t(R.string.assistants_ce_quil_pourra_lire)
        val DURATION: String get() = L.t(R.string.assistants_acces_valable)
        val DURATION_END: String get() = L.t(R.string.assistants_passe_ce_delai_reconnectez_depuis)
        val ALLOW: String get() = L.t(R.string.reach_connecter)
        val REFUSE: String get() = L.t(R.string.support_refuser)
        val DISCONNECT: String get() = L.t(R.string.assistants_deconnecter)
        val DISCONNECTING: String get() = L.t(R.string.assistants_deconnexion_cours)
        val REFUSING: String get() = L.t(R.string.assistants_refus_cours)
        val REFUSED: String get() = L.t(R.string.lier_ordinateur_activity_demande_refusee)
        val NAME: String get() = L.t(R.string.profile_nom)
        val NOTIFY_LOGIN: String get() = L.t(R.string.assistants_touchez_pour_comparer_code_connecter)
        val CONTROL_DIRECT: String get() = L.t(R.string.assistants_verifiez_que_lordinateur_affiche_memes)
        val SAME_CODE: String get() = L.t(R.string.assistants_meme_code_sur_ordinateur)
        val DETAILS: String get() = L.t(R.string.assistants_details)
        val WRITES: String get() = L.t(R.string.assistants_ecrire_bases)
        val WRITES_DETAIL: String get() = L.t(R.string.assistants_ecrire_bases_detail)
        val DETAILS_DETAIL: String get() = L.t(R.string.assistants_details_detail)
        val NAME_DETAIL: String get() = L.t(R.string.assistants_pour_reconnaitre_dans_liste_dans)
        val RENAME: String get() = L.t(R.string.conclave_activity_renommer)
        val NICKNAME: String get() = L.t(R.string.assistants_surnom)
        val NICKNAME_DETAIL: String get() = L.t(R.string.assistants_surnom_detail)
        val ORIGINAL: String get() = L.t(R.string.assistants_remettre_nom_origine)
        val OTHERS: String get() = L.t(R.string.assistants_du_conclave)
        val OTHERS_DETAIL: String get() = L.t(R.string.assistants_du_conclave_detail)
        val MEMBERS: String get() = L.t(R.string.assistants_membres_titre)
        val MEMBERS_INTRO: String get() = L.t(R.string.assistants_membres_intro)
        val MEMBERS_ENTRY: String get() = L.t(R.string.assistants_membres_entry)
        val MEMBERS_NONE: String get() = L.t(R.string.assistants_membres_aucun)
        val MEMBERS_ADMIN: String get() = L.t(R.string.assistants_membres_admin)
        val MEMBERS_RULE: String get() = L.t(R.string.assistants_membres_regle)
        val MEMBERS_RULE_READ: String get() = L.t(R.string.assistants_membres_regle_lecture)
        /**
         * Same resource as DURATION, reused for the settings row.
         */
        val SETTINGS_DURATION: String get() = L.t(R.string.assistants_acces_valable)
        val SETTINGS_DURATION_DETAIL: String get() = L.t(R.string.assistants_pour_vos_prochaines_connexions)
        val SETTINGS_MAX: String get() = L.t(R.string.assistants_acces_valable_plus)
        val SETTINGS_MAX_DETAIL: String get() = L.t(R.string.assistants_pour_tout_conclave)
        val OLD: String get() = L.t(R.string.assistants_anciens_acces)
        val EXPIRED: String get() = L.t(R.string.assistants_expires)
        val BY_THEME: String get() = L.t(R.string.assistants_par_theme)
        val BY_THEME_DETAIL: String get() = L.t(R.string.assistants_version_propre_theme_conclave_lieu)
        val ADD_THEME: String get() = L.t(R.string.assistants_choisir_pour_theme)
        val PICK_THEME: String get() = L.t(R.string.assistants_choisir_theme)
        val FILTER_THEMES: String get() = L.t(R.string.assistants_filtrer_themes)
        val NO_THEME: String get() = L.t(R.string.assistants_aucun_theme_sur_ce_conclave)
        val NO_THEME_LEFT: String get() = L.t(R.string.assistants_chaque_theme_deja_sa_version)
        val THEMES_UNKNOWN: String get() = L.t(R.string.assistants_themes_conclave_pas_encore_lus)
        val INHERIT: String get() = L.t(R.string.assistants_comme_reste)
        val REST: String get() = L.t(R.string.assistants_professionnel_reste)
        val LINK: String get() = L.t(R.string.assistants_envoyer_lien)
        val LINK_DETAIL: String get() = L.t(R.string.assistants_envoyer_lien_detail)
        val NOT_INSTALLED: String get() = L.t(R.string.assistants_pas_encore_installe)
        val BY_HAND: String get() = L.t(R.string.assistants_installer_main)
        val BY_HAND_DETAIL: String get() = L.t(R.string.assistants_installer_main_detail)
        val WAITING: String get() = L.t(R.string.assistants_attente_ordinateur)
        val WAITING_DETAIL: String get() = L.t(R.string.assistants_attente_ordinateur_detail)
        val LINK_EXPIRED: String get() = L.t(R.string.assistants_lien_expire)
        val LINK_MAKING: String get() = L.t(R.string.assistants_lien_cours)
        val CANCEL: String get() = L.t(R.string.main_activity_annuler)
    }
}
