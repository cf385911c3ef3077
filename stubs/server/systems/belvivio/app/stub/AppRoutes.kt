/*
 * Endpoints of the Conclave stand-in for the app's self-update: the release the server
 * offers (`/api/conclave/app/version`) and its package (`/api/conclave/app/apk`, with Range
 * resume). A test or the start publishes a release with [publish]; without one both answer 404.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonObject
import java.security.MessageDigest

object AppRoutes {
    private const val RELEASE = "app.release"
    private const val APK = "app.apk"
    /** The last Range header the package was asked with, for tests. */
    const val RANGE = "app.range"

    /** Offers [apk] as version [code]/[name] with [notes]; the published sha256 is the package's. */
    fun publish(s: ConclaveServer, code: Int, name: String, apk: ByteArray, notes: String? = null) {
        s.store.extra[APK] = apk
        s.store.extra[RELEASE] = JsonObject().apply {
            addProperty("versionCode", code)
            addProperty("versionName", name)
            addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
            notes?.let { addProperty("notes", it) }
        }
    }

    fun register(s: ConclaveServer) {
        s.route("GET", "/api/conclave/app/version") {
            (s.store.extra[RELEASE] as? JsonObject)?.let { Reply.json(it) } ?: Reply.notFound()
        }
        s.route("GET", "/api/conclave/app/apk") { c ->
            val apk = s.store.extra[APK] as? ByteArray ?: return@route Reply.notFound()
            val type = "application/vnd.android.package-archive"
            // "bytes=N-": the rest from N, as a partial answer.
            c.header("Range")?.let { s.store.extra[RANGE] = it }
            val from = c.header("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
            if (from == null || from <= 0 || from >= apk.size) Reply(200, apk, type)
            else Reply(206, apk.copyOfRange(from, apk.size), type, mapOf("Content-Range" to "bytes $from-${apk.size - 1}/${apk.size}"))
        }
    }
}
