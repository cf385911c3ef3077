package systems.belvivio.app.analyse

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recorder.SpeakerHints

/**
 * Разбор результата анализа записи: сегменты, голоса, задачи, темы и арка переговоров.
 */
object Analysis {
    /** Внутренняя метка спикера (SPEAKER_00, SPEAKER_01…). */
    private val SPEAKER = Regex("^SPEAKER_(\\d+)\$")

    /** Метка спикера: "Speaker N" для английского языка, иначе локализованная строка. */
    fun voiceName(name: String, language: String? = null, hint: String? = null): String {
        // A name that does not match SPEAKER_ followed by digits is returned unchanged, and its
        // hint is not applied.
        val m = SPEAKER.find(name) ?: return name
        // Example: "SPEAKER_00" becomes 1 and "SPEAKER_04" becomes 5.
        val n = m.groupValues[1].toInt() + 1 // пользователь считает с единицы
        // Any code starting with "en" in any case, such as "EN-gb", picks the English form; a null
        // language picks the localized string.
        val base = if (language?.lowercase()?.startsWith("en") == true) "Speaker $n" else L.t(R.string.analysis_voix, n)
        // Подсказка для голоса передаётся в SpeakerHints.label вместе с меткой.
        return SpeakerHints.label(base, hint)
    }

    /**
     * Заголовок: название записи в приоритете, затем заголовок анализа, если он задан, иначе «Analyse».
     */
    fun shownTitle(fromRecording: String?, c: Conversation?): String {
        // Trimming makes a blank recording name count as absent.
        val own = fromRecording?.trim()
        if (!own.isNullOrEmpty()) return own
        val theme = c?.title
        // Comparing against UNTITLED skips the default title that from stores when the JSON has
        // none, so "Analyse" is shown instead.
        if (theme != null && theme != UNTITLED) return theme
        return "Analyse"
    }

    /** Заголовок по умолчанию, когда в анализе его нет. */
    val UNTITLED: String get() = L.t(R.string.analyse_activity_enregistrement)

    /** Разбирает JSON анализа; берёт вложенный объект «transcript», если он есть. Выбрасывает исключение при плохом JSON. */
    fun parse(json: String): Conversation {
        // asJsonObject throws when the root is valid JSON but not an object.
        val root = JsonParser.parseString(json).asJsonObject
        // When "transcript" is missing or not an object, the root itself is read as the
        // transcript.
        val t = root.get("transcript")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
        return from(t)
    }

    /**
     * Yields null for absent, non-primitive or blank values, and otherwise returns the trimmed
     * text.
     */
    private fun str(o: JsonObject, k: String): String? =
        o.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Only numeric primitives count, so a quoted number such as "3.5" yields null.
     */
    private fun num(o: JsonObject, k: String): Double? =
        o.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble

    /**
     * A missing or non-array field gives an empty list, and non-object items are dropped silently.
     */
    private fun objects(o: JsonObject, k: String): List<JsonObject> =
        o.get(k)?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject }
            .orEmpty()

    /** Нормализует уже распакованный transcript без повторной сериализации. */
    fun from(t: JsonObject): Conversation {
        // Segments keep their JSON order, and both turn counting and phase filtering depend on
        // that order.
        val segments = objects(t, "segments").map { o ->
            val start = num(o, "start") ?: 0.0
            // A missing end falls back to start, which gives a zero-length segment.
            Segment(
                start = start,
                end = num(o, "end") ?: num(o, "start") ?: 0.0,
                speaker = str(o, "speaker") ?: L.t(R.string.analysis_voix_2),
                text = str(o, "text") ?: "",
                // Ключ диаризации голоса.
                key = str(o, "speaker_id"),
            )
        }
        // Записи распознавания голосов по имени (или id): время речи, балл и кандидаты.
        val records = objects(t, "speakers").associateBy { str(it, "name") ?: str(it, "id") ?: "" }
        // associateBy keeps the last record for a duplicate name, and records without a name or id
        // share the empty key. Candidates without a name are dropped, and only the first three are
        // kept.
        val candidates = records.mapValues { (_, rec) ->
            objects(rec, "candidates").mapNotNull { c ->
                val who = str(c, "name") ?: return@mapNotNull null
                Candidate(who, num(c, "score"))
            }.take(3)
        }
        val language = str(t, "language")
        // Подсказки по голосам: ключ — метка голоса, значение — непустая строка.
        val hints = t.get("speaker_hints")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()
            ?.mapNotNull { (id, v) -> id to (v.takeIf(JsonElement::isJsonPrimitive)?.asString?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null) }
            ?.toMap().orEmpty()

        val todos = (objects(t, "todos").ifEmpty { objects(t, "todo_proposals") }).mapNotNull { o ->
            Todo(text = str(o, "text") ?: return@mapNotNull null, owner = str(o, "owner"), due = str(o, "due"))
        }
        // Passages missing either bound, or with end at or before start (for example 30 to 30),
        // are dropped.
        val themes = objects(t, "passages").mapNotNull { o ->
            val s = num(o, "start") ?: return@mapNotNull null
            val e = num(o, "end") ?: return@mapNotNull null
            if (e <= s) return@mapNotNull null
            Theme(start = s, end = e, domain = str(o, "domain"), topic = str(o, "topic"))
        }
        // An explicit duration_s wins, then the latest segment end, then 0, which makes arc return
        // no phases.
        val duration = num(t, "duration_s") ?: segments.maxOfOrNull { it.end } ?: 0.0
        val projects = t.get("projects")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.takeIf(JsonElement::isJsonPrimitive)?.asString } ?: emptyList()

        // Measured time and score are keyed by record name. Candidates are attached afterwards by
        // the raw speaker name, only when the list is non-empty.
        val speakers = speakingTime(
            segments,
            records.mapValues { (_, rec) -> (num(rec, "speech_s") to num(rec, "score")) },
            language,
            hints,
        ).map { sp -> candidates[sp.name]?.takeIf { it.isNotEmpty() }?.let { sp.copy(candidates = it) } ?: sp }

        return Conversation(
            title = str(t, "title") ?: UNTITLED,
            summary = str(t, "summary"),
            todos = todos,
            duration = duration,
            segments = segments,
            speakers = speakers,
            themes = themes,
            phases = arc(segments, themes, duration),
            projects = projects,
        )
    }

    /**
     * Время речи по голосам: сумма длительностей сегментов и число ходов. Измеренное время речи,
     * если оно больше нуля, заменяет время по сегментам. Результат отсортирован по убыванию секунд.
     */
    fun speakingTime(
        segments: List<Segment>,
        measured: Map<String, Pair<Double?, Double?>> = emptyMap(),
        language: String? = null,
        hints: Map<String, String> = emptyMap(),
    ): List<Speaker> {
        // The insertion order is first appearance; the stable sort keeps that order for speakers
        // with equal seconds.
        val seconds = LinkedHashMap<String, Double>()
        val turns = HashMap<String, Int>()
        var prev: String? = null
        for (s in segments) {
            // Segments with end before start add nothing instead of subtracting.
            seconds[s.speaker] = (seconds[s.speaker] ?: 0.0) + (s.end - s.start).coerceAtLeast(0.0)
            // A turn starts whenever the speaker differs from the previous segment, so A, A, B, A
            // gives A two turns and B one.
            if (s.speaker != prev) turns[s.speaker] = (turns[s.speaker] ?: 0) + 1
            prev = s.speaker
        }
        // Голоса из распознавания без сегментов добавляются с нулём, если у них есть измеренное время речи.
        for ((name, voice) in measured) {
            // Records with an empty name, or with zero or missing measured time, are not added as
            // silent voices.
            if (name.isNotEmpty() && name !in seconds && (voice.first ?: 0.0) > 0.0) seconds[name] = 0.0
        }
        // Измеренное время (если больше нуля) имеет приоритет над временем сегментов.
        val rows = seconds.map { (name, sec) ->
            val mine = measured[name]
            // A measured value of 0 or null keeps the segment sum.
            val measuredSec = mine?.first?.takeIf { it > 0.0 }
            Triple(name, measuredSec ?: sec, mine?.second)
        }
        // A total of 0 becomes 1 to avoid division by zero, which makes every share 0. Otherwise
        // shares use the chosen seconds and add up to 1.
        val total = rows.sumOf { it.second }.takeIf { it > 0.0 } ?: 1.0
        return rows.map { (name, sec, score) ->
            Speaker(name, voiceName(name, language, hints[name]), sec, sec / total, turns[name] ?: 0, score)
        }.sortedByDescending { it.seconds }
    }

    /**
     * Арка переговоров: режет запись на фазы по темам бэкенда и даёт каждой роль и плотность.
     * Если тем меньше двух, запись делится на [slices] равных отрезков.
     */
    fun arc(segments: List<Segment>, themes: List<Theme>, duration: Double, slices: Int = 5): List<Phase> {
        if (duration <= 0.0 || segments.isEmpty()) return emptyList()
        // With fewer than two themes, the recording is cut into equal slices. For example, 600 s
        // and 5 slices give 0–120, 120–240 and so on, and a single theme lends its domain and
        // topic to every slice.
        val parts = if (themes.size >= 2) themes else List(slices) { i ->
            val w = duration / slices
            val d = themes.firstOrNull()
            Theme(i * w, (i + 1) * w, d?.domain, d?.topic)
        }
        return parts.mapIndexed { i, th ->
            val phase = segments.filter { it.start >= th.start - 0.01 && it.start < th.end }
            // Turns restart in each phase, so its first segment is always one turn.
            val turns = phase.fold(0 to null as String?) { (t, prev), s -> (if (s.speaker != prev) t + 1 else t) to s.speaker }.first
            val voices = phase.map { it.speaker }.toSet().size
            // The 0.25-minute floor limits short phases. For example, 2 turns in 6 s give 2 / 0.25
            // = 8.0, while 6 turns in 2 minutes give 3.0.
            val minutes = ((th.end - th.start) / 60.0).coerceAtLeast(0.25)
            // Rounded to one decimal place.
            val intensity = Math.round(turns / minutes * 10) / 10.0
            val text = phase.joinToString(" ") { it.text }
            // Position is checked before text, so only middle phases can be tagged as decision or
            // exchange. A single phase is both first and last and gets "ouverture".
            val role = when {
                i == 0 -> "ouverture"
                i == parts.lastIndex -> L.t(R.string.analysis_cloture)
                DECISION.containsMatchIn(text) -> L.t(R.string.analysis_decision)
                voices >= 2 && intensity >= 3 -> L.t(R.string.analysis_echange)
                else -> L.t(R.string.analysis_expose)
            }
            Phase(th.start, th.end, th.topic, th.domain, role, intensity, voices)
        }
    }

    /** Маркеры фразы решения. */
    private val DECISION = Regex(
        "\\b(on d[ée]cide|d[ée]cid[ée]|c'est acté|on part sur|valid[ée]|d'accord pour|il faut que|à faire|on fait|prochaine étape|next step)",
        RegexOption.IGNORE_CASE,
    )

    /** Один кандидат системы распознавания. [score] — доля 0..1 или null. */
    data class Candidate(val name: String, val score: Double?) {
        // A score of 0.873 gives "87 %".
        val percent: String? get() = score?.let { "${Math.round(it * 100)} %" }
    }

    /** Голос переговоров: время речи, доля, число ходов и кандидаты распознавания. */
    data class Speaker(
        val name: String, val shown: String,
        /** Секунды речи. */
        val seconds: Double, val share: Double, val turns: Int,
        /** Балл распознавания; [recognized] — есть ли он. */
        val score: Double?, val candidates: List<Candidate> = emptyList(),
    ) {
        /**
         * True whenever the record supplied a score, including 0.
         */
        val recognized: Boolean get() = score != null
        /** Голос с внутренней меткой SPEAKER_N, без имени. */
        val unnamed: Boolean get() = name.matches(SPEAKER)
    }
    /**
     * key holds the diarization id from "speaker_id", which colors prefer over the name.
     */
    data class Segment(val start: Double, val end: Double, val speaker: String, val text: String, val key: String? = null)
    data class Theme(val start: Double, val end: Double, val domain: String?, val topic: String?)
    /**
     * voices counts the distinct speaker labels among the phase's segments.
     */
    data class Phase(
        val start: Double, val end: Double, val topic: String?, val domain: String?,
        /** Роль фазы в арке. */
        val role: String, /** ходов в минуту. */ val intensity: Double, val voices: Int,
    )
    data class Todo(val text: String, val owner: String?, val due: String?)
    /** Итог анализа записи. */
    data class Conversation(
        val title: String, val summary: String?, val todos: List<Todo>,
        val duration: Double, val segments: List<Segment>,
        val speakers: List<Speaker>, val themes: List<Theme>, val phases: List<Phase>, val projects: List<String>,
    ) {
        /** Цвета голосов: метка сегмента (ключ или имя) → цвет из VoiceColors; спикеры без сегментов — по имени. */
        private val colors: Map<String, Int> by lazy {
            // Each name maps to a color id: the key of its first segment, or the name when that
            // segment has none. Speakers without segments map to their own name.
            val labels = LinkedHashMap<String, String>()
            for (s in segments) labels.putIfAbsent(s.speaker, s.key ?: s.speaker)
            for (p in speakers) labels.putIfAbsent(p.name, p.name)
            // The palette is assigned over ids in first-appearance order and then re-keyed by
            // name, so color() looks up names; the map is built once, on first use.
            VoiceColors.of(labels.values)
                .mapValues { (_, c) -> c.toInt() }
                .let { byId -> labels.mapValues { (_, id) -> byId.getValue(id) } }
        }

        /** Цвет голоса; по умолчанию — первый цвет палитры. */
        fun color(name: String): Int = colors[name] ?: VoiceColors.at(0)
    }
}
