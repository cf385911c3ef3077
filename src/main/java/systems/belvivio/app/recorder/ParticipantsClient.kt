/*
 * Fetches participant data from the intranet and sends edits back, with bearer-token auth on every
 * request. Reads go through get, which throws, and their text goes to the Participants parsers.
 * post never throws. Instead it maps each response to an Outcome so the caller can decide whether
 * to retry.
 */
package systems.belvivio.app.recorder

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recordings.Pages
import systems.belvivio.app.tunnel.withTunnel

/**
 * ParticipantsClient talks to the intranet's participants and glossary
 * endpoints:
 *
 * - [get] throws an [IOException] on an invalid URL, a network failure or a
 *   non-success HTTP status.
 * - [post] reports delivery as an [Outcome]: saved / unknown recording id /
 *   retry later / failed.
 */
class ParticipantsClient(
    baseUrl: String,
    private val token: String,
    private val client: OkHttpClient = withTunnel(
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS),
    ).build(),
) {
    private val base = baseUrl.trim().trimEnd('/')

    enum class Outcome { SAVED, UNKNOWN_ID, RETRY, FAILED }

    /** The glossary's people names (see [Participants.parsePeople]). */
    fun glossaryPeople(): List<String> = Participants.parsePeople(get("$base/api/audio/glossary"))

    /** Participant lists stored on the intranet, keyed by session. */
    fun remote(): Map<String, List<String>> {
        // Each page is fetched through get, whose IOException is not caught in this method.
        return Participants.remote(
            Pages.all { query ->
                get(L.t(R.string.participants_source, base, "/api/audio/recordings", "plaud", query))
            }.rows,
        )
    }

    fun post(recordingId: String, names: List<String>): Outcome {
        // If the id makes the URL unparseable, the result is FAILED and no request is sent.
        val url = "$base/api/audio/recordings/$recordingId/participants".toHttpUrlOrNull()
            ?: return Outcome.FAILED
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(Participants.body(names).toRequestBody(JSON))
            .build()
        // 404 means the intranet does not know the id. 429, any 5xx and network errors are worth
        // retrying. Other non-success codes are final failures.
        return try {
            client.newCall(req).execute().use { resp ->
                when {
                    resp.isSuccessful -> Outcome.SAVED
                    resp.code == 404 -> Outcome.UNKNOWN_ID
                    resp.code == 429 || resp.code >= 500 -> Outcome.RETRY
                    else -> Outcome.FAILED
                }
            }
        } catch (_: IOException) {
            Outcome.RETRY
        }
    }

    private fun get(url: String): String {
        val req = Request.Builder()
            .url(url.toHttpUrlOrNull() ?: throw IOException("invalid intranet URL"))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
        return client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            // A missing body becomes "", which the parsers turn into an empty result.
            resp.body?.string().orEmpty()
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
