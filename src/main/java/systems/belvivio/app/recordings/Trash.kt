/*
 * Describes the recordings trash: it builds the server paths, holds the displayed texts, turns
 * server JSON into a State and keeps pending removals persisted. parse turns a list response into
 * a State, and moved reads the reply to a move to the trash. title and detail format one Item. The
 * PersistedChanges layer stores Removed ids in SharedPreferences and uses shown and apply to hide
 * those items from a State until the server list no longer contains them.
 */
package systems.belvivio.app.recordings

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R

/**
 * La corbeille des enregistrements : chemins de l'API, textes affichés, lecture des réponses
 * serveur et couche persistée ([PersistedChanges]) des suppressions en attente.
 */
object Trash {

    /**
     * restorePath and itemPath both extend this base with one encoded id segment.
     */
    const val PATH = "/api/conclave/trash"

    /**
     * Key inside the shared "local_changes" preferences file; only this key is read or written
     * here.
     */
    private const val PREF = "trash_removed"

    fun restorePath(id: String) = "$PATH/${enc(id)}/restore"

    fun itemPath(id: String) = "$PATH/${enc(id)}"

    /**
     * Form encoding keeps the id a single path segment: "a/b c" becomes "a%2Fb%20c".
     */
    private fun enc(id: String) = URLEncoder.encode(id, "UTF-8").replace("+", "%20")

    // ----------------------------------------------------------------------------- types

    data class Item(
        val id: String,
        val title: String?,
        val provisionalTitle: String?,
        val sealed: Boolean,
        val deletedAt: String?,
        val purgeAt: String?,
        val startAt: String?,
        val durationS: Double?,
    )

    /**
     * The defaults are what parse returns for an unreadable body.
     */
    data class State(
        val items: List<Item> = emptyList(),
        val days: Int = DAYS,
    )

    // La réponse d'une mise à la corbeille : trashed si la réponse porte un objet `trash`.
    data class Moved(val trashed: Boolean, val purgeAt: String?)

    // Une suppression en attente, identifiée par l'id de l'enregistrement.
    data class Removed(val id: String)

    // ----------------------------------------------------------------------------- textes

    val NAME: String
        get() = L.t(R.string.trash_supprimes_recemment)

    /**
     * Recomputed on each read, so it follows the current NAME.
     */
    val WHERE: String
        get() = "Coffre-fort ▸ $NAME"

    const val UNDO_MS = 6000

    const val DAYS = 30

    val ENTRY: String
        get() = L.t(R.string.trash_restaurables_30_jours_puis_effaces)

    val MOVED: String
        get() = L.t(R.string.trash_supprime)

    val RESTORE: String
        get() = L.t(R.string.recovery_kit_activity_restaurer)

    const val RESTORING = "Restauration en cours"

    val PURGE: String
        get() = L.t(R.string.trash_supprimer_definitivement)

    const val PURGING = "Suppression en cours"

    val PURGE_ALL: String
        get() = L.t(R.string.trash_tout_supprimer_definitivement)

    val UNDO: String
        get() = L.t(R.string.notice_undo)

    val INTRO: String
        get() = L.t(R.string.trash_masques_pour_tous_restaurables_30)

    val EMPTY: String
        get() = L.t(R.string.trash_aucun_enregistrement_supprime)

    /**
     * Unlike the getters above, this list is resolved once, when Trash is first initialised, with
     * DAYS and WHERE filled in at that time.
     */
    val FIRST_DELETE: List<String> = listOf(
        L.t(R.string.trash_masque_tout_suite_pour_tout),
        L.t(R.string.trash_efface_definitivement_bout_jours_sans, DAYS),
        L.t(R.string.trash_ici_dans_restaurer_ou_supprimer, WHERE),
    )

    // ----------------------------------------------------------------------------- pur

    fun parse(body: String?): State {
        // A null, empty, malformed or non-object body gives an empty State with DAYS.
        val obj = runCatching { JsonParser.parseString(body ?: "").asJsonObject }.getOrNull()
            ?: return State()
        // A missing array gives an empty list; non-object entries and entries without a non-blank
        // id are dropped.
        val items = obj.get("recordings")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject }
            ?.mapNotNull { o ->
                val id = o.jsonString("id") ?: return@mapNotNull null
                // startAt prefers the local start time and falls back to the UTC one.
                Item(
                    id = id,
                    title = o.jsonString("title"),
                    provisionalTitle = o.jsonString("provisional_title"),
                    sealed = o.jsonBoolean("sealed"),
                    deletedAt = o.jsonString("deleted_at"),
                    purgeAt = o.jsonString("purge_at"),
                    startAt = o.jsonString("start_at_local") ?: o.jsonString("start_at_utc"),
                    durationS = o.jsonDouble("duration_s"),
                )
            }.orEmpty()
        // A missing or non-primitive "days" falls back to DAYS.
        val days = obj.get("days")?.takeIf { it.isJsonPrimitive }?.asInt ?: DAYS
        return State(items, days)
    }

    // { trash: { purge_at } } → Moved ; sans objet trash (ou réponse illisible), trashed = false.
    fun moved(body: String?): Moved {
        val trash = runCatching { JsonParser.parseString(body ?: "").asJsonObject.getAsJsonObject("trash") }.getOrNull()
        // purgeAt stays null when the trash object has no non-blank purge_at.
        return Moved(trashed = trash != null, purgeAt = trash?.jsonString("purge_at"))
    }

    /**
     * Fallback order is server title, then non-blank known, then provisional title, then a generic
     * label; blank server strings were already turned into null by jsonString.
     */
    fun title(i: Item, known: String?): String =
        i.title
            ?: known?.takeIf(String::isNotBlank)
            ?: i.provisionalTitle
            ?: L.t(R.string.shares_activity_enregistrement_chiffre)

    // « Supprimé … · Effacé … », les dates étant formatées par [day].
    fun detail(i: Item, day: (String) -> String?): String {
        // If day returns null for a date, that part is dropped rather than shown empty.
        val d = i.deletedAt?.let(day)?.let { L.t(R.string.trash_supprime_2, it) }
        val p = i.purgeAt?.let(day)?.let { L.t(R.string.trash_efface, it) }
        // With both dates present this gives "d · p"; with neither it gives "".
        return listOfNotNull(d, p).joinToString(" · ")
    }

    // ----------------------------------------------------------------------------- couche persistée

    val codec = object : PersistedChanges.Codec<Removed> {
        // Stored form is {"id":"…"}, which decode reads back.
        override fun encode(c: Removed): String = JsonObject().apply { addProperty("id", c.id) }.toString()
        // Bad JSON, a non-object or a missing id all give null instead of throwing.
        override fun decode(text: String): Removed? = runCatching {
            val o = JsonParser.parseString(text).asJsonObject
            o.jsonString("id")?.let(::Removed)
        }.getOrNull()
    }

    // Vrai quand l'élément supprimé n'apparaît plus dans la liste.
    fun shown(s: State, c: Removed): Boolean = s.items.none { it.id == c.id }

    /**
     * Drops every item with that id; the other items keep their order.
     */
    fun apply(s: State, c: Removed): State = s.copy(items = s.items.filterNot { it.id == c.id })

    /**
     * Wires the codec, shown and apply into one persisted layer over the given store.
     */
    fun layer(store: PersistedChanges.Store) = PersistedChanges(store, codec, ::shown, ::apply)

    fun store(ctx: Context): PersistedChanges.Store {
        val p = ctx.applicationContext.getSharedPreferences("local_changes", Context.MODE_PRIVATE)
        return object : PersistedChanges.Store {
            override fun read(): String? = p.getString(PREF, null)
            override fun write(text: String?) {
                // A null text deletes the key; Editor.apply writes asynchronously.
                p.edit().also { if (text == null) it.remove(PREF) else it.putString(PREF, text) }.apply()
            }
        }
    }

    /**
     * Blank and non-primitive values both count as absent.
     */
    private fun JsonObject.jsonString(k: String): String? =
        get(k)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf(String::isNotBlank)

    /**
     * A missing or non-primitive value reads as false.
     */
    private fun JsonObject.jsonBoolean(k: String): Boolean =
        get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    /**
     * Only JSON numbers count: the string "12" gives null.
     */
    private fun JsonObject.jsonDouble(k: String): Double? =
        get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble
}
