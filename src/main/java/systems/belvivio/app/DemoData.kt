/*
 * Serves canned JSON in place of the backend while demo mode is on. An OkHttp interceptor
 * short-circuits each request when Demo.active is true and hands the method, path and query
 * parameters to answer, which routes a few GET paths to builders of fake responses. Each call to
 * answer rebuilds the sample recordings for the current language, so every timestamp is computed
 * against the clock at request time. Sample objects render themselves as index rows and
 * transcripts, while search, account and themes assemble the other responses, with 403 for non-GET
 * requests and 404 for unknown paths.
 */
package systems.belvivio.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import systems.belvivio.app.ui.TagPalette

/**
 * Mode démonstration : tant que [Demo.active] est vrai, l'intercepteur
 * répond aux requêtes avec des données fictives au lieu du réseau.
 */
object DemoData {

    /**
     * A getter rather than a stored value, so the language is read again on every access and a
     * language switch shows up on the next request without rebuilding this object.
     */
    private val fr get() = L.french

    // --- Intercepteur OkHttp -------------------------------------------

    val interceptor: Interceptor = Interceptor { chain ->
        if (!Demo.active) return@Interceptor chain.proceed(chain.request())
        // Past the check above, no network call is made: the whole response is synthesized from
        // the request's method, path and query.
        val request = chain.request()
        // The path is passed still encoded, so the recording id segment is URL-decoded inside
        // answer.
        val (code, body) = answer(
            request.method,
            request.url.encodedPath,
            request.url.queryParameter("mode"),
            request.url.queryParameter("")
        )
        // The request is attached to the built response and the protocol is set explicitly, since
        // OkHttp's Response.Builder refuses to build without them; the body is always JSON, error
        // bodies included.
        Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(code)
            .message(if (code == 200) "" else "Demo")
            .body(body.toResponseBody("application/json; charset=utf-8".toMediaType()))
            .build()
    }

    /** Route les chemins GET connus vers les réponses fictives ; le reste
     *  répond par une erreur. */
    internal fun answer(method: String, path: String, mode: String?, query: String?): Pair<Int, String> {
        val path = path.trimEnd(*charArrayOf())
        // Any method other than GET is refused with 403 and an explicit message, before any path
        // matching.
        if (method != "GET") return 403 to error(L.t(R.string.demo_not_sent))
        // Built fresh per call, so titles and times are relative to now and follow the current
        // language.
        val samples = samples()
        return when {
            // The exact list path must be tested before the prefix branch below, which would
            // otherwise also have to handle it; the list is never paged, so more is false and
            // total equals the sample count.
            path == "/api/audio/recordings" -> {
                val body = JsonObject()
                val array = JsonArray()
                samples.forEach { array.add(it.row()) }
                body.add("recordings", array)
                body.addProperty("more", false)
                body.addProperty("total", samples.size)
                200 to body.toString()
            }
            path.startsWith("/api/audio/recordings/") -> {
                val rest = path.removePrefix("/api/audio/recordings/").split(*charArrayOf())
                val id = URLDecoder.decode(rest[0], "UTF-8")
                // An unknown id leaves answer entirely through the return in the elvis branch,
                // giving 404 whatever follows the id.
                val sample = samples.firstOrNull { it.id == id }
                    ?: return 404 to error(null)
                // One segment yields the index row; a second segment equal to transcript yields
                // that transcript; any other shape is 404.
                when {
                    rest.size == 1 -> 200 to sample.row().toString()
                    rest.size == 2 && rest[1] == "transcript" -> {
                        // Without a mode parameter the fast pass is asked for. For example,
                        // exemple-r2 with mode deep gives null because that pass is only queued.
                        val transcript = sample.transcript(mode ?: "fast")
                        if (transcript != null) 200 to transcript.toString()
                        else 404 to error(null)
                    }
                    else -> 404 to error(null)
                }
            }
            // A missing query is treated as empty, which search answers with an empty results
            // list.
            path == "/api/audio/search" -> 200 to search(samples, query ?: "")
            path == "/api/conclave/account" -> 200 to account()
            path == "/api/conclave/tags" -> 200 to themes(samples)
            else -> 404 to error(null)
        }
    }

    /**
     * Callers pass null for a not-found answer and get the generic demo message; the 403 path
     * passes its own text.
     */
    private fun error(message: String?): String {
        val body = JsonObject()
        body.addProperty("error", message ?: L.t(R.string.demo_not_in_demo))
        return body.toString()
    }

    // --- Fabrication ---------------------------------------------------

    private fun stamp(hoursAgo: Double): String {
        // hoursAgo is converted to milliseconds and truncated, e.g. 0.5 hours gives 1,800,000 ms
        // before now. A new SimpleDateFormat is made per call because that class is not
        // thread-safe; the output has no zone, so it reflects the device's default time zone.
        val shifted = Date(System.currentTimeMillis() - (hoursAgo * 3_600_000).toLong())
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(shifted)
    }

    /**
     * One transcript segment; paraBreak defaults to false and is only written to JSON when true.
     */
    private data class Line(val start: Double, val end: Double, val voice: String,
                            val text: String, val paraBreak: Boolean = false)

    private class Sample(
        val id: String,
        val title: String,
        val hoursAgo: Double,
        val durationS: Int,
        val source: String,
        val summary: String? = null,
        val themes: List<String> = emptyList(),
        val passes: Map<String, String> = emptyMap(),
        val lines: List<Line> = emptyList(),
        val todos: List<Pair<String, String?>> = emptyList(),
        val unread: Boolean = false,
        val keep: Boolean = false,
        val queue: Pair<Int, Int>? = null,
        /** Profil proposé pour chaque locuteur anonyme (SPEAKER_xx). */
        val hints: Map<String, String> = emptyMap()
    ) {
        /** Une ligne d'index d'enregistrement, au format JSON de l'API. */
        fun row(): JsonObject {
            val o = JsonObject()
            o.addProperty("", id)
            o.addProperty("title", title)
            // display_title and summary_short are emitted only for samples with a summary, so the
            // queued phone sample has neither key.
            if (summary != null) o.addProperty("display_title", title)
            o.addProperty("start_at_local", stamp(hoursAgo))
            // Any finished pass makes the row done; otherwise the first pass's status is used, and
            // a sample with no passes reports queued. exemple-r2 (fast done, deep queued) is done;
            // exemple-r0 (fast queued only) is queued.
            o.addProperty("status", if (passes.values.any { it == "done" }) "done"
                else passes.values.firstOrNull() ?: "queued")
            o.addProperty("duration_s", durationS)
            if (summary != null) o.addProperty("summary_short", summary)
            o.addProperty("source", source)
            val parts = JsonObject()
            passes.forEach { (mode, status) ->
                val p = JsonObject()
                p.addProperty("status", status)
                // The model label only distinguishes the fast pass from every other pass.
                p.addProperty("model", if (mode == "fast") "whisper" else "qwen")
                parts.add(mode, p)
            }
            o.add("transcripts", parts)
            val tags = JsonArray()
            themes.forEach { tags.add(it) }
            o.add("projects", tags)
            o.addProperty("todo_count", todos.size)
            o.addProperty("mine", true)
            o.addProperty("has_audio", false)
            val speakers = JsonArray()
            // Only named voices are listed; anonymous SPEAKER_ ids are left out.
            speakerNames().forEach { speakers.add(it) }
            o.add("speakers", speakers)
            // voices is omitted entirely for a sample with no lines, rather than sent with a zero
            // count.
            if (lines.isNotEmpty()) {
                val voices = JsonObject()
                // count includes anonymous voices while named does not. For exemple-r4, three
                // distinct voices (two SPEAKER_ ids) give count 3 and a single named entry.
                voices.addProperty("count", lines.map { it.voice }.distinct().size)
                val named = JsonArray()
                speakerNames().forEach { named.add(it) }
                voices.add("named", named)
                o.add("voices", voices)
            }
            o.addProperty("keep", keep)
            o.addProperty("unread", unread)
            // queue_place appears only for samples with a queue pair; 3 to 4 becomes position 3 of
            // total 4, never marked priority.
            queue?.let { (n, all) ->
                val q = JsonObject()
                q.addProperty("position", n)
                q.addProperty("total", all)
                q.addProperty("priority", false)
                o.add("queue_place", q)
            }
            return o
        }

        /**
         * distinct keeps first-appearance order, so names come out in the order they first speak.
         */
        private fun speakerNames(): List<String> =
            lines.map { it.voice }.filter { !it.startsWith("SPEAKER_") }.distinct()

        /** Le transcript d'une passe terminée, ou null si la passe n'est
         *  pas finie ou s'il n'y a aucune ligne. */
        fun transcript(mode: String): JsonObject? {
            // Both conditions are needed: a finished pass with no lines still yields null, which
            // answer turns into 404.
            if (passes[mode] != "done" || lines.isEmpty()) return null
            val o = JsonObject()
            o.addProperty("mode", mode)
            val t = JsonObject()
            t.addProperty("title", title)
            if (summary != null) t.addProperty("summary", summary)
            t.addProperty("language", if (fr) "" else "")
            // The creation time is placed after the recording ended, plus a margin. For
            // exemple-r1: 3.0 − 2520/3600 − 0.3 = 2.0 hours ago, one hour after its 3.0-hour start
            // stamp.
            t.addProperty("created_at", stamp(hoursAgo - durationS / 3600.0 - 0.3))
            val tags = JsonArray()
            themes.forEach { tags.add(it) }
            t.add("projects", tags)
            val segments = JsonArray()
            lines.forEach { line ->
                val s = JsonObject()
                s.addProperty("start", line.start)
                s.addProperty("end", line.end)
                s.addProperty("speaker", line.voice)
                // speaker_id is added only for anonymous voices, which are the keys that
                // speaker_hints below can refer to.
                if (line.voice.startsWith("SPEAKER_")) s.addProperty("speaker_id", line.voice)
                s.addProperty("text", line.text)
                if (line.paraBreak) s.addProperty("para_break", true)
                segments.add(s)
            }
            t.add("segments", segments)
            // The full text is all segment texts joined with single spaces, in line order,
            // ignoring paragraph breaks.
            t.addProperty("text", lines.joinToString(" ") { it.text })
            val todoList = JsonArray()
            todos.forEach { (text, owner) ->
                val item = JsonObject()
                item.addProperty("text", text)
                if (owner != null) item.addProperty("owner", owner)
                todoList.add(item)
            }
            t.add("todo_proposals", todoList)
            // speaker_hints is omitted when empty, so only samples with proposed profiles carry
            // the key.
            if (hints.isNotEmpty()) {
                val h = JsonObject()
                hints.forEach { (id, profile) -> h.addProperty(id, profile) }
                t.add("speaker_hints", h)
            }
            o.add("transcript", t)
            return o
        }

        /**
         * The searchable text is title, summary (empty when absent) and every line, joined with
         * spaces; search lowercases it before matching.
         */
        fun haystack(): String =
            (listOf(title, summary ?: "") + lines.map { it.text }).joinToString(" ")
    }

    // --- Enregistrements fictifs -----------------------------------------

    private fun samples(): List<Sample> = if (fr) french() else english()

    /**
     * The French and English lists share ids, times, durations, sources, passes and queue
     * positions, so switching language keeps the same recordings and routes; only the displayed
     * texts change.
     */
    private fun french(): List<Sample> = listOf(
        // L'enregistrement en cours, encore dans la file.
        Sample("exemple-r0", "Téléphone " + SimpleDateFormat("", Locale.FRANCE)
            .format(Date(System.currentTimeMillis() - 30 * 60_000)),
            0.5, 660, "phone",
            passes = mapOf("fast" to "queued"), queue = 3 to 4),
        Sample("exemple-r1", "Point produit",
            3.0, 42 * 60, "phone",
            summary = "Calendrier de la version mobile et retours des premiers essais",
            themes = listOf("Produit", "Mobile"),
            passes = mapOf("fast" to "done", "deep" to "done", "retouched" to "done"),
            hints = mapOf("SPEAKER_01" to "cheffe de projet"),
            lines = listOf(
                Line(0.0, 4.0, "Camille Martin",
                    "On commence par le calendrier de la version mobile."),
                Line(5.0, 15.5, "SPEAKER_01",
                    "Les premiers essais sont prévus la semaine prochaine."),
                Line(16.0, 20.0, "SPEAKER_01",
                    "Avec trois personnes de l'équipe, sur leurs propres téléphones.", paraBreak = true),
                Line(21.0, 27.0, "Alex Bernard",
                    "Il faudra leur donner un guide d'une page, pas plus."),
                Line(28.0, 33.0, "Camille Martin",
                    "D'accord. Alex prépare le guide, et on fait le point vendredi.")
            ),
            todos = listOf("Préparer le guide d'essai d'une page" to "Alex Bernard",
                "Faire le point sur les essais vendredi" to "Camille Martin"),
            unread = true, keep = true),
        Sample("exemple-r2", "Comité de suivi", 26.0, 65 * 60, "enregistreur",
            summary = "Budget du trimestre et recrutements",
            themes = listOf("Budget"),
            passes = mapOf("fast" to "done", "deep" to "queued"),
            queue = 3 to 5,
            lines = listOf(
                Line(0.0, 6.0, "Camille Martin",
                    "Le budget du trimestre est tenu, avec une marge sur les déplacements."),
                Line(7.0, 14.0, "Alex Bernard",
                    "On peut donc ouvrir les deux postes prévus au printemps."),
                Line(15.0, 21.0, "Camille Martin",
                    "Oui, en commençant par le poste de cheffe de projet.")
            ),
            todos = listOf("Publier l'offre de cheffe de projet" to "Alex Bernard"),
            unread = true),
        Sample("exemple-r3", "Entretien de recrutement", 50.0, 21 * 60, "mac",
            summary = "Parcours de la candidate, attentes sur le poste et suite du processus",
            themes = listOf("Recrutement"),
            passes = mapOf("fast" to "done", "deep" to "done"),
            hints = mapOf("SPEAKER_01" to "candidate"),
            lines = listOf(
                Line(0.0, 5.0, "Camille Martin",
                    "Merci d'être venue. On commence par votre parcours ?"),
                Line(5.0, 14.0, "SPEAKER_01",
                    "Oui. J'ai passé six ans dans une équipe produit, dont trois à la tête des essais."),
                Line(14.0, 19.0, "SPEAKER_01",
                    "Je cherche maintenant un poste plus proche des utilisateurs.", paraBreak = true),
                Line(21.0, 26.0, "Camille Martin",
                    "Très bien. Je vous présente le poste, puis la suite du processus.")
            )),
        Sample("exemple-r4", "Atelier clients", 98.0, 45 * 60, "enregistreur",
            summary = "Retours de trois clients sur le compte rendu automatique",
            themes = listOf("Clients", "Produit"),
            passes = mapOf("fast" to "done", "deep" to "done"),
            lines = listOf(
                Line(0.0, 7.0, "Alex Bernard",
                    "Merci à tous. Qu'avez-vous pensé du compte rendu envoyé après la réunion ?"),
                Line(8.0, 16.0, "SPEAKER_01",
                    "Il était clair. Les décisions en tête, c'est ce qu'on lit en premier."),
                Line(17.0, 24.0, "SPEAKER_02",
                    "Il manquait seulement qui fait quoi, avec une date."),
                Line(25.0, 30.0, "Alex Bernard",
                    "C'est noté, on l'ajoute dans la prochaine version.")
            ),
            todos = listOf("Ajouter les responsables et les dates au compte rendu" to "Alex Bernard"))
    )

    /**
     * Must stay aligned with french() field by field apart from texts, since both serve the same
     * ids.
     */
    private fun english(): List<Sample> = listOf(
        Sample("exemple-r0", "Phone " + SimpleDateFormat("", Locale.US)
            .format(Date(System.currentTimeMillis() - 30 * 60_000)),
            0.5, 660, "phone",
            passes = mapOf("fast" to "queued"), queue = 3 to 4),
        Sample("exemple-r1", "Product review", 3.0, 42 * 60, "phone",
            summary = "Mobile release schedule and feedback from the first trials",
            themes = listOf("Product", "Mobile"),
            passes = mapOf("fast" to "done", "deep" to "done", "retouched" to "done"),
            hints = mapOf("SPEAKER_01" to "project lead"),
            lines = listOf(
                Line(0.0, 4.0, "Camille Martin",
                    "Let's start with the schedule for the mobile release."),
                Line(5.0, 15.5, "SPEAKER_01",
                    "The first trials are planned for next week."),
                Line(16.0, 20.0, "SPEAKER_01",
                    "With three people from the team, on their own phones.", paraBreak = true),
                Line(21.0, 27.0, "Alex Bernard",
                    "We should give them a one-page guide, no more."),
                Line(28.0, 33.0, "Camille Martin",
                    "Agreed. Alex writes the guide, and we check in on Friday.")
            ),
            todos = listOf("Write the one-page trial guide" to "Alex Bernard",
                "Check in on the trials on Friday" to "Camille Martin"),
            unread = true, keep = true),
        Sample("exemple-r2", "Steering committee", 26.0, 65 * 60, "enregistreur",
            summary = "Quarterly budget and hiring",
            themes = listOf("Budget"),
            passes = mapOf("fast" to "done", "deep" to "queued"),
            queue = 3 to 5,
            lines = listOf(
                Line(0.0, 6.0, "Camille Martin",
                    "The quarterly budget is on track, with room left on travel."),
                Line(7.0, 14.0, "Alex Bernard",
                    "So we can open the two roles planned for the spring."),
                Line(15.0, 21.0, "Camille Martin",
                    "Yes, starting with the project lead role.")
            ),
            todos = listOf("Post the project lead job offer" to "Alex Bernard"),
            unread = true),
        Sample("exemple-r3", "Job interview", 50.0, 21 * 60, "mac",
            summary = "Candidate's background, expectations for the role and next steps",
            themes = listOf("Hiring"),
            passes = mapOf("fast" to "done", "deep" to "done"),
            hints = mapOf("SPEAKER_01" to "candidate"),
            lines = listOf(
                Line(0.0, 5.0, "Camille Martin",
                    "Thank you for coming in. Shall we start with your background?"),
                Line(5.0, 14.0, "SPEAKER_01",
                    "Sure. I spent six years on a product team, three of them leading user trials."),
                Line(14.0, 19.0, "SPEAKER_01",
                    "Now I'm looking for a role closer to the people who use the product.", paraBreak = true),
                Line(21.0, 26.0, "Camille Martin",
                    "Great. Let me walk you through the role, then the next steps.")
            )),
        Sample("exemple-r4", "Customer workshop", 98.0, 45 * 60, "enregistreur",
            summary = "Feedback from three customers on the automatic meeting notes",
            themes = listOf("Customers", "Product"),
            passes = mapOf("fast" to "done", "deep" to "done"),
            lines = listOf(
                Line(0.0, 7.0, "Alex Bernard",
                    "Thanks, everyone. What did you think of the notes sent after the meeting?"),
                Line(8.0, 16.0, "SPEAKER_01",
                    "They were clear. Decisions first, that's what we read first."),
                Line(17.0, 24.0, "SPEAKER_02",
                    "The only thing missing was who does what, and by when."),
                Line(25.0, 30.0, "Alex Bernard",
                    "Noted, we'll add it in the next version.")
            ),
            todos = listOf("Add owners and dates to the meeting notes" to "Alex Bernard"))
    )

    // --- Réponses --------------------------------------------------------

    private fun search(samples: List<Sample>, q: String): String {
        // Blank pieces are dropped, so a query made only of whitespace leaves no needles.
        val needles = q.lowercase().split(*charArrayOf()).filter { it.isNotBlank() }
        // A sample matches only if every needle occurs somewhere in its haystack; with no needles
        // nothing matches, never everything.
        val results = samples.filter { sample ->
            needles.isNotEmpty() && needles.all { sample.haystack().lowercase().contains(it) }
        }
        val body = JsonObject()
        val list = JsonArray()
        // The snippet is the first line containing any needle, falling back to the summary and
        // then to an empty string when only the title matched.
        results.forEach { sample ->
            val line = sample.lines.firstOrNull { l ->
                needles.any { l.text.lowercase().contains(it) }
            }
            val item = JsonObject()
            item.addProperty("", sample.id)
            item.addProperty("snippet", line?.text ?: (sample.summary ?: ""))
            // hits is fixed at 1 for every result, whatever the number of matches.
            item.addProperty("hits", 1)
            list.add(item)
        }
        body.add("results", list)
        return body.toString()
    }

    /**
     * A fixed account that depends neither on the samples nor on the request; only the community
     * name follows the current language.
     */
    private fun account(): String {
        val body = JsonObject()
        body.addProperty("source", "boite")
        val user = JsonObject()
        user.addProperty("name", "Camille Martin")
        user.addProperty("email", "")
        user.addProperty("device_id", "d-demo")
        val avatar = JsonObject()
        avatar.addProperty("initials", "")
        avatar.addProperty("color", "")
        user.add("avatar", avatar)
        body.add("user", user)
        val conclaves = JsonArray()
        val ex = JsonObject()
        ex.addProperty("", "exemple")
        ex.addProperty("name", L.t(R.string.demo_conclave_name))
        ex.addProperty("role", "admin")
        ex.addProperty("active", true)
        ex.addProperty("members", 6)
        ex.addProperty("kind", "boite")
        ex.addProperty("status", "online")
        conclaves.add(ex)
        body.add("conclaves", conclaves)
        body.addProperty("conclave_admin", false)
        body.addProperty("instant_notifications", false)
        return body.toString()
    }

    private fun themes(samples: List<Sample>): String {
        val palette = TagPalette.NAMES
        // flatMap then distinct keeps first-seen order, so a theme shared by two samples, such as
        // Produit in r1 and r4, yields one tag at its first position.
        val distinct = samples.flatMap { it.themes }.distinct()
        val body = JsonObject()
        val tags = JsonArray()
        distinct.forEachIndexed { i, theme ->
            val t = JsonObject()
            t.addProperty("", theme)
            t.addProperty("label", theme)
            // Colors step through the palette three at a time: indices 0, 3, 6, 9 and 12, each
            // taken modulo the palette size. The palette must not be empty, or the modulo throws
            // ArithmeticException.
            t.addProperty("color", palette[(i * 3) % palette.size])
            tags.add(t)
        }
        body.add("tags", tags)
        body.addProperty("can_edit", false)
        return body.toString()
    }
}
