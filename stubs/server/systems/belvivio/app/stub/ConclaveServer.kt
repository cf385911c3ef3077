/*
 * Stand-in for the Conclave server and its relays, for tests and the start: a small HTTP server
 * (com.sun.net.httpserver) on 127.0.0.1 at a free port. It checks bearer tokens that it issues
 * itself (device claim), keeps everything in an in-memory Store loaded from a seed file, and
 * answers from a route table. Each part adds its endpoints in its own file (an object with a
 * `register(server)` function) and lists it in one line in `Routes.modules`.
 * It runs no speech recognition or language model: transcripts come from the seed or a request.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import systems.belvivio.app.recorder.RecorderKeyReceiver

/** Every endpoint module, one line each (merge conflicts here are unions: keep both lines). */
object Routes {
    val modules: List<(ConclaveServer) -> Unit> = listOf(
        CoreRoutes::register,
        RecordingRoutes::register,
        AppRoutes::register,
        AudioKeyRoutes::register,
        NotesRoutes::register, VaultRoutes::register,
        RecorderRoutes::register,
        NoticesRoutes::register,
        MembersRoutes::register, ManagementRoutes::register, LinksRoutes::register,
        ReglagesRoutes::register, SpacesRoutes::register,
        VoicePolicyRoutes::register,
        VoixRoutes::register,
        AccessRoutes::register,
        AccountRoutes::register, SecurityRoutes::register, RelayRoutes::register, AdminRoutes::register,
        SetupBoxRoutes::register, PanelRoutes::register,
        PushRoutes::register, TrashRoutes::register, MergeRoutes::register, CaseRoutes::register,
    )
}

/** One request as a handler sees it. [params] holds the `{name}` pieces of the route. */
class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val params: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
    /** The device whose token came with the request; null on open routes. */
    val device: Device?,
) {
    val text: String get() = String(body, Charsets.UTF_8)
    /** The body as a JSON object ({} when empty or not an object). */
    fun json(): JsonObject = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()
    fun param(name: String): String = params.getValue(name)
    fun header(name: String): String? = headers[name.lowercase()]
}

/** One answer. */
class Reply(
    val code: Int,
    val body: ByteArray,
    val type: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(value: JsonElement, code: Int = 200) = Reply(code, value.toString().toByteArray())
        fun ok() = json(JsonObject().apply { addProperty("ok", true) })
        fun error(code: Int, message: String, errorCode: String? = null) = json(JsonObject().apply {
            addProperty("error", message)
            errorCode?.let { addProperty("code", it) }
        }, code)
        fun bytes(data: ByteArray, type: String) = Reply(200, data, type)
        fun notFound() = error(404, "Not found")
    }
}

/** A device that claimed a token. */
data class Device(val id: String, val token: String, var name: String, val platform: String, val scopes: List<String>,
                  val createdAt: String, var nickname: String? = null, var lastSeenAt: String? = null)

class ConclaveServer(seed: File? = defaultSeed()) {
    private class Route(val method: String, val template: String, val pattern: Regex, val names: List<String>, val open: Boolean, val handler: (Call) -> Reply)

    private val routes = CopyOnWriteArrayList<Route>()
    private var http: HttpServer? = null
    val store = Store(seed)

    /** While set, every route answers a maintenance 503 announcing this delay (seconds). */
    @Volatile var maintenance: Int? = null
    /** Lowest client build accepted (X-Conclave-Client "android/N"); below it, 426 client_outdated. */
    @Volatile var minimumVersion: Int? = null
    /** Client build the Conclave recommends (X-Conclave-Recommended-Version on every answer); null recommends none. */
    @Volatile var recommendedVersion: Int? = null
    /** Runs before each request is answered, with its log line: a test holds an answer there. */
    @Volatile var beforeAnswer: ((String) -> Unit)? = null
    /** Every request seen, "METHOD /path?query", for tests. */
    val log = CopyOnWriteArrayList<String>()
    /** Every authenticated call: device id, "METHOD /route", when (the admin page's call counts). */
    val hits = CopyOnWriteArrayList<Triple<String, String, Instant>>()

    init { Routes.modules.forEach { it(this) } }

    /** Adds an endpoint; [path] may hold `{name}` pieces (one path segment each). [open] routes need no token. */
    fun route(method: String, path: String, open: Boolean = false, handler: (Call) -> Reply) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val pattern = Regex(path.split(Regex("\\{\\w+}")).joinToString("([^/]+)") { Regex.escape(it) })
        routes += Route(method, path, pattern, names, open, handler)
    }

    val port: Int get() = http!!.address.port
    /**
     * The address the app is given: a space name the app accepts as a direct address
     * (DirectMode.isDirect), which stubs/server/hosts points at this machine (surefire sets
     * -Djdk.net.hosts.file).
     */
    val baseUrl: String get() = "http://$HOST:$port"

    /** Starts on a free port, or again on the [port] it had before a [stop] (the Conclave back after being unreachable).
     *  A free port is never the card cable's ([RecorderKeyReceiver.PORT]): the phone listens there for the card's key. */
    fun start(port: Int = 0): ConclaveServer {
        val bound = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        // Held while another port is taken, so the next one differs.
        if (port == 0 && bound.address.port == RecorderKeyReceiver.PORT) return start().also { runCatching { bound.stop(0) } }
        http = bound.apply {
            createContext("/") { exchange -> exchange.use { answer(it) } }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "conclave-standin").apply { isDaemon = true } }
            start()
        }
        return this
    }

    fun stop() { http?.stop(0); http = null }

    /** Issues a token for a new device, as the claim endpoints do. */
    fun issueToken(name: String = "Test phone", platform: String = "android", scopes: List<String> = listOf("read", "write")): Device {
        val device = Device("dev-" + UUID.randomUUID().toString().take(8), "tok-" + UUID.randomUUID(), name, platform, scopes, Store.now())
        store.devices[device.id] = device
        return device
    }

    private fun answer(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val rawQuery = exchange.requestURI.rawQuery
        log += "$method $path" + (rawQuery?.let { "?$it" } ?: "")
        beforeAnswer?.invoke("$method $path")
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.firstOrNull().orEmpty() }
        val reply = runCatching { dispatch(method, path, rawQuery, headers, exchange.requestBody.readBytes()) }
            .getOrElse { Reply.error(500, "stand-in: ${it.javaClass.simpleName}: ${it.message}") }
        minimumVersion?.let { exchange.responseHeaders.add("X-Conclave-Minimum-Version", it.toString()) }
        recommendedVersion?.let { exchange.responseHeaders.add("X-Conclave-Recommended-Version", it.toString()) }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        if (reply.body.isEmpty()) exchange.sendResponseHeaders(reply.code, -1)
        else {
            exchange.sendResponseHeaders(reply.code, reply.body.size.toLong())
            exchange.responseBody.write(reply.body)
        }
    }

    private fun dispatch(method: String, path: String, rawQuery: String?, headers: Map<String, String>, body: ByteArray): Reply {
        maintenance?.let { s ->
            return Reply.json(JsonObject().apply {
                addProperty("maintenance", true); addProperty("error", "Maintenance in progress"); addProperty("retry_after_s", s)
            }, 503).let { Reply(it.code, it.body, it.type, mapOf("Retry-After" to s.toString())) }
        }
        val floor = minimumVersion
        val build = headers["x-conclave-client"]?.substringAfter('/')?.toIntOrNull()
        // The routes an outdated client still needs (its update, its unlink) answer below the floor too.
        if (floor != null && build != null && build < floor && path !in OPEN_WHEN_OUTDATED) return Reply.json(JsonObject().apply {
            addProperty("error", "This app is too old"); addProperty("code", "client_outdated"); addProperty("update_url", "$baseUrl/api/conclave/app/apk")
        }, 426)
        val query = rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val matches = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
        if (matches.isEmpty()) return Reply.notFound()
        val (route, match) = matches.firstOrNull { it.first.method == method } ?: return Reply.error(405, "Method not allowed")
        val device = headers["authorization"]?.removePrefix("Bearer ")?.trim()?.let { t -> store.devices.values.firstOrNull { it.token == t } }
        if (!route.open && device == null) return Reply.error(401, "Unauthorized")
        device?.lastSeenAt = Store.now()
        device?.let { hits += Triple(it.id, "$method ${route.template}", Instant.now()) }
        val params = route.names.zip(match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap()
        return route.handler(Call(method, path, query, params, headers, body, device))
    }

    companion object {
        const val HOST = "office.clients.vendor.example"
        private val OPEN_WHEN_OUTDATED = setOf("/api/conclave/app/version", "/api/conclave/app/apk", "/api/devices/self/revoke")

        /** The seed beside this file (tests and the start run from the project directory). */
        fun defaultSeed(): File? = File("stubs/server/seed.json").takeIf { it.isFile }
    }
}
