/*
 * Wraps the server's recording endpoints: each method builds a Gson JSON body, percent-encodes ids
 * into the path and sends it through `request`, `call` or `get`. It then turns the reply into a
 * result value or an error string. Replies are read in a fixed order: the error is checked first,
 * and only then is the body parsed inside `runCatching`. Any exception while reading therefore
 * becomes an empty result or a localized "unreadable" message, never a thrown exception. The only
 * state that carries between calls is the sealed-case knowledge in `CaseTags`, which `setTags`
 * reads and updates.
 */
package systems.belvivio.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import systems.belvivio.app.audio.CaseTags
import systems.belvivio.app.fichiers.Fichiers
import systems.belvivio.app.recordings.AccessEvents
import systems.belvivio.app.recordings.Trash

/**
 * ServerApi keeps no fields of its own, so each method depends only on its arguments and, for
 * tagging, on `CaseTags`.
 */
class ServerApi {

    // Assigns names to a recording's speakers (POST /speakers). `fromGuess` marks the names as accepted
    // server suggestions. Returns Pair(error, voice names from the reply); the map is empty on error or
    // when the reply can't be read.
    fun renameSpeakersWithStates(id: String, names: Map<String, String>,
                                 fromGuess: Boolean = false):
            Pair<String?, Map<String, VoiceName>> {
        // The body has the shape {"names":{"S1":"Chair"}} for mapOf("S1" to "Chair"), with
        // "from_guess":true added only when requested; otherwise the key is absent rather than
        // false.
        val root = JsonObject()
        val namesObj = JsonObject()
        for ((from, speaker) in names) namesObj.addProperty(from, speaker)
        root.add("names", namesObj)
        if (fromGuess) root.addProperty("from_guess", true)
        val path = recordingPath(id) + "/speakers"
        val r = request("POST", path, root.toString())
        // An error returns early with an empty map, so callers must look at the first element,
        // because an empty map alone does not distinguish a failure from a reply without names.
        r.error?.let { return it to emptyMap() }
        // A body that is not a JSON object, or that `HubJson.voiceNames` rejects, is caught here
        // and reported as success with no states.
        val states = runCatching {
            val o = JsonParser.parseString(r.body).asJsonObject
            HubJson.voiceNames(o)
        }.getOrDefault(emptyMap())
        return null to states
    }

    // Dismisses the merge hint shown for `voice`: POST /speakers/guesses/dismiss {voice, hint:true}.
    // Returns null on success, otherwise the error.
    fun dismissSpeakerHint(id: String, voice: String): String? {
        // Hint and guess dismissals share one endpoint, and the server tells them apart by whether
        // the body carries "hint" or "name".
        val root = JsonObject()
        root.addProperty("voice", voice)
        root.addProperty("hint", true)
        return request("POST", recordingPath(id) + "/speakers/guesses/dismiss",
            root.toString()).error
    }

    // Refuses the name suggested for `voice`: POST /speakers/guesses/dismiss {voice, name}.
    // Returns null on success, otherwise the error.
    fun dismissSpeakerGuess(id: String, voice: String, name: String): String? {
        val root = JsonObject()
        root.addProperty("voice", voice)
        root.addProperty("name", name)
        return request("POST", recordingPath(id) + "/speakers/guesses/dismiss",
            root.toString()).error
    }

    // Merges speaker `from` into `into`. Returns null on success, otherwise the error.
    fun mergeSpeakers(id: String, from: String, into: String): String? {
        val root = JsonObject()
        root.addProperty("from", from)
        root.addProperty("into", into)
        val path = recordingPath(id) + "/speakers/merge"
        return request("POST", path, root.toString()).error
    }

    // Moves `line` from speaker `from` to `into`; with `until` set, only the part of the line from that
    // point on. Returns Pair(error, resulting speaker): the reply's `speaker`, or `into` if it has none.
    fun splitSpeaker(id: String, line: Int, from: String, into: String,
                     until: Int? = null):
        Pair<String?, String?> {
        val root = JsonObject()
        root.addProperty("line", line)
        root.addProperty("from", from)
        root.addProperty("into", into)
        if (until != null) root.addProperty("until", until)
        val r = request("POST",
            recordingPath(id) + "/speakers/split", root.toString())
        r.error?.let { return it to null }
        val speaker = runCatching {
            // An empty body, a missing key or a JSON null `speaker` all end as null here, because
            // Gson fails on `asJsonObject` of an empty document and `runCatching` absorbs the
            // failure.
            JsonParser.parseString(r.body ?: "").asJsonObject.get("speaker")
                ?.takeIf { !it.isJsonNull }?.asString
        }.getOrNull()
        // Because of the fallback to `into`, the second element is never null on success, only on
        // error.
        return null to (speaker ?: into)
    }

    // If the case is known to be sealed and a sealed tagger is installed, tagging goes through it.
    // Otherwise the tags are posted to the server.
    fun setTags(id: String, adding: List<String>, removing: List<String>): String? {
        // The tagger is read once, so the same instance is used both for the early check and for
        // the retry after a 409.
        val sealedTag = CaseTags.sealedTagger
        // Cases already known to be sealed skip the network entirely, and the tagger's return
        // value becomes the result.
        if (sealedTag != null && CaseTags.isSealed(id)) return sealedTag(id, adding, removing)
        val root = JsonObject()
        // The body is {"add":[...],"remove":[...]}; empty lists are still sent as [].
        val a = JsonArray().also { arr -> for (t in adding) arr.add(t) }
        root.add("add", a)
        val r = JsonArray().also { arr -> for (t in removing) arr.add(t) }
        root.add("remove", r)
        val path = recordingPath(id) + "/tags"
        val f = request("POST", path, root.toString())
        // A 409 whose body mentions `sealed_cases` means the case is sealed: remember it and, if a
        // tagger is installed, tag through it.
        if (f.code == 409 && f.errorBody?.contains("sealed_cases") == true
            && sealedTag != null) {
            // Marking the case first means later calls take the short path at the top. Without a
            // tagger, the 409 falls through as an ordinary error and the case is not marked.
            CaseTags.markSealed(id)
            return sealedTag(id, adding, removing)
        }
        return f.error
    }

    // Deletes the recording on the server. Returns the raw reply.
    @Throws(UnsupportedEncodingException::class)
    fun deleteRecording(id: String): Raw =
        call("DELETE", "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8")}")

    // Restores a deleted recording. Returns null on success, otherwise the error.
    @Throws(UnsupportedEncodingException::class)
    fun restoreRecording(id: String): String? =
        call("POST", Trash.restorePath(id), "{}").error

    // Turns the recording's confidential flag on or off. Returns the raw reply.
    @Throws(UnsupportedEncodingException::class)
    fun setConfidential(id: String, on: Boolean): Raw =
        call("POST", "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8")}/confidential",
            "{\"on\":$on}")

    // Turns the recording's keep flag on or off. Returns null on success, otherwise the error.
    @Throws(UnsupportedEncodingException::class)
    fun setKeep(id: String, keep: Boolean): String? =
        call("POST", "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8")}/keep",
            "{\"keep\":$keep}").error

    // Server full-text search (at most 1000 hits). Error or unreadable reply → an empty result.
    @Throws(UnsupportedEncodingException::class)
    fun search(q: String): SearchResult {
        // The query is form-encoded and the hit limit is fixed in the path.
        val path = "/api/audio/search?limit=1000&q=${URLEncoder.encode(q, "UTF-8")}"
        val f = request("GET", path, null)
        // Errors and unreadable replies both produce the same empty result as a search with no
        // hits.
        if (f.error != null) return SearchResult(emptyMap())
        return runCatching { HubJson.parseSearch(f.body ?: "") }
            .getOrDefault(SearchResult(emptyMap()))
    }

    /**
     * `URLEncoder` form-encodes, so "a b/c" becomes "a+b%2Fc"; the slash is escaped, so an id
     * always stays one path segment.
     */
    private fun recordingPath(id: String) = "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8")}"

    // Sensitive passages of a recording; the raw reply is left to the caller.
    fun sensitivePassages(id: String): Raw =
        call("GET", recordingPath(id) + "/sensitive")

    // Dismisses a sensitive passage; `struck` and `undo` are sent only when set.
    fun dismissSensitive(
        id: String,
        passage: String,
        undo: Boolean = false,
        struck: Boolean = false,
    ): Raw {
        // The passage id travels as "id" in the body, while the recording id is in the path; false
        // flags are left out rather than sent.
        val body = JsonObject().apply {
            addProperty("id", passage)
            if (struck) addProperty("struck", true)
            if (undo) addProperty("undo", true)
        }
        return call("POST", recordingPath(id) + "/sensitive/dismiss", body.toString())
    }

    // The sensitive-passages setting: read, and replaced as a whole by `putSensitiveSetting`.

    fun sensitiveSetting(): Raw = call("GET", "/api/conclave/sensitive-passages")

    /**
     * The object is serialized as given, so any field the caller leaves out is absent from the
     * sent setting.
     */
    fun putSensitiveSetting(body: JsonObject): Raw =
        call("PUT", "/api/conclave/sensitive-passages", body.toString())

    // Lists the recording's files. A 404 is reported as `deleted`.
    fun listFiles(id: String): FilesResult {
        val f = get(recordingPath(id) + "/files", "files")
        // Only a 404 sets `deleted`; every other failure keeps it false and carries the error
        // text.
        f.error?.let { return FilesResult(errorMessage = it, deleted = f.code == 404) }
        return runCatching {
            val parsed = Fichiers.parseListing(f.body ?: "")
            FilesResult(parsed)
        }.getOrElse { FilesResult(errorMessage = L.t(R.string.server_api_liste_fichiers_illisible)) }
    }

    // Fetches one file's sealed content. A 404 is reported as `deleted`.
    fun fetchFile(id: String, fileId: String): FileFetch {
        val f = get(recordingPath(id) + "/files/${URLEncoder.encode(fileId, "UTF-8")}", "file")
        f.error?.let { return FileFetch(error = it, deleted = f.code == 404) }
        return runCatching {
            val root = JsonParser.parseString(f.body ?: "").asJsonObject
            // When the reply has no "sealed" object, Gson returns null and `!!` throws; that
            // exception is caught and reported as an unreadable file.
            FileFetch(root.getAsJsonObject("sealed")!!)
        }.getOrElse { FileFetch(error = L.t(R.string.server_api_fichier_illisible)) }
    }

    fun uploadFile(id: String, name: String, sealed: JsonObject, kind: String,
                   source: String? = null, restored: Int? = null,
                   unknown: Int? = null): FileSent {
        // Optional fields are added only when non-null, and `sealed` is nested as a JSON object,
        // not as a string.
        val body = JsonObject().apply {
            addProperty("name", name)
            add("sealed", sealed)
            addProperty("kind", kind)
            source?.let { addProperty("source", it) }
            restored?.let { addProperty("restored", it) }
            unknown?.let { addProperty("unknown", it) }
        }
        // Uploads get a longer timeout.
        val f = request(
            "POST", recordingPath(id) + "/files", body.toString(),
            timeoutSeconds = 120L,
        )
        // On error no file is parsed, and the returned value carries only the message.
        f.error?.let { return FileSent(error = it) }
        return runCatching {
            val root = JsonParser.parseString(f.body ?: "").asJsonObject
            // Only the reply's "file" object is handed to `Fichiers.parseFile`; anything thrown
            // while reading it becomes the localized unreadable-reply error.
            FileSent(Fichiers.parseFile(root.getAsJsonObject("file")))
        }.getOrElse {
            FileSent(error = L.t(R.string.server_api_reponse_conclave_illisible))
        }
    }

    // Deletes one file on the server. A 404 counts as already deleted. → null on success.
    fun deleteFile(id: String, fileId: String): String? {
        val f = request("DELETE",
            recordingPath(id) + "/files/${URLEncoder.encode(fileId, "UTF-8")}", null)
        // A 404 counts as success, so deleting an already removed file returns null, while for
        // example a 500 returns its error.
        return if (f.error != null && f.code != 404) f.error else null
    }

    // Reports to the server that the file was exported. → null on success.
    fun fileExported(id: String, fileId: String): String? =
        request("POST", recordingPath(id) + "/files/${URLEncoder.encode(fileId, "UTF-8")}/export", "{}").error

    // Fetches the SAS table; entries that aren't JSON objects are skipped.
    fun fetchSasTable(): SasTable {
        val f = get("/api/conclave/sas/table", "sas")
        f.error?.let { return SasTable(errorMessage = it) }
        return runCatching {
            // A missing "entries" array yields an empty table; [obj, 3, obj] yields two entries,
            // because non-objects are dropped.
            val entries = JsonParser.parseString(f.body ?: "").asJsonObject
                .getAsJsonArray("entries")
                ?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
            SasTable(entries ?: emptyList())
        }.getOrElse { SasTable(errorMessage = L.t(R.string.server_api_table_illisible)) }
    }

    // Fetches who has access to the recording. A 404 is reported as `deleted`.
    fun fetchAccess(id: String): AccessResult {
        val f = get(recordingPath(id) + "/access", "access")
        f.error?.let { return AccessResult(errorMessage = it, deleted = f.code == 404) }
        return runCatching {
            // Any exception from `HubJson.parseAccess` is turned into the localized message
            // instead of being thrown.
            AccessResult(HubJson.parseAccess(f.body ?: ""))
        }.getOrElse { AccessResult(errorMessage = L.t(R.string.server_api_journal_acces_illisible)) }
    }

    // Fetches the recording's access log. A 404 is reported as `deleted`.
    fun fetchAccessLog(id: String): AccessLogResult {
        val f = get(recordingPath(id) + "/access-log", "access-log")
        f.error?.let { return AccessLogResult(errorMessage = it, deleted = f.code == 404) }
        return runCatching {
            // This follows the same order as `fetchAccess`: the error and 404 check come first,
            // then a parse failure becomes a message with `deleted` false.
            AccessLogResult(AccessEvents.parse(f.body ?: ""))
        }.getOrElse { AccessLogResult(errorMessage = L.t(R.string.server_api_journal_acces_illisible)) }
    }

}
