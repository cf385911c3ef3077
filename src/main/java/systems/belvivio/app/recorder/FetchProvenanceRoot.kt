/*
 * Reads the raw server entry for the activity's recording and parses it into a JSON object.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.net.URLEncoder

import systems.belvivio.app.ServerApi

/** Fetches the recording's server entry; null if the call fails or the body is unreadable. */
internal suspend fun fetchProvenanceRoot(api: ServerApi, activity: TranscriptActivity): JsonObject? = runCatching {
    // Form-encoding keeps characters such as a slash in the id from changing the request path.
    val encoded = URLEncoder.encode(activity.id, "UTF-8")
    val response = api.call("GET", "/api/audio/recordings/$encoded")
    // A body is dropped when the response carries an error, and a body that is not a JSON object
    // makes asJsonObject throw, which also ends in null.
    response.body
        ?.takeIf { response.error == null }
        ?.let { JsonParser.parseString(it).asJsonObject }
}.getOrNull()
