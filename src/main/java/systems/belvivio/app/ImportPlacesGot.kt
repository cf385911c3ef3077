/*
 * Fetches each recording by id, one request after another, and maps the id to its queue place and
 * progress.
 */
package systems.belvivio.app

import com.google.gson.JsonParser

fun importPlacesGot(ids: Set<String>, api: ServerApi): Map<String, Pair<ServerApi.QueuePlace?, ServerApi.Progress?>?> =
    buildMap {
        for (id in ids) {
            val r = api.call("GET", "/api/audio/recordings/$id")
            val progress = r.body?.let {
                // A malformed body or a missing recording object gives that id a null entry rather
                // than failing the whole map.
                val rec = runCatching { JsonParser.parseString(it).asJsonObject.getAsJsonObject("recording") }.getOrNull()
                if (rec == null) null else HubJson.queuePlace(rec) to HubJson.progress(rec)
            }
            put(id, progress)
        }
    }
