/*
 * Turns the server's auto-share JSON into typed settings and scheduled-share rows, and turns those
 * into the French notification and settings texts, with due times shown in Paris time. Parsing
 * starts at state, which hands the setting object to setting and each array entry to row, dropping
 * anything malformed instead of failing. Local edits are Change values. apply and shown let
 * PersistedChanges overlay a pending edit on the server setting until the server reports it. codec
 * and store keep that edit as one JSON string in shared preferences.
 */
package systems.belvivio.app.reglages

import android.content.Context
import androidx.core.content.edit
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import systems.belvivio.app.Clock
import systems.belvivio.app.L
import systems.belvivio.app.L.t
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.PersistedChanges.Codec
import systems.belvivio.app.PersistedChanges.Store
import systems.belvivio.app.R

/**
 * Le reglage « partage automatique » : la regle du Conclave et ce que vous en faites.
 *
 * La regle est posee par l'administrateur (le defaut et le verrou), puis nuancee par chaque membre quand le verrou est ouvert.
 *
 * Les reponses JSON arrivent ici deja parsees : ce fichier ne fait pas de reseau.
 */
object AutoShare {

    /**
     * Exactly sixteen lowercase hex characters. Uppercase or any other length fails, and row then
     * drops the whole entry.
     */
    private val ID = Regex("^[0-9a-f]{16}$")

    /**
     * Une modification locale, posee dans [PersistedChanges] en attendant que le serveur la reflete.
     *
     * L'administrateur ecrit le defaut et le verrou ([memberCanChange]) ; un membre ecrit son choix ([mine]).
     */
    data class Change(
        val admin: Boolean,
        val default: Boolean = false,
        val memberCanChange: Boolean = true,
        val mine: Boolean? = null,
    )

    /**
     * Le reglage, tel que le serveur le renvoie.
     */
    data class Setting(
        /** Le defaut du Conclave, pose par l'administrateur. */
        val default: Boolean,
        /** Le verrou. Faux : les membres ne peuvent pas choisir. */
        val memberCanChange: Boolean,
        /** Le choix prive de l'utilisateur courant. `null` : il suit le defaut. */
        val mine: Boolean?,
        /** Le reglage reellement applique a vos enregistrements. */
        val effective: Boolean,
        /** Le delai avant partage, en heures. */
        val delayHours: Int,
        val updatedAt: String? = null,
        val updatedBy: String? = null,
    )

    /**
     * Un partage planifie, a l'echeance [dueAt].
     */
    data class Row(
        val recordingId: String,
        val theme: String?,
        val since: String?,
        val dueAt: String,
        val sealed: Boolean,
        val due: Boolean,
        val label: String?,
        /** La base ciblee, si le partage part vers une base. Nulle : le partage part vers le Conclave. */
        val baseId: String? = null,
        /** Son nom, tel que le serveur le renvoie. */
        val baseName: String? = null,
        /** Les membres de la base. */
        val members: List<String> = emptyList(),
    ) {
        /** Avec qui l'on partage : la base par son nom, ses membres si seul son identifiant est connu, sinon le Conclave. */
        val withWhom: String
            get() = baseName?.let { L.t(R.string.auto_share_avec, it) }
                ?: L.t(
                    if (baseId != null) R.string.auto_share_avec_membres_base_connaissances
                    else R.string.auto_share_avec_conclave,
                )
    }

    /** L'etat tel que le serveur l'a servi. [setting] est nul si la reponse n'en a pas. */
    data class State(
        val setting: Setting?,
        val pending: List<Row>,
        val due: List<Row>,
        /** L'heure du serveur ; vide si absente. */
        val now: String,
    )

    // — reponse JSON -------------------------------------------------

    private fun str(json: JsonObject, key: String): String? =
        json.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Only a real JSON boolean counts: the string "true", a number or JSON null all give null, so
     * callers fall back to their defaults. str, in contrast, accepts any primitive, so a numeric
     * field comes back as its text.
     */
    private fun bool(json: JsonObject, key: String): Boolean? =
        json.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

    /**
     * Missing fields fall back to an open lock, no personal choice, a 24-hour delay and a false
     * default. effective falls back to the default, never to mine. For example, {"default":true}
     * gives default true, memberCanChange true, mine null, effective true and delayHours 24.
     */
    fun setting(o: JsonObject) = Setting(
        default = bool(o, "default") ?: false,
        memberCanChange = bool(o, "member_can_change") ?: true,
        mine = bool(o, "mine"),
        effective = bool(o, "effective") ?: (bool(o, "default") ?: false),
        delayHours = o.get("delay_hours")?.takeIf { it.isJsonPrimitive }?.asInt ?: 24,
        updatedAt = str(o, "updated_at"),
        updatedBy = str(o, "updated_by"),
    )

    /**
     * Returns null when recording_id is absent or malformed, or when due_at is absent. A non-null
     * due argument overrides whatever the JSON says.
     */
    fun row(o: JsonObject, due: Boolean? = null): Row? {
        val id = str(o, "recording_id") ?: return null
        if (!ID.matches(id)) return null
        val dueAt = str(o, "due_at") ?: return null
        // base counts only when it is an object. In members, JSON nulls, objects and arrays are
        // skipped, so the list may be shorter than the array.
        val base = o.get("base")?.takeIf { it.isJsonObject }?.asJsonObject
        val members = o.get("members")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { if (it.isJsonPrimitive) it.asString else null } ?: emptyList()
        // sealed defaults to true when absent or not a boolean, while due defaults to false.
        return Row(
            recordingId = id,
            theme = str(o, "theme"),
            since = str(o, "since"),
            dueAt = dueAt,
            sealed = bool(o, "sealed") ?: true,
            due = due ?: (bool(o, "due") ?: false),
            label = str(o, "label"),
            baseId = base?.let { str(it, "id") },
            baseName = base?.let { str(it, "name") },
            members = members,
        )
    }

    /**
     * Entries that are not objects, or that row rejects, vanish silently. A missing or non-array
     * key yields an empty list rather than null.
     */
    private fun rows(o: JsonObject, key: String, due: Boolean?): List<Row> =
        o.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let { o -> row(o, due) } }
            ?: emptyList()

    /**
     * Rows under "due" are forced to due = true whatever their own flag says, while "pending" rows
     * keep the JSON flag. toAnnounce and nextDue therefore see only pending rows not yet marked
     * due.
     */
    fun state(o: JsonObject) = State(
        setting = o.get("setting")?.takeIf { it.isJsonObject }?.asJsonObject?.let(::setting),
        pending = rows(o, "pending", null),
        due = rows(o, "due", true),
        now = str(o, "now") ?: "",
    )

    // — le temps ----------------------------------------------------

    /** Les echeances s'affichent en heure de Paris. */
    private val PARIS: ZoneId = ZoneId.of("Europe/Paris")
    /**
     * Day and month only, with no year, so the text pairs it with a time of day.
     */
    private val DAY = DateTimeFormatter.ofPattern("dd/MM")

    /** `due_at` en millisecondes. Nul si absent ou illisible. */
    fun millis(iso: String?): Long? = runCatching { Instant.parse(iso!!).toEpochMilli() }.getOrNull()

    /** L'echeance, en heure de Paris ; vide si illisible. */
    fun at(iso: String?): String {
        // A null iso makes the !! throw inside runCatching, just like an unparsable one, so both
        // end here as an empty string.
        val ms = millis(iso) ?: return ""
        // Converting back to epoch millis gives ms again. Clock.time receives that instant
        // together with the Paris zone, so the time part uses the same zone as the date part.
        val z = Instant.ofEpochMilli(ms).atZone(PARIS)
        return t(R.string.auto_share_x, DAY.format(z), Clock.time(z.toInstant().toEpochMilli(), TimeZone.getTimeZone(PARIS)))
    }

    /**
     * When effective is false the delay is not mentioned at all. Otherwise delayHours is inserted,
     * for example 24.
     */
    fun summary(s: Setting): String = if (!s.effective)
        t(R.string.auto_share_desactive_pour_vous)
    else
        t(R.string.auto_share_apres_h_sous_theme_relie, s.delayHours)

    /** La phrase qui dit d'ou vient le reglage. */
    fun rule(s: Setting): String = when {
        // A closed lock makes the administrator's default decide for everyone, so mine is ignored
        // even when set.
        !s.memberCanChange -> if (s.default) t(R.string.auto_share_active_pour_tous_par_administrateur) else t(R.string.auto_share_desactive_pour_tous_par_administrateur)
        // The lock is open but the member has no choice of their own, so the text says the
        // Conclave default applies. Any non-null mine falls to the last branch.
        s.mine == null -> if (s.default) t(R.string.auto_share_active_par_defaut_dans_ce) else t(R.string.auto_share_desactive_par_defaut_dans_ce)
        else -> t(R.string.auto_share_votre_choix)
    }

    // — le roulis ---------------------------------------------------

    /**
     * Le titre et le texte de l'avis d'un partage planifie.
     */
    fun notice(r: Row, title: String?): Pair<String, String> {
        // A blank or missing title falls back to the generic recording label. The theme phrase
        // becomes an empty string when the theme is null or blank, so the second text simply drops
        // it.
        val name = if (title.isNullOrBlank()) t(R.string.share_activity_enregistrement) else L.quote(title).toString()
        val theme = r.theme?.takeIf(String::isNotBlank)?.let { t(R.string.auto_share_range_sous, it) }.orEmpty()
        return t(R.string.auto_share_partage, r.withWhom, at(r.dueAt)) to
            t(R.string.auto_share_touchez_pour_partager_maintenant_ou, name, theme)
    }

    /**
     * L'avis d'un partage publie.
     */
    fun done(title: String?, r: Row? = null): Pair<String, String> =
        if (r != null && r.baseId != null) {
            // Only rows aimed at a base use withWhom in the title. A row without baseId, or no row
            // at all, takes the Conclave wording below.
            t(R.string.bell_partage, r.withWhom) to if (title.isNullOrBlank())
                t(R.string.auto_share_enregistrement_est_ouvert_membres_base)
            else
                t(R.string.auto_share_est_ouvert_membres_base_connaissances, title) ?: t(R.string.auto_share_enregistrement_est_ouvert_membres_base)
        } else {
            // Also used when r is null, so callers with no row get the Conclave texts.
            t(R.string.access_events_partage_avec_conclave) to if (title.isNullOrBlank()) t(R.string.auto_share_enregistrement_est_ouvert_conclave) else t(R.string.auto_share_est_ouvert_conclave, title)
                ?: t(R.string.auto_share_enregistrement_est_ouvert_conclave)
        }

    /**
     * L'avis d'un partage qui n'a pas abouti.
     */
    fun failed(title: String?, why: String): Pair<String, String> =
        t(R.string.auto_share_partage_avec_conclave_attente) to
            (if (title.isNullOrBlank()) "" else L.quote(title) + " : ") + why

    /** Les partages en attente, pas encore echus, que l'on n'a pas encore annonces. */
    fun toAnnounce(s: State, seen: Set<String>): List<Row> =
        s.pending.filter { !it.due && seenKey(it) !in seen }

    /**
     * The key includes dueAt as well as the id. A recording rescheduled to a new due time
     * therefore gets a new key and is announced again, for example "<id>@<dueAt>".
     */
    fun seenKey(r: Row): String = "${r.recordingId}@${r.dueAt}"

    /** La prochaine echeance a venir parmi les partages en attente. */
    fun nextDue(s: State, now: Long): Long? =
        s.pending.filter { !it.due }.mapNotNull { millis(it.dueAt) }.filter { it > now }.minOrNull()

    // — le reveil ---------------------------------------------------

    /** L'identifiant de notification du partage de cet enregistrement, dans une plage fixe. */
    fun slot(recordingId: String): Int = 0x1b000 or (recordingId.hashCode() and 0xfff)

    /**
     * La cle de la couche locale : une pour l'administrateur, une pour le membre.
     */
    fun key(c: Change): String = if (c.admin) "auto-share:admin" else "auto-share:me"

    // — la persistance passe-plat ------------------------------------

    /** Applique une modification locale au reglage. */
    fun apply(s: Setting, c: Change) = when {
        // L'administrateur pose le defaut et le verrou ; le choix du membre ne tient que si le verrou est ouvert.
        c.admin -> s.copy(
            default = c.default,
            memberCanChange = c.memberCanChange,
            mine = if (c.memberCanChange) s.mine else null,
            effective = if (c.memberCanChange) s.mine ?: c.default else c.default,
        )
        // Verrouille : le membre ne peut rien changer.
        !s.memberCanChange -> s
        else -> s.copy(mine = c.mine, effective = c.mine ?: s.default)
    }

    /**
     * Vrai quand le reglage reflete deja la modification.
     *
     * L'administrateur compare le defaut et le verrou ; le membre, son choix, sauf si le verrou est ferme.
     */
    fun shown(s: Setting, c: Change) = if (c.admin) {
        // The member's choice plays no part in an administrator change being reflected.
        s.default == c.default && s.memberCanChange == c.memberCanChange
    } else {
        // With the lock closed a member's change can never appear, because apply returns the
        // setting untouched, so it counts as already reflected.
        !s.memberCanChange || s.mine == c.mine
    }

    /**
     * Ties the codec, shown and apply to the given store. Both functions take the server Setting
     * first and the pending Change second.
     */
    fun layer(store: Store) = PersistedChanges(store, codec, shown = ::shown, applier = ::apply)

    val codec: Codec<Change> = object : Codec<Change> {
        // The keys match the server's snake_case names, so decode can read them back with the same
        // spelling.
        override fun encode(c: Change): String = JsonObject().apply {
            addProperty("admin", c.admin)
            addProperty("default", c.default)
            addProperty("member_can_change", c.memberCanChange)
            // A null mine is left out rather than written as JSON null. decode reads it back with
            // bool, which gives null for a missing key.
            if (c.mine != null) addProperty("mine", c.mine)
        }.toString()

        // A missing admin, default or member_can_change key makes the lookup null and the
        // asBoolean call throw. runCatching turns that, or unparsable text, into null for the
        // whole change, with no partial result.
        override fun decode(text: String) = runCatching {
            val o = JsonParser.parseString(text).asJsonObject
            Change(
                admin = o["admin"].asBoolean,
                default = o["default"].asBoolean,
                memberCanChange = o["member_can_change"].asBoolean,
                mine = bool(o, "mine"),
            )
        }.getOrNull()
    }

    /**
     * A single entry, so only one encoded change is kept at a time. The next write replaces it.
     */
    private const val PREF = "auto_share"

    fun store(ctx: Context): Store {
        // The application context is used, so the returned store does not keep a reference to the
        // caller's context.
        val prefs = ctx.applicationContext.getSharedPreferences("local_changes", Context.MODE_PRIVATE)
        return object : Store {
            override fun read() = prefs.getString(PREF, null)
            override fun write(text: String?) {
                // Writing null removes the entry, so a later read returns null instead of a stale
                // change.
                prefs.edit { if (text == null) remove(PREF) else putString(PREF, text) }
            }
        }
    }
}
