/*
 * Reads, adds, deletes and reseals the comments of a recording through the server's comments
 * endpoint, sealing each comment for the recording's readers when the view says it is sealed and
 * sending plain JSON otherwise. Every public call ends in read(), which turns the HTTP result into
 * an Outcome and opens sealed blobs with the private key from the vault. add() and resealStale()
 * share seal(), which resolves reader public keys, drops gone readers and binds the blob to the
 * context "comment:<id>". The private key is zeroed after each use.
 */
package systems.belvivio.app.recorder

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.MemberKey
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.KeyWords

/**
 * Lecture/ajout/suppression des commentaires d'un segment. Sur un
 * enregistrement chiffré, chaque commentaire est scellé ([SealedCorrection],
 * contexte "comment:<id>") pour les lecteurs de l'enregistrement ;
 * autrement : JSON en clair.
 */
class SegmentCommentsFlow(context: Context) {

    private val app = context.applicationContext
    private val vault = AudioKeyVault(app)
    private val settings = AppSettings(app)
    /**
     * A new ServerApi is built on every call, so base URL and device token are read from settings
     * each time.
     */
    private fun api() = ServerApi(settings.baseUrl, settings.deviceToken)

    /**
     * Both ids are URL-encoded, spaces as %20, so an id "a b" gives
     * "/api/audio/recordings/a%20b/comments".
     */
    private fun path(id: String, comment: String? = null): String =
        "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8").replace("+", "%20")}/comments" +
            if (comment == null) "" else "/${URLEncoder.encode(comment, "UTF-8").replace("+", "%20")}"

    fun view(id: String): Outcome = read(api().call("GET", path(id)))

    /** Si notre propre clé a été écartée des lecteurs, republie la clé
     *  publique puis retente une fois. */
    fun add(id: String, range: Redactions.Range, text: String): Outcome =
        KeyWords.repairOnce(
            { addOnce(id, range, text) },
            { it.error == GoneReaders.OWN_KEY_GONE },
            { TextKeys(app).republish() == MemberKey.OnConclave.Held })

    /** Rescelle les commentaires périmés (les siens, ou tous si [owner]) pour
     *  les lecteurs de la vue. */
    fun resealStale(id: String, v: SegmentComments.View, owner: Boolean) {
        // Plain recordings have nothing to reseal, and without a private key old comments cannot
        // be opened, so both cases return silently.
        if (!v.sealed) return
        val priv = vault.privateKey() ?: return
        try {
            // A non-owner only reseals stale comments it wrote itself.
            val targets = v.blobs.filter { it.stale && (owner || it.mine) }
            for (entry in targets) {
                // A blob that fails to decrypt or parse is skipped rather than aborting the loop.
                val old = runCatching {
                    JsonParser.parseString(
                        String(SealedText.plain(entry.blob, priv), Charsets.UTF_8),
                    ).asJsonObject
                }.getOrNull() ?: continue
                val sealed = seal(id, v, entry.id, old)
                // A sealing failure stops the whole pass; the finally block still wipes the key.
                val blob = sealed.blob ?: return
                val body = JsonObject().apply { add("sealed", blob) }
                // Dropped readers are reported only after the server accepted the new blob.
                if (api().call("PUT", path(id, entry.id), body.toString()).code == 200) {
                    GoneReaders.say(app, "comment", id, sealed.dropped)
                }
            }
        } finally {
            priv.fill(0)
        }
    }

    fun delete(id: String, comment: String): Outcome =
        read(api().call("DELETE", path(id, comment)))

    private fun addOnce(id: String, range: Redactions.Range, text: String): Outcome {
        // The current view is fetched first, because it tells whether to seal and for which
        // readers.
        val outcome = view(id)
        val view = outcome.view ?: return outcome
        if (!view.sealed) return read(api().call("POST", path(id), SegmentComments.body(range, text).toString()))
        // The id is generated on the device because it is part of the sealing context and must
        // match the id sent in the body.
        val commentId = SegmentComments.newId()
        val sealed = seal(id, view, commentId, SegmentComments.body(range, text))
        val blob = sealed.blob ?: return Outcome(null, sealed.error)
        val body = JsonObject().apply { addProperty("id", commentId); add("sealed", blob) }
        val raw = api().call("POST", path(id), body.toString())
        if (raw.code == 200) GoneReaders.say(app, "comment", id, sealed.dropped)
        return read(raw)
    }

    private fun seal(id: String, view: SegmentComments.View, commentId: String, plain: JsonObject): Sealed {
        val redaction = RedactionFlow(app)
        val (readers, missing) = redaction.publics(view.readers)
        // If some reader public keys could not be fetched, the missing result becomes the error.
        if (readers == null) return Sealed(null, missing)
        // Unknown readers are kept without a key lookup; a null result means no reader is left.
        val kept = GoneReaders.keep(
            view.readers.map { it.kid } + view.unknownReaders, readers,
            view.unknownReaders.toSet(),
        ) ?: return Sealed(null, GoneReaders.NO_READER)
        // This error is the one add() watches for to republish its key and retry.
        if (redaction.ownKid() in kept.dropped) return Sealed(null, GoneReaders.OWN_KEY_GONE)
        return try {
            Sealed(
                SealedCorrection.seal(plain, kept.readers, id, "comment:$commentId"),
                null,
                dropped = kept.dropped,
            )
        } catch (e: Exception) {
            Sealed(null, ErrorText.exception(e, L.t(R.string.segment_comments_flow_sceller_commentaire),
                L.t(R.string.update_prompt_telephone)))
        }
    }

    private fun read(raw: ServerApi.Raw): Outcome {
        // 404/403 sans le message attendu : traité comme non pris en charge.
        if (raw.code == 404 && raw.errorBody?.contains(L.t(R.string.segment_comments_flow_commentaire_inconnu)) != true) {
            return Outcome(null, null, unsupported = true)
        }
        if (raw.code == 403 && raw.errorBody?.contains("supprime") != true) {
            return Outcome(null, null, unsupported = true)
        }
        if (raw.code != 200 || raw.body == null) {
            return Outcome(null, readable(raw))
        }
        val view = runCatching { SegmentComments.parseView(raw.body!!) }
            .getOrElse { return Outcome(null, L.t(R.string.gestion_activity_reponse_illisible)) }
        if (!view.sealed) return Outcome(view, null)
        // Without a private key the view is returned with its comments left unopened.
        val priv = vault.privateKey() ?: return Outcome(view, null)
        try {
            // Comments whose blobs cannot be opened are left out of the returned list.
            val opened = view.blobs.mapNotNull { entry ->
                runCatching {
                    SegmentComments.opened(entry, String(SealedText.plain(entry.blob, priv), Charsets.UTF_8))
                }.getOrNull()
            }
            return Outcome(view.copy(comments = opened), null)
        } finally {
            priv.fill(0)
        }
    }

    private fun readable(raw: ServerApi.Raw): String =
        raw.errorBody?.let { ErrorText.server(raw.code, it) } ?: raw.error ?: L.t(R.string.direct_mode_conclave_injoignable)

    /**
     * view is null whenever error is set or unsupported is true.
     */
    data class Outcome(
        val view: SegmentComments.View?,
        val error: String?,
        val unsupported: Boolean = false,
    )

    private data class Sealed(
        val blob: JsonObject?,
        val error: String?,
        val dropped: Set<String> = emptySet(),
    )
}
