/*
 * Fetches and stores a transcription's annotations through the server, decrypting a sealed
 * collection with this device's private key and resealing edits for the readers that remain. view
 * is the read path. applyOnce always starts from a fresh view, so each write follows the server's
 * current sealed state and reader list, and apply wraps it in a single retry that first
 * republishes the own key. The library methods share libraryCall, which turns a 404 into
 * unsupported and otherwise parses the whole library the server sends back. Each request builds a
 * new ServerApi from settings, so a changed base URL or device token takes effect on the next
 * call.
 */
package systems.belvivio.app.recorder

import android.content.Context
import com.google.gson.JsonNull
import com.google.gson.JsonObject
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
 * Reads and writes a transcription's tags (annotations). A sealed collection
 * is decrypted on the phone with this app's own key; [apply] reseals the whole
 * list to the current readers: an empty list goes back to the clear form, a
 * non-empty one is sealed for the readers that are still reachable.
 * Also talks to the server-side tag library.
 */
class SegmentTagsFlow(context: Context) {

    private val app = context.applicationContext
    private val vault = AudioKeyVault(app)
    private val settings = AppSettings(app)

    /**
     * A new client on every call reads baseUrl and deviceToken afresh, so no stale credentials are
     * held between requests.
     */
    private fun api() = ServerApi(settings.baseUrl, settings.deviceToken)

    private fun path(id: String) =
        "/api/audio/recordings/${id.enc()}/annotations"

    /** URL-encodes a path or query part, spaces as %20. */
    private fun String.enc(): String =
        URLEncoder.encode(this, "UTF-8").replace("+", "%20")

    /**
     * The annotations of a transcription, for display. [Outcome.unsupported]
     * when the server answers 404 on the route itself (not about the
     * transcription): the caller hides the strip.
     */
    fun view(id: String): Outcome {
        val raw = api().call("GET", path(id))
        // A 404 whose error body names the transcription means the transcription itself is missing
        // and falls through to a readable error. Any other 404, including one with no error body,
        // means the route is absent.
        if (raw.code == 404 && raw.errorBody?.contains("transcription") != true) {
            return Outcome(view = null, error = null, unsupported = true)
        }
        if (raw.code != 200 || raw.body == null) {
            return Outcome(null, readable(raw))
        }
        // A body that fails to parse yields the "unreadable response" message instead of an
        // exception.
        val parsed = runCatching { SegmentTags.parseView(raw.body) }.getOrNull()
            ?: return Outcome(null, L.t(R.string.gestion_activity_reponse_illisible))
        // A clear list, or a sealed one without a blob, is returned as parsed, with nothing to
        // decrypt.
        if (!parsed.sealed || parsed.blob == null) return Outcome(parsed, null)
        // No own key: the sealed list can't be read, and can't be edited either.
        val myPriv = vault.privateKey() ?: return Outcome(parsed.copy(canEdit = false), null)
        return try {
            // The blob is opened with the private key and its UTF-8 text is parsed into the
            // annotation list.
            val plain = SealedText.plain(parsed.blob, myPriv).toString(Charsets.UTF_8)
            Outcome(parsed.copy(annotations = SegmentTags.parsePlain(plain)), null)
        } catch (e: Exception) {
            // Wrong key / foreign blob: nothing readable, but the list can still be resealed.
            Outcome(parsed.copy(annotations = emptyList()), null)
        } finally {
            // The private key bytes are zeroed on every path, whether decryption succeeded, failed
            // or returned early.
            myPriv.fill(0)
        }
    }

    /**
     * Reseal [id]'s annotations to [anns]: empty → clear form, non-empty →
     * sealed for the current readers. Re-publishes the own key and retries
     * once when the own key is reported gone. The returned [Outcome.view] is
     * the stored form, with [anns] as the readable list when sealed.
     */
    fun apply(id: String, anns: List<SegmentTags.Annotation>): Outcome =
        KeyWords.repairOnce(
            { applyOnce(id, anns) },
            { it.error == GoneReaders.OWN_KEY_GONE },
            { TextKeys(app).republish() == MemberKey.OnConclave.Held },
        )

    private fun applyOnce(id: String, anns: List<SegmentTags.Annotation>): Outcome {
        // The write starts from a fresh read, so the choice between clear and sealed, and the
        // reader set, follow the server. Errors and unsupported results from that read are
        // returned unchanged.
        val current = view(id)
        val v = current.view ?: return current
        val body: JsonObject
        var excluded = emptySet<String>()
        if (!v.sealed) {
            // A clear collection stays clear: anns is sent as it is, even when it is empty.
            body = SegmentTags.body(anns)
        } else if (anns.isEmpty()) {
            // Drop to clear form: an explicit null so the old blob isn't left behind.
            body = JsonObject().apply { add("sealed", JsonNull.INSTANCE) }
        } else {
            val flow = RedactionFlow(app)
            // Public keys are resolved for the listed readers. A null key set means the lookup
            // failed, and its error is returned.
            val (publics, publicError) = flow.publics(v.readers)
            if (publics == null) return Outcome(null, publicError)
            // Every resolved reader plus the unknown ones; the gone ones are dropped.
            val kids = v.readers.map { it.kid } + v.unknownReaders
            // keep returns null when no reader would remain, which is reported as NO_READER.
            val kept = GoneReaders.keep(kids, publics, v.unknownReaders.toSet())
                ?: return Outcome(null, GoneReaders.NO_READER)
            // Losing the own key yields OWN_KEY_GONE. apply's retryable matches this exact value,
            // republishes the key and runs applyOnce once more.
            if (flow.ownKid() in kept.dropped) {
                return Outcome(null, GoneReaders.OWN_KEY_GONE)
            }
            excluded = kept.dropped
            val blob = try {
                // The seal is bound to this id and the "annotations" label, alongside the kept
                // readers.
                SealedCorrection.seal(SegmentTags.plain(anns), kept.readers, id, "annotations")
            } catch (e: Exception) {
                return Outcome(null, ErrorText.exception(e,
                    L.t(R.string.segment_tags_flow_sceller_tags),
                    L.t(R.string.update_prompt_telephone)))
            }
            body = JsonObject().apply { add("sealed", blob) }
        }
        val raw = api().call("PUT", path(id), body.toString())
        // On the write, any 404 counts as unsupported, with no check of the error body.
        if (raw.code == 404) return Outcome(null, null, unsupported = true)
        if (raw.code != 200 || raw.body == null) return Outcome(null, readable(raw))
        // Report the readers that were dropped from this write.
        GoneReaders.say(app, "tags", id, excluded)
        val stored = runCatching { SegmentTags.parseView(raw.body) }.getOrNull()
            ?: return Outcome(null, L.t(R.string.gestion_activity_reponse_illisible))
        // Echo the sealed write with `anns` as the readable list, keeping the server's other fields.
        return Outcome(if (stored.sealed) stored.copy(annotations = anns) else stored, null)
    }

    /** Re-seal [v]'s list to itself when reader drift marked it [SegmentTags.View.stale]. */
    fun resealIfStale(id: String, v: SegmentTags.View): Outcome? =
        if (v.sealed && v.stale && v.canEdit && v.annotations.isNotEmpty()) apply(id, v.annotations)
        else null

    // —— The tag library, server side ——————————————————

    /** The library as the server returns it for [recordingId]. */
    fun library(recordingId: String): LibraryOutcome =
        libraryCall("GET", "?recording=" + recordingId.enc(), null)

    /**
     * Put [label] in the caller's own library, or — with [themeId] — in that
     * theme's shared one.
     */
    fun save(recordingId: String, label: String, themeId: String?): LibraryOutcome {
        val body = JsonObject().apply {
            addProperty("label", label)
            addProperty("recording", recordingId)
        }
        // With no theme, the label goes to "/me". Otherwise it goes to the encoded theme's path.
        val path = if (themeId == null) "/me" else "/themes/${themeId.enc()}"
        return libraryCall("POST", path, body.toString())
    }

    /** @see save — removes [label] from the caller's library or that theme's. */
    fun forget(recordingId: String, label: String, themeId: String?): LibraryOutcome {
        val scope = if (themeId == null) "/me/" else "/themes/${themeId.enc()}/"
        // The label is encoded as a path segment, for example "a b" becomes "a%20b", and the
        // recording id is passed as a query parameter.
        return libraryCall("DELETE", scope + label.enc() + "?recording=" + recordingId.enc(), null)
    }

    /** Retire [label] de la bibliothèque d'où il vient : la sienne ([mine]), sinon celle du thème [theme]. */
    fun tagPickerOutcome(recordingId: String, label: String, mine: Boolean, theme: SegmentTags.ThemeTags?): LibraryOutcome =
        forget(recordingId, label, if (mine) null else theme?.id)

    /**
     * One library call → the whole library that comes back, or a readable
     * reason. A 404 means the server doesn't have the route:
     * [LibraryOutcome.unsupported].
     */
    private fun libraryCall(method: String, path: String, body: String?): LibraryOutcome {
        // path is appended to LIBRARY_PATH. For example, library("r 1") requests
        // "/api/conclave/segment-tags?recording=r%201".
        val raw = api().call(method, LIBRARY_PATH + path, body)
        if (raw.code == 404) return LibraryOutcome(null, null, unsupported = true)
        if (raw.code != 200 || raw.body == null) return LibraryOutcome(null, readable(raw))
        // The reply is the entire library after the change, and a parse failure becomes the
        // "unreadable response" message.
        return runCatching { LibraryOutcome(SegmentTags.parseLibrary(raw.body), null) }
            .getOrElse { LibraryOutcome(null, L.t(R.string.gestion_activity_reponse_illisible)) }
    }

    /**
     * The server's error body, formatted with the status code, is preferred. Next comes the
     * transport error, and last the generic unreachable message.
     */
    private fun readable(raw: ServerApi.Raw): String =
        raw.errorBody?.let { ErrorText.server(raw.code, it) } ?: raw.error
            ?: L.t(R.string.direct_mode_conclave_injoignable)

    data class LibraryOutcome(
        val library: SegmentTags.Library?,
        val error: String?,
        val unsupported: Boolean = false,
    )

    /**
     * view and error are both null when unsupported is true.
     */
    data class Outcome(
        val view: SegmentTags.View?,
        val error: String?,
        val unsupported: Boolean = false,
    )

    companion object {
        /** The library route on the server. */
        const val LIBRARY_PATH = "/api/conclave/segment-tags"
    }
}
