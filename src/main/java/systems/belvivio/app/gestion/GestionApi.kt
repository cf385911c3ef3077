/*
 * Wraps the server's management endpoint: load fetches the panel for a usage window, update posts
 * only the fields it is given, and setLogo and removeLogo handle the logo. Every call goes through
 * ServerApi. A transport error is returned along with its HTTP code. Any exception while parsing
 * becomes the localized unreadable-response message, so callers never get a half-built page.
 * Parsing lives in the companion object: parse splits the root into the panel, optional usage and
 * the owner flag. parseGestion and parseUsage build the data classes through getters that turn
 * missing or mistyped fields into null, empty or a default.
 */
package systems.belvivio.app.gestion

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/**
 * Client du panneau de gestion (`GET/POST /api/conclave/management`) : conclave, politiques en
 * vigueur, passerelles hors-app et utilisation. L'admin ne POSTe que le nom, la durée d'audio
 * conservée, la langue et le logo.
 */
class GestionApi(private val api: ServerApi) {
    /**
     * Builds the ServerApi from the settings' base URL and device token, so callers need only
     * AppSettings.
     */
    constructor(settings: AppSettings) : this(ServerApi(settings.baseUrl, settings.deviceToken))

    /**
     * Holds either a value or an error, plus the status code ServerApi reported, which defaults to
     * 0. missing and refused only inspect that code, so they also hold on a failed call that
     * carries an error.
     */
    data class Result<T>(val value: T? = null, val error: String? = null, val code: Int = 0) {
        val missing get() = code == 404
        val refused get() = code == 403
    }

    /**
     * Only the first entry of the "conclaves" array is kept. When that array is absent or empty,
     * Gestion.conclave is null.
     */
    data class Conclave(
        val id: String,
        val name: String,
        val audioDays: Int,
        val members: Int,
        val admins: Int,
        val invitationsOpen: Int,
        /** Chemin sous `/api/conclave/logo/` — null = pas de logo. */
        val logoUrl: String? = null,
        /** Langue d'affichage du conclave ; null si elle n'est pas fixée. */
        val lang: String? = null,
        /** Langues proposées par le relais, (code, libellé). */
        val langs: List<Pair<String, String>> = emptyList(),
    )

    /**
     * kind falls back to "bool" when the server omits it. choices are the integer options read
     * from the spec's "choices" array.
     */
    data class Policy(val key: String, val kind: String, val label: String, val help: String, val by: String?, val choices: List<Int>)
    data class Elsewhere(val id: String, val label: String, val detail: String, val app: String?, val panel: String?)

    /** Les politiques en vigueur et leurs descriptions (`policy_specs`). */
    data class Gestion(val conclave: Conclave?, val policies: Map<String, JsonElement>, val specs: List<Policy>, val elsewhere: List<Elsewhere>) {
        /**
         * These read raw values from the policies map. An absent or non-primitive value gives
         * false, null or an empty string, so a policy the server did not send reads as off or
         * empty.
         */
        fun bool(key: String): Boolean = policies[key]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        fun int(key: String): Int? = policies[key]?.takeIf { it.isJsonPrimitive }?.asInt
        fun text(key: String): String = policies[key]?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    }

    /**
     * Percentages and resource figures stay null when the server omits them or sends a non-number.
     * audioH and passes fall back to 0.
     */
    data class Day(
        val date: String, val globalPct: Double?, val transcriptionPct: Double?, val llmPct: Double?,
        val source: String?, val cpuPct: Double?, val gpuPct: Double?, val memPct: Double?,
        val audioH: Double, val passes: Int, val netRxMb: Double?, val netTxMb: Double?,
        val diskUsedGb: Double?,
    )

    /**
     * hours keeps JSON nulls as null entries, so each element keeps its position in the server's
     * array.
     */
    data class Utilisation(
        val globalPct: Double?, val transcriptionPct: Double?, val llmPct: Double?,
        val peakPct: Double?, val rtf: Double?, val capacityAudioH: Double?, val marginAudioH: Double?,
        val waitMedianS: Double?, val waitP90S: Double?, val turnaroundMedianS: Double?,
        val failures: Int, val hours: List<Double?>, val method: String?, val days: List<Day>,
    )

    /**
     * fullOn is kept as the server's text; it is not parsed into a date.
     */
    data class Disk(val usedGb: Double?, val freeGb: Double?, val totalGb: Double?, val gbPerDay: Double?, val fullOn: String?)
    /**
     * Used both for member rows (name, recordings, audio hours) and for exit rows (label and
     * count, no hours).
     */
    data class Count(val label: String, val n: Int, val audioH: Double? = null)
    data class ActivityDay(val date: String, val recordings: Int, val audioH: Double)

    data class Activity(
        val recordings: Int, val audioH: Double, val versions: Int, val filtered: Int,
        val shares: Int, val members: List<Count>, val exits: List<Count>, val days: List<ActivityDay>,
    )

    /**
     * up is null when the server's "up" is absent or not a boolean, so it can be shown as unknown
     * rather than down.
     */
    data class Daemon(val label: String, val up: Boolean?)

    /**
     * errors pairs each daemon name with its log line. backup keeps the raw JSON text of the
     * "backup" value, so a string arrives with its quotes and an object arrives as serialized
     * JSON.
     */
    data class Health(
        val daemons: List<Daemon>, val errors: List<Pair<String, String>>,
        val certificateExpires: String?, val keyFingerprint: String?,
        val backup: String?, val collectorLast: String?, val lastFailure: String?,
    )

    data class Usage(
        val days: Int, val utilisation: Utilisation, val disk: Disk,
        val activity: Activity, val health: Health,
    )

    /**
     * owner is true only when the root's "owner" is the JSON boolean true. A string such as "true"
     * yields false.
     */
    data class Page(val gestion: Gestion, val usage: Usage?, val owner: Boolean)

    /** L'usage peut manquer (null). Une réponse illisible devient une erreur, pas des zéros. */
    fun load(days: Int): Result<Page> {
        /**
         * days is passed into the query string as given; DAYS lists the values the panel offers.
         */
        val r = api.call("GET", "$PATH?days=$days")
        /**
         * A transport failure returns at once and keeps the status code, so missing and refused
         * still work.
         */
        r.error?.let { return Result(error = it, code = r.code) }
        return try {
            // A null body is parsed as an empty string. Gson yields JsonNull for that,
            // asJsonObject then throws, and the catch below reports the unreadable-response error.
            Result(parse(r.body ?: ""), code = r.code)
        } catch (_: Throwable) {
            Result(error = L.t(R.string.gestion_activity_reponse_illisible), code = r.code)
        }
    }

    /** POST parcimonieux : ne porte que les champs passés. */
    fun update(
        name: String? = null,
        audioDays: Int? = null,
        lang: String? = null,
    ): Result<Gestion> {
        // Example: update(audioDays = 60) sends {"audio_days":60}, so the server leaves the name
        // and language unchanged.
        val body = updateBody(name, audioDays, lang).toString()
        val r = api.call("POST", PATH, body)
        r.error?.let { return Result(error = it, code = r.code) }
        return try {
            // The POST reply must wrap the panel under "gestion". If it does not, parseGestion
            // receives null and throws, and that turns into the unreadable-response error.
            val g = JsonParser.parseString(r.body ?: "").asJsonObject.getAsJsonObject("gestion")
            Result(parseGestion(g), code = r.code)
        } catch (_: Throwable) {
            Result(error = L.t(R.string.gestion_activity_reponse_illisible), code = r.code)
        }
    }

    /** Téléverse le logo (octets bruts, type MIME tel quel) ; renvoie son `logo_url`. */
    fun setLogo(bytes: ByteArray, type: String): Result<String> {
        // The bytes and MIME type go to the logo endpoint unchanged.
        val r = api.upload(LOGO, bytes, type)
        r.error?.let { return Result(error = it, code = r.code) }
        return try {
            // A missing or non-string logo_url gives a Result with neither value nor error.
            Result(JsonParser.parseString(r.body ?: "").asJsonObject.str("logo_url"), code = r.code)
        } catch (_: Throwable) {
            Result(error = L.t(R.string.gestion_activity_reponse_illisible), code = r.code)
        }
    }

    /** Efface le logo du conclave. */
    fun removeLogo(): Result<Unit> {
        // A failure carries the error and code; otherwise the result is Unit along with the status
        // code.
        val r = api.call("DELETE", LOGO)
        return if (r.error != null) Result(error = r.error, code = r.code) else Result(Unit, code = r.code)
    }

    companion object {
        /**
         * Base path shared by load (GET with ?days=) and update (POST).
         */
        const val PATH = "/api/conclave/management"

        /**
         * parseGestion only accepts logo URLs that start with this path followed by a slash.
         */
        const val LOGO = "/api/conclave/logo"

        /** Les fenêtres de lecture proposées, en jours. */
        val DAYS = listOf(7, 30, 90)

        /** Le corps du POST — parcimonieux : seuls les champs non nuls partent. */
        fun updateBody(
            name: String?,
            audioDays: Int?,
            lang: String? = null,
        ): JsonObject {
            // Null arguments leave their key out of the body rather than sending JSON null. With
            // all three null the body is {}.
            val j = JsonObject()
            name?.let { j.addProperty("name", it) }
            audioDays?.let { j.addProperty("audio_days", it) }
            lang?.let { j.addProperty("lang", it) }
            return j
        }

        fun parse(body: String): Page {
            // Throws when the body is not a JSON object; load catches this.
            val root = JsonParser.parseString(body).asJsonObject
            return Page(
                gestion = parseGestion(root.getAsJsonObject("gestion")),
                usage = root.get("usage")?.takeIf { it.isJsonObject }?.asJsonObject?.let { parseUsage(it) },
                owner = root.bool("owner") == true,
            )
        }

        /**
         * Missing arrays become empty lists through arr. Entries inside the policy_specs and
         * elsewhere arrays must be objects, or asJsonObject throws.
         */
        fun parseGestion(g: JsonObject): Gestion = Gestion(
            conclave = arr(g, "conclaves").firstOrNull()?.asJsonObject?.let {
                // id and name default to an empty string, audioDays to 30 and the counts to 0. A
                // logo_url outside the logo path is dropped to null.
                Conclave(
                    id = it.str("id") ?: "",
                    name = it.str("name") ?: "",
                    audioDays = it.int("audio_days") ?: 30,
                    members = it.int("members") ?: 0,
                    admins = it.int("admins") ?: 0,
                    invitationsOpen = it.int("invitations_open") ?: 0,
                    logoUrl = it.str("logo_url")?.takeIf { u -> u.startsWith("/api/conclave/logo/") },
                    lang = it.str("lang"),
                    langs = arr(it, "langs").mapNotNull { p ->
                        val o = p.takeIf { e -> e.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                        // Language entries without a string code are skipped. A missing name falls
                        // back to the code, so {"code":"fr"} becomes ("fr", "fr").
                        o.str("code")?.let { code -> code to (o.str("name") ?: code) }
                    },
                )
            },
            policies = g.getAsJsonObject("policies")?.entrySet()?.associate { it.key to it.value } ?: emptyMap(),
            specs = arr(g, "policy_specs").map { e ->
                val o = e.asJsonObject
                // Unlike langs, a spec entry that is not an object throws here instead of being
                // skipped.
                Policy(
                    key = o.str("key") ?: "",
                    kind = o.str("kind") ?: "bool",
                    label = o.str("label") ?: "",
                    help = o.str("help") ?: "",
                    by = o.str("by"),
                    choices = arr(o, "choices").map { it.asInt },
                )
            },
            elsewhere = arr(g, "elsewhere").map { e ->
                val o = e.asJsonObject
                // app and panel stay null when absent.
                Elsewhere(
                    id = o.str("id") ?: "",
                    label = o.str("label") ?: "",
                    detail = o.str("detail") ?: "",
                    app = o.str("app"),
                    panel = o.str("panel"),
                )
            },
        )

        /**
         * utilisation, disk, activity and health are required objects. If any one is missing,
         * access to it throws, and load reports the whole page as unreadable.
         */
        fun parseUsage(u: JsonObject): Usage {
            val ut = u.getAsJsonObject("utilisation")
            // wait_s and turnaround_s are optional: their absence only leaves the matching medians
            // null.
            val wait = ut.getAsJsonObject("wait_s")
            return Usage(
                days = u.int("days") ?: 30,
                utilisation = Utilisation(
                    globalPct = ut.dbl("global_pct"),
                    transcriptionPct = ut.dbl("transcription_pct"),
                    llmPct = ut.dbl("llm_pct"),
                    peakPct = ut.dbl("peak_pct"),
                    rtf = ut.dbl("rtf"),
                    capacityAudioH = ut.dbl("capacity_audio_h_per_day"),
                    marginAudioH = ut.dbl("margin_audio_h_per_day"),
                    waitMedianS = wait?.dbl("median"),
                    waitP90S = wait?.dbl("p90"),
                    turnaroundMedianS = ut.getAsJsonObject("turnaround_s")?.dbl("median"),
                    failures = ut.int("failures") ?: 0,
                    hours = arr(ut, "hours").map { if (it.isJsonNull) null else it.asDouble },
                    method = ut.str("method"),
                    days = arr(ut, "by_day").map { e ->
                        val d = e.asJsonObject
                        // Days are kept in the order of the server's by_day array; nothing here
                        // sorts them.
                        Day(
                            date = d.str("date") ?: "",
                            globalPct = d.dbl("global_pct"),
                            transcriptionPct = d.dbl("transcription_pct"),
                            llmPct = d.dbl("llm_pct"),
                            source = d.str("source"),
                            cpuPct = d.dbl("cpu_pct"),
                            gpuPct = d.dbl("gpu_pct"),
                            memPct = d.dbl("mem_pct"),
                            audioH = d.dbl("audio_h") ?: 0.0,
                            passes = d.int("passes") ?: 0,
                            netRxMb = d.dbl("net_rx_mb"),
                            netTxMb = d.dbl("net_tx_mb"),
                            diskUsedGb = d.dbl("disk_used_gb"),
                        )
                    },
                ),
                disk = u.getAsJsonObject("disk").let { d ->
                    Disk(
                        usedGb = d.dbl("used_gb"), freeGb = d.dbl("free_gb"),
                        totalGb = d.dbl("total_gb"), gbPerDay = d.dbl("gb_per_day"),
                        fullOn = d.str("full_on"),
                    )
                },
                activity = u.getAsJsonObject("activity").let { a ->
                    Activity(
                        recordings = a.int("recordings") ?: 0,
                        audioH = a.dbl("audio_h") ?: 0.0,
                        versions = a.int("versions") ?: 0,
                        filtered = a.int("filtered") ?: 0,
                        shares = a.int("shares") ?: 0,
                        members = arr(a, "members").map { e ->
                            val o = e.asJsonObject
                            // A member without a name is labelled "—". Its audio hours stay null
                            // when absent.
                            Count(o.str("name") ?: "—", o.int("recordings") ?: 0, o.dbl("audio_h"))
                        },
                        exits = arr(a, "exits").map { e ->
                            val o = e.asJsonObject
                            // Exit rows have no audio hours, so audioH keeps its null default.
                            Count(o.str("label") ?: "—", o.int("n") ?: 0)
                        },
                        days = arr(a, "by_day").map { e ->
                            val o = e.asJsonObject
                            // A missing date becomes an empty string, and missing counts or hours
                            // become 0.
                            ActivityDay(o.str("date") ?: "", o.int("recordings") ?: 0, o.dbl("audio_h") ?: 0.0)
                        },
                    )
                },
                health = u.getAsJsonObject("health").let { h ->
                    Health(
                        daemons = arr(h, "daemons").map { e ->
                            val o = e.asJsonObject
                            // up comes from bool, which returns null for anything but a JSON
                            // boolean.
                            Daemon(o.str("label") ?: "", o.bool("up"))
                        },
                        errors = arr(h, "errors").map { e ->
                            val o = e.asJsonObject
                            (o.str("daemon") ?: "") to (o.str("line") ?: "")
                        },
                        certificateExpires = h.str("certificate_expires"),
                        keyFingerprint = h.str("key_fingerprint"),
                        backup = h.get("backup")?.takeUnless { it.isJsonNull }?.toString(),
                        collectorLast = h.str("collector_last"),
                        lastFailure = h.get("last_failure")?.takeIf { it.isJsonObject }?.asJsonObject?.str("error"),
                    )
                },
            )
        }

        // Getters défensifs : un seul champ manquant ne doit pas faire tomber toute la page.
        private fun arr(o: JsonObject, k: String) = o.get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        /**
         * A numeric primitive also passes here; its text comes back, so 5 reads as "5".
         */
        private fun JsonObject.str(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString
        /**
         * Only JSON numbers count. A quoted number such as "12" gives null instead of throwing.
         */
        private fun JsonObject.dbl(k: String) = get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble
        /**
         * Truncates through Double, so 2.9 becomes 2 and a quoted number gives null.
         */
        private fun JsonObject.int(k: String) = dbl(k)?.toInt()
        /**
         * Only real JSON booleans are accepted; any other value gives null.
         */
        private fun JsonObject.bool(k: String) = get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
    }
}
