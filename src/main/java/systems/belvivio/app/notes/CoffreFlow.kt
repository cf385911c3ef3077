/*
 * Reads the encrypted vault from the server, opens its notes with this phone's private key,
 * reseals edited notes for every reader, and runs a server-side search by handing over per-note
 * data keys. Every read goes through get(), which fetches the vault and parses it only on a 200.
 * The list operation first calls flush so that pending drafts reach the server before the vault is
 * downloaded. Drafts persist in SharedPreferences through the store given to CoffreDrafts. They
 * are dropped on success or on a hard failure, flagged on 409, and kept while CoffreDrafts.waits
 * accepts the status. Private key bytes are zeroed in finally blocks after each use.
 */
package systems.belvivio.app.notes

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.audio.AudioEnvelope

/**
 * Le coffre chiffré : lire le pli et déverrouiller ses notes, les réécrire scellées
 * pour tous leurs lecteurs, et lancer une recherche que le serveur déchiffre.
 *
 * Les écritures qui n'ont pas pu partir attendent en brouillon sur le téléphone.
 */
class CoffreFlow(context: Context) {
    private val app = context.applicationContext
    private val vault = AudioKeyVault(app)
    private val settings = AppSettings(app)
    /**
     * The whole draft set is one string under the key "drafts" in the "coffre_drafts" preferences
     * file; writing null removes the key instead of storing an empty value.
     */
    val drafts = CoffreDrafts(object : PersistedChanges.Store {
        private val prefs = app.getSharedPreferences("coffre_drafts", Context.MODE_PRIVATE)
        override fun read() = prefs.getString("drafts", null)
        override fun write(text: String?) {
            prefs.edit().apply { if (text == null) remove("drafts") else putString("drafts", text) }.apply()
        }
    })

    /**
     * A fresh ServerApi is built for each request, so a changed base URL or device token in
     * settings applies to the very next call.
     */
    private fun api() = ServerApi(settings.baseUrl, settings.deviceToken)

    /** Pousse les brouillons en attente (sauf ceux en conflit). Appelé avant de relire :
     * sans ça, le pli serait téléchargé sans la modification qu'on vient de faire. */
    fun flush() {
        // Conflicted drafts stay stored but are never resent here. A 200 drops the draft, a 409
        // keeps it marked as conflicting, and any other status not accepted by waits discards it.
        for (draft in drafts.all().filterNot { it.conflict }) {
            val raw = api().call("PUT", "/api/conclave/vault/${draft.id}", drafts.body(draft).toString())
            when {
                raw.code == 200 -> drafts.drop(draft.id)
                raw.code == 409 -> drafts.save(draft.copy(conflict = true))
                // Returning stops the loop, so the drafts after this one are not tried; with three
                // pending drafts and a waiting status on the first, none is sent and all three
                // remain for the next flush.
                CoffreDrafts.waits(raw.code) -> return
                else -> drafts.drop(draft.id)
            }
        }
    }

    /** Le mot que montre un appel refusé : celui du serveur s'il a parlé. */
    private fun readable(raw: ServerApi.Raw): String =
        raw.errorBody?.let { ErrorText.server(raw.code, it) } ?: raw.error ?: L.t(R.string.direct_mode_conclave_injoignable)

    private fun get(): Pair<JsonObject?, ServerApi.Raw> {
        val raw = api().call("GET", "/api/conclave/vault")
        // A 200 whose body is missing, is not JSON, or is not an object also yields null; raw is
        // returned either way so callers can build their message from it.
        val obj = if (raw.code == 200) raw.body?.let {
            runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull()
        } else null
        return obj to raw
    }

    /** Le pli lu et déverrouillé ; les plis qu'on ne peut ouvrir sont comptés, pas
     * cachés. Les brouillons en attente rejoignent la liste. */
    fun list(): Listing {
        // Flush errors are swallowed so the listing still loads, and flushing is skipped entirely
        // when the app has no server configured.
        if (settings.isConfigured) runCatching { flush() }
        val (obj, raw) = get()
        // missing is true only for a 404, and pending drafts are still returned so offline edits
        // remain visible.
        if (obj == null) return Listing(emptyList(), 0, readable(raw), raw.code == 404, drafts.all())
        val key = vault.privateKey()
            ?: return Listing(emptyList(), 0, L.t(R.string.coffre_file_flow_ce_telephone_na_pas_votre))
        try {
            var unreadable = 0
            val notes = ArrayList<Coffre.Note>()
            for (n in obj.getAsJsonArray("notes") ?: JsonArray()) {
                val o = n.asJsonObject
                val id = o.get("id").asString
                val sealed = o.getAsJsonObject("sealed")
                // A JSON null version is treated as no version at all.
                val note = Coffre.open(id, sealed, key, o.get("updated_at")?.asString,
                    o.get("version")?.takeUnless { it.isJsonNull }?.asString)
                if (note == null) unreadable += 1
                if (note != null) notes.add(note)
            }
            return Listing(notes, unreadable, null, drafts = drafts.all())
        } finally {
            // Runs even when a malformed entry throws, for example one without an id, so the key
            // bytes never outlive the call.
            key.fill(0)
        }
    }

    /** Les lecteurs du pli et leurs clés publiques ; null si ce téléphone n'est pas
     * le premier lecteur. Sans pli, ce téléphone en est le seul lecteur. */
    internal fun readers(obj: JsonObject?): List<Pair<String, ByteArray>>? {
        // Without a stored owner key there are no readers. With no vault or no keys array, this
        // phone is the sole reader under the name "moi". If the first key differs from this
        // phone's public key, the result is null. Entries whose key fails to decode or is not 32
        // bytes long are dropped, and a missing name becomes "moi".
        val own = vault.ownerPublic ?: return null
        val keys = obj?.getAsJsonArray("keys")?.map { it.asJsonObject }
            ?: return listOf("moi" to AudioEnvelope.unb64u(own))
        if (keys.firstOrNull()?.get("public")?.asString != own) return null
        return keys.mapNotNull { k ->
            val pub = runCatching { AudioEnvelope.unb64u(k.get("public").asString) }.getOrNull()
            if (pub == null || pub.size != 32) null else (k.get("name")?.asString ?: "moi") to pub
        }
    }

    /** Persiste une note. Une version plus récente sur le serveur n'est pas écrasée :
     * le refus remonte. Si le serveur ne répond pas, la note attend en brouillon sur
     * le téléphone. */
    fun save(n: Coffre.Note): Saved {
        val (obj, raw) = get()
        // A null vault is accepted only for a status that waits allows; in that case readers(null)
        // yields this phone's key alone, so the offline draft is sealed for this phone only.
        if (obj == null && !CoffreDrafts.waits(raw.code)) return Saved(readable(raw))
        if (vault.ownerPublic == null) return Saved(L.t(R.string.coffre_file_flow_ce_telephone_na_pas_cle))
        val keys = readers(obj) ?: return Saved(L.t(R.string.coffre_file_flow_cle_que_rend_conclave_nest_2))
        val draft = CoffreDrafts.Draft(n.id, Coffre.seal(n, keys), n.version)
        // Le pli n'a pas pu être lu : le brouillon attend le prochain envoi.
        if (obj == null) {
            drafts.save(draft)
            return Saved(draft = true)
        }
        // On a 409 the user gets the refusal and no draft is stored for this attempt.
        val put = api().call("PUT", "/api/conclave/vault/${n.id}", drafts.body(draft).toString())
        return when {
            put.code == 200 -> { drafts.drop(n.id); Saved() }
            put.code == 409 -> Saved(L.t(R.string.coffre_flow_version_plus_recente_cette_note))
            CoffreDrafts.waits(put.code) -> { drafts.save(draft); Saved(draft = true) }
            else -> Saved(readable(put))
        }
    }

    /** Recherche dans le coffre : les clés de données des notes lisibles partent au
     * serveur avec la requête, et les résultats sont rattachés aux notes déchiffrées ici. */
    fun unsealSearch(q: String): Pair<List<Pair<Coffre.Note, String>>, String?> {
        val (obj, raw) = get()
        if (obj == null) return Pair(emptyList<Pair<Coffre.Note, String>>(), readable(raw))
        val key = vault.privateKey()
            ?: return Pair(emptyList<Pair<Coffre.Note, String>>(), L.t(R.string.coffre_file_flow_ce_telephone_na_pas_votre))
        try {
            val envelopes = HashMap<String, Coffre.Note>()
            val dataKeys = LinkedHashMap<String, String>()
            for (n in obj.getAsJsonArray("notes") ?: JsonArray()) {
                val o = n.asJsonObject
                val id = o.get("id").asString
                val sealed = o.getAsJsonObject("sealed")
                // Notes whose data key cannot be recovered are skipped completely. A note can
                // yield a data key yet fail to open: its key is still sent, but its hits are
                // dropped when results are matched.
                val dataKey = Coffre.dataKey(id, sealed, key) ?: continue
                Coffre.open(id, sealed, key, o.get("updated_at")?.asString)?.let { envelopes[id] = it }
                dataKeys[id] = dataKey
            }
            // With no usable note, the server is not called and the result is empty with no error.
            if (dataKeys.isEmpty()) return Pair(emptyList<Pair<Coffre.Note, String>>(), null)
            val search = api().call("POST", "/api/conclave/vault/unseal", Coffre.searchBody(q, dataKeys).toString())
            // The map is emptied right after the request, before its status is checked.
            dataKeys.clear()
            if (search.code != 200) return Pair(emptyList<Pair<Coffre.Note, String>>(), readable(search))
            // A missing body is parsed as an empty string.
            val hits = Coffre.hits(search.body ?: "")
            // Results keep the server's order; hits whose id did not open locally are discarded.
            val found = hits.mapNotNull { h -> envelopes[h.id]?.let { it to h.snippet } }
            return Pair(found, null)
        } finally {
            key.fill(0)
        }
    }

    /** Supprime une note ; rend le message d'erreur, ou null. */
    fun delete(id: String): String? {
        val raw = api().call("DELETE", "/api/conclave/vault/$id")
        return if (raw.code == 200) null else readable(raw)
    }

    /**
     * Range une note du classeur dans le coffre, puis la purge de sa base : le
     * coffre d'abord, la purge ensuite. Rend un message d'erreur, ou null.
     */
    fun moveFromNotes(base: String, path: String, title: String, markdown: String, now: String): String? {
        // The new note gets a fresh id, and its source records the base and the path it came from.
        val note = Coffre.Note(Coffre.newId(), title, markdown, now,
            Coffre.Source(base = base, path = path))
        val saved = save(note)
        saved.error?.let { return it }
        if (saved.draft) {
            // Pas encore dans le coffre : le brouillon est retiré et rien n'est purgé.
            drafts.drop(note.id)
            return L.t(R.string.coffre_flow_hors_connexion_note_reste_dans)
        }
        // The request body is {"paths":[path]}; the base is URL-encoded so that it stays a single
        // path segment.
        val body = JsonObject().apply { add("paths", JsonArray().apply { add(path) }) }
        val raw = api().call("POST",
            "/api/conclave/bases/${URLEncoder.encode(base, "UTF-8").replace("+", "%20")}/purge",
            body.toString())
        // If the purge fails, the note is already in the vault, and the returned message embeds
        // the server's error.
        return if (raw.code == 200) null
        else L.t(R.string.coffre_flow_rangee_dans_coffre_fort_avance, readable(raw))
    }

    /**
     * unreadable counts the sealed notes this key could not open; drafts defaults to empty when
     * none apply.
     */
    data class Listing(val notes: List<Coffre.Note>, val unreadable: Int, val error: String?,
                       val missing: Boolean = false,
                       val drafts: List<CoffreDrafts.Draft> = emptyList())

    /** « draft » : la note attend en brouillon sur le téléphone. */
    data class Saved(val error: String? = null, val draft: Boolean = false)
}
