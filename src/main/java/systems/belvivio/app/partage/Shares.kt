/*
 * Turns share data from the server into one flat list of Items and treats a revocation as a local
 * change that is saved and replayed over fresh data. parseShares builds rows from a response body,
 * and linkItem maps API links. store keeps revocations in SharedPreferences, and codec turns each
 * one into JSON text. layer passes the store, codec, shown and apply to PersistedChanges.
 */
package systems.belvivio.app.partage

import android.content.Context
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R

/**
 * Les partages : liens, membres, Conclave.
 */
object Shares {

    enum class Kind { LINK, MEMBER, CONCLAVE }

    /**
     * The key format depends on kind: "link:<id>", "member:<recording>:<memberId>" or
     * "conclave:<recording>". Revoke matches items by this key.
     */
    data class Item(
        val key: String,
        val kind: Kind,
        val recordingId: String,
        val title: String?,
        val sealed: Boolean,
        val who: String,
        val version: String,
        val state: String,
        val at: String?,
        val expiresAt: String? = null,
        val views: Int? = null,
        val maxViews: Int? = null,
        val linkId: String? = null,
        val memberId: String? = null,
    ) {
        /**
         * Only the exact string "active" counts, so "exhausted", "revoked" or any unknown state is
         * inactive.
         */
        val active: Boolean get() = state == "active"
    }

    /** Une revocation comme un changement local : elle continue de valoir
     *  jusqu'a ce que le serveur le confirme, et elle survit a l'app fermee. */
    data class Revoke(val key: String)

    data class State(
        val links: List<Item> = emptyList(),
        val members: List<Item> = emptyList(),
        /** Faux si la liste des membres n'est pas disponible. */
        val membersAvailable: Boolean = true,
    )

    /**
     * Encodes a revocation as a one-field object such as {"key":"link:42"}. decode returns null
     * instead of throwing when the text is malformed or has no key.
     */
    val codec = object : PersistedChanges.Codec<Revoke> {
        override fun encode(c: Revoke): String = com.google.gson.JsonObject()
            .apply { addProperty("key", c.key) }.toString()

        override fun decode(text: String): Revoke? = runCatching {
            Json.str(JsonParser.parseString(text).asJsonObject, "key")?.let(::Revoke)
        }.getOrNull()
    }

    /**
     * A missing recording id becomes an empty string, and links are never marked sealed.
     */
    fun linkItem(l: PartageApi.Link) = Item(
        key = "link:${l.id}",
        kind = Kind.LINK,
        recordingId = l.recordingId ?: "",
        title = l.recordingTitle,
        sealed = false,
        who = l.scopeLabel,
        version = l.mode,
        state = l.state,
        at = l.createdAt,
        expiresAt = l.expiresAt,
        views = l.views,
        maxViews = l.maxViews,
        linkId = l.id,
    )

    /** Vrai quand l'etat ne montre plus ni le lien actif ni le membre revoques. */
    fun shown(s: State, c: Revoke): Boolean =
        s.links.none { it.key == c.key && it.active } &&
            s.members.none { it.key == c.key }

    /**
     * Links stay in the list, marked "revoked", so they can still be shown with their state.
     * Members are removed. After this step, shown is true for the same key: "member:r1:m2" is gone
     * from members, and "link:42" is no longer active.
     */
    fun apply(s: State, c: Revoke): State = s.copy(
        links = s.links.map { if (it.key == c.key) it.copy(state = "revoked") else it },
        members = s.members.filter { it.key != c.key },
    )

    fun layer(store: PersistedChanges.Store) =
        PersistedChanges(store, codec, this::shown, this::apply)

    fun store(ctx: Context): PersistedChanges.Store {
        // Uses the application context, so the returned store never keeps a reference to the
        // caller's context.
        val prefs = ctx.applicationContext.getSharedPreferences("local_changes", Context.MODE_PRIVATE)
        return object : PersistedChanges.Store {
            override fun read(): String? = prefs.getString(PREF, null)
            override fun write(text: String?) {
                prefs.edit().apply {
                    // Writing null clears the saved value, and the final apply() saves
                    // asynchronously.
                    if (text == null) remove(PREF) else putString(PREF, text)
                }.apply()
            }
        }
    }

    private const val PREF = "shares_revoked"

    /** Lit les partages de la reponse ; null si elle est absente ou illisible. */
    fun parseShares(body: String?): List<Item>? = runCatching {
        // A null body makes the !! throw inside runCatching, so the result is null, the same as
        // for unreadable JSON.
        Json.objects(JsonParser.parseString(body!!).asJsonObject, "shares")
            .flatMap { rows(it) }
    }.getOrNull()

    /** Une ligne Conclave si le partage en a un, puis une ligne par membre. */
    private fun rows(r: com.google.gson.JsonObject): List<Item> {
        // A share with no recording_id gives no rows at all.
        val recording = Json.str(r, "recording_id") ?: return emptyList()
        val title = Json.str(r, "title")
        val sealed = Json.bool(r, "sealed")
        val out = mutableListOf<Item>()
        // The Conclave row always comes before the member rows, and its version defaults to
        // "complete".
        if (Json.bool(r, "conclave")) {
            out += Item(
                key = "conclave:$recording",
                kind = Kind.CONCLAVE,
                recordingId = recording,
                title = title,
                sealed = sealed,
                who = L.t(R.string.share_sheet_tout_conclave_2),
                version = Json.str(r, "conclave_version") ?: "complete",
                state = "active",
                at = Json.str(r, "conclave_at"),
            )
        }
        for (m in Json.objects(r, "members")) {
            // A member with no id is skipped, because its key could not be built.
            val memberId = Json.str(m, "id") ?: continue
            out += Item(
                key = "member:$recording:$memberId",
                kind = Kind.MEMBER,
                recordingId = recording,
                title = title,
                sealed = sealed,
                who = Json.str(m, "name") ?: L.t(R.string.main_activity_membre),
                version = Json.str(m, "version") ?: "complete",
                state = "active",
                at = Json.str(m, "at"),
                memberId = memberId,
            )
        }
        return out
    }

    /**
     * An unknown version code is returned unchanged as its own label.
     */
    fun versionLabel(v: String): String = when (v) {
        "complete" -> L.t(R.string.share_sheet_complete)
        "personnalisee" -> L.t(R.string.share_sheet_personnalisee)
        "pseudonymise" -> L.t(R.string.share_sheet_pseudonymisee)
        "anonymise" -> L.t(R.string.coffre_files_anonymisee)
        "nominatif" -> "Nominative"
        else -> v
    }

    /**
     * Any state not listed here, including unknown ones, gets the expired label.
     */
    fun stateLabel(state: String): String = when (state) {
        "active" -> L.t(R.string.conclave_activity_actif)
        "exhausted" -> L.t(R.string.share_activity_epuise)
        "revoked" -> L.t(R.string.share_activity_revoque)
        else -> L.t(R.string.share_activity_expire)
    }
}
