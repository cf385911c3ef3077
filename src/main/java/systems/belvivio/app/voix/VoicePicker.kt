/*
 * Builds the rows of a voice picker from recording data received through VoixApi and formats the
 * text shown for them. fromPicker merges each received voice with the locally stored entry for the
 * same recording and voice id, then works out a readable name, suggestion, origin, block reason
 * and "mine" flag, and drops conversations left with no voices. conversations is a simpler mapping
 * from plain title and name maps. preset picks a tickable key from either result, and the
 * remaining functions turn Voice, Conversation and Excerpt values into display lines. No state is
 * kept beyond compiled regexes, and strings come from L.t.
 */
package systems.belvivio.app.voix

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recordings.Search
import systems.belvivio.app.ui.Durations

/**
 * Choix des voix : conversations, voix et libellés affichés. Logique pure.
 */
object VoicePicker {

    /**
     * Matches the whole string only, in any case, so "speaker_07" is rejected by realName but
     * "SPEAKER_07 bis" is not.
     */
    private val RAW_LABEL = Regex("^SPEAKER_\\d+$", RegexOption.IGNORE_CASE)

    /** Qualifie comment une voix a été nommée. */
    enum class Origin(val key: String, val label: String) {
        // Labels are resolved through L.t once, when the enum class is initialized, so they keep
        // the language that was active at that moment.
        PROFILE("profile", L.t(R.string.voice_picker_reconnue_par_son_profil)),
        MANUAL("manual", L.t(R.string.analyse_activity_nommee_main)),
        SUGGESTION("suggestion", L.t(R.string.voice_picker_suggestion_verifier));

        companion object {
            val KEYS: Set<String> = values().map { it.key }.toSet()
            /**
             * Returns null for a null or unknown key; fromPicker then falls back to MANUAL.
             */
            fun of(key: String?): Origin? = values().firstOrNull { it.key == key }
        }
    }

    /** Un extrait audio jouable : points de lecture dans l'enregistrement d'origine. */
    data class Excerpt(val startSeconds: Int, val text: String, val endSeconds: Int? = null) {
        /** Fenêtre d'écoute, en ms : du début jusqu'à la fin de l'extrait (ou début + 12 s
         *  sans fin valable), la fin étant bornée entre 2 s et 20 s après le début. */
        val playMs: Pair<Int, Int>
            get() {
                // A negative start is clamped to 0. For start 5 with end 3, the end is not after
                // the start, so last = 17, giving (5000, 17000). For start 10 with end 40, 40000
                // is capped at 30000. For start 10 with end 11, 11000 is raised to 12000.
                val from = startSeconds.coerceAtLeast(0) * 1000
                val last = endSeconds?.takeIf { it > startSeconds } ?: (startSeconds + 12)
                return from to (last * 1000).coerceIn(from + 2000, from + 20000)
            }
    }

    /** Une voix à trancher, prête à cocher. `key` l'identifie : enregistrement et voix. */
    data class Voice(
        val recording: String,
        val id: String,
        val label: String,
        val seconds: Int,
        val segments: Int,
        val excerpts: List<Excerpt>,
        /** Motif, si la voix ne peut pas être cochée. */
        val blocked: String? = null,
        /** Le vrai prénom, si la voix a déjà été nommée quelque part. */
        val name: String? = null,
        /** Comment elle a été nommée : profil, main, ou suggestion à vérifier. */
        val origin: Origin? = null,
        /** Piste à vérifier, affichée avec un « ? ». */
        val suggestion: String? = null,
        /** Indice pour reconnaître la voix, affiché avec un « ? » à défaut de suggestion. */
        val hint: String? = null,
        /** Voix de l'utilisateur lui-même : signalée comme telle ou reconnue par son nom. */
        val mine: Boolean = false,
        /** Vient d'un enregistrement scellé. */
        val sealed: Boolean = false,
        /** Position dans la conversation, à partir de 1 (0 si non renseignée). */
        val number: Int = 0,
    ) {
        /**
         * preset compares voices on this pair, so the same voice id in two recordings stays
         * distinct.
         */
        val key: Pair<String, String> get() = recording to id
        val tickable: Boolean get() = blocked == null
    }

    /** Une conversation et ses voix. */
    data class Conversation(
        val recording: String,
        val title: String,
        val at: String?,
        val durationSeconds: Int?,
        val voices: List<Voice>,
        /** Enregistrement scellé. */
        val sealed: Boolean = false,
        /** Des noms ou un titre locaux existent pour elle. */
        val opened: Boolean = false,
    )

    /** Recolle les noms, suggestions et titres locaux aux conversations reçues.
     *  Les conversations sans voix à proposer sont omises. */
    fun fromPicker(
        recordings: List<VoixApi.PickerRecording>,
        local: SealedPicker.Local = SealedPicker.Local(),
        mode: Mode = Mode.Other(null),
    ): List<Conversation> = recordings.mapNotNull { rec ->
            fun clean(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() }

            /**
             * Local entries for this recording, keyed by voice id; an empty map when nothing is
             * stored locally.
             */
            val known = local.voices[rec.recording].orEmpty()
            val repliques = rec.voices.mapIndexedNotNull { i, v ->
                val num = i + 1
                val k = known[v.voice]
                // The received name wins over the local one. realName discards technical labels,
                // so a placeholder such as "SPEAKER_01" received from the server lets a real local
                // name through.
                val name = realName(v.name) ?: realName(k?.name)
                val origin = when {
                    // The origin follows whichever source supplied the name; a missing origin
                    // defaults to MANUAL.
                    realName(v.name) != null -> Origin.of(v.origin) ?: Origin.MANUAL
                    realName(k?.name) != null -> k?.origin ?: Origin.MANUAL
                    else -> null
                }
                // A suggestion is kept only when there is no name, so shown never displays both.
                val suggestion = if (name != null) null else realName(v.suggestion) ?: realName(k?.suggestion)
                val mine = v.mine || namesMe(name, mode.myName)
                // En mode Other, ses propres voix ne sont pas proposées.
                if (mode is Mode.Other && mine) return@mapIndexedNotNull null
                // Received segments are used only when positive, and received excerpts only when
                // non-empty; otherwise the local values apply. The origin becomes SUGGESTION only
                // for an unnamed voice that has a suggestion; an unnamed voice without one gets
                // null.
                Voice(
                    recording = rec.recording,
                    id = v.voice,
                    sealed = rec.sealed,
                    number = num,
                    label = name ?: L.t(R.string.analysis_voix, num),
                    seconds = v.seconds,
                    segments = v.segments.takeIf { it > 0 } ?: k?.segments ?: 0,
                    excerpts = if (v.excerpts.isNotEmpty()) v.excerpts else k?.excerpts ?: emptyList(),
                    blocked = blockedFor(v.blocked, v.profile, mode),
                    name = name,
                    origin = if (name != null) origin else if (suggestion != null) Origin.SUGGESTION else origin,
                    suggestion = suggestion,
                    hint = clean(v.hint) ?: clean(k?.hint),
                    mine = mine,
                )
            }
            /**
             * A conversation vanishes when all its voices were filtered out, for example in Other
             * mode when every voice is the user's. opened is true as soon as any local entry
             * exists, even an empty one.
             */
            if (repliques.isEmpty()) null else Conversation(
                recording = rec.recording,
                title = clean(rec.displayTitle) ?: clean(local.titles[rec.recording]) ?: clean(rec.title) ?: L.t(R.string.analyse_activity_enregistrement),
                at = rec.at,
                durationSeconds = rec.durationSeconds,
                voices = repliques,
                sealed = rec.sealed,
                opened = local.voices.containsKey(rec.recording) || local.titles.containsKey(rec.recording),
            )
        }

    /** Le libellé affiché d'une voix : son nom, sinon son libellé suivi de la piste à vérifier. */
    fun shown(v: Voice): String = when {
        // A suggestion takes precedence over a hint. With label "Voix 2" and suggestion "Marie",
        // the result is "Voix 2 · Marie ?".
        v.name != null -> v.name
        v.suggestion != null -> "${v.label} \u00b7 ${v.suggestion} ?"
        v.hint != null -> "${v.label} \u00b7 ${v.hint} ?"
        else -> v.label
    }

    /** Le vrai prénom d'une voix, s'il est lisible. Tout ce qui ressemble
     *  à un libellé technique (SPEAKER_00, Voix 1, Speaker 2 · …) est écarté. */
    fun realName(name: String?): String? {
        val n = name?.trim() ?: return null
        if (n.isEmpty()) return null
        if (RAW_LABEL.matches(n)) return null
        // Unlike RAW_LABEL, this check is case-sensitive and also covers suffixed labels. "Voix 3
        // · Paul" returns null, while "Voix" alone, having no digits, is returned as a name.
        if (n.matches(Regex("^(Voix|Speaker) \\d+( \u00b7 .*)?$"))) return null
        return n
    }

    /**
     * Keeps every recording that has at least one voice. Nothing is filtered as the user's own,
     * and the voices carry no name, origin or suggestion. Each label is the first readable value
     * among the voice's label, its name and the names map entry, falling back to "Voix n".
     */
    fun conversations(
        recordings: List<VoixApi.RecordingVoices>,
        titles: Map<String, String> = emptyMap(),
        names: Map<String, Map<String, String>> = emptyMap(),
    ): List<Conversation> = recordings
        .filter { it.voices.isNotEmpty() }
        .map { rec ->
            fun clean(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() }

            Conversation(
                recording = rec.recording,
                title = clean(rec.displayTitle)
                    ?: clean(titles[rec.recording])
                    ?: clean(rec.title)
                    ?: L.t(R.string.analyse_activity_enregistrement),
                at = rec.at,
                durationSeconds = rec.durationSeconds,
                voices = rec.voices.mapIndexed { i, v ->
                    val num = i + 1
                    Voice(
                        recording = rec.recording,
                        id = v.voice,
                        label = realName(v.label)
                            ?: realName(v.name)
                            ?: realName(names[rec.recording]?.get(v.voice))
                            ?: L.t(R.string.analysis_voix, num),
                        seconds = v.seconds,
                        segments = v.segments,
                        excerpts = v.excerpts,
                        blocked = v.blocked,
                    )
                },
            )
        }

    /** Préréglage du choix : la clé demandée si cette voix existe et peut être cochée, sinon `null`. */
    fun preset(
        conversations: List<Conversation>,
        recording: String?,
        voice: String?,
    ): Pair<String, String>? {
        // Returns the first voice across all conversations with this key, and only if it is
        // tickable, so a blocked or unknown voice yields null.
        if (recording == null || voice == null) return null
        val key = recording to voice
        return conversations.flatMap { it.voices }
            .firstOrNull { it.key == key && it.tickable }
            ?.key
    }

    /**
     * Anything under 30 seconds reads as "less than 1 min". Longer durations are formatted by
     * Durations.minutes.
     */
    fun duration(seconds: Int): String =
        if (seconds < 30) L.t(R.string.voice_picker_moins_1_min) else Durations.minutes(seconds.toDouble())

    /** Horloge lisible d'un point de lecture : 01:23, ou 1:02:30 passé l'heure. */
    fun clock(seconds: Int): String {
        // Examples: 83 gives "01:23", 3750 gives "1:02:30" (hours unpadded), and a negative value
        // gives "00:00".
        val s = seconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val r = s % 60
        fun two(x: Int) = x.toString().padStart(2, '0')
        return if (h > 0) "$h:${two(m)}:${two(r)}" else "${two(m)}:${two(r)}"
    }

    /**
     * Only exactly 1 uses the singular form; 0 uses the plural.
     */
    fun lines(n: Int): String =
        if (n == 1) L.t(R.string.voice_picker_1_replique) else L.t(R.string.voice_picker_repliques, n)

    /**
     * Vrai si le nom de la voix désigne l'utilisateur : noms égaux, ou le premier mot
     * de l'un égal à l'autre (après normalisation par [Search.fold] et des espaces).
     */
    fun namesMe(voice: String?, me: String?): Boolean {
        // Both names are normalized by Search.fold, trimmed, and runs of whitespace are collapsed,
        // so spacing differences never matter.
        val v = Search.fold(voice).trim().replace(Regex("\\s+"), " ")
        val m = Search.fold(me).trim().replace(Regex("\\s+"), " ")
        if (v.isEmpty() || m.isEmpty()) return false
        // A voice named "marie" matches the user "marie dupont" through the user's first word.
        if (v == m || v == m.split(" ")[0]) return true
        // Un nom d'un seul mot n'égale que le premier mot de la voix.
        return !m.contains(" ") && v.split(" ")[0] == m
    }

    /**
     * Motif de blocage : celui reçu, sinon le profil auquel la voix appartient déjà.
     */
    fun blockedFor(blocked: String?, profile: String?, mode: Mode): String? {
        // A reason received with the voice takes priority. Otherwise a voice that already belongs
        // to a profile is blocked, and a voice with no profile stays tickable.
        if (blocked != null) return blocked
        val p = profile ?: return null
        val myName = mode.myName
        // The user's own profile gets its own wording; any other profile is named in the message.
        return if (myName != null && (p == myName || namesMe(p, myName))) L.t(R.string.voice_picker_deja_dans_votre_profil)
        else L.t(R.string.voice_picker_deja_dans_profil, p)
    }

    /** Pour qui se fait le choix ; `myName` sert à reconnaître ses propres voix. */
    sealed class Mode {
        /**
         * In fromPicker, Other drops the user's own voices, while Me keeps them. blockedFor treats
         * both modes alike.
         */
        abstract val myName: String?
        /** Choix pour soi. */
        data class Me(override val myName: String?) : Mode()
        /** Choix pour un autre : ses propres voix sont exclues. */
        data class Other(override val myName: String?) : Mode()
    }

    /** Ligne d'une voix : son motif de blocage, sinon son détail. */
    fun voiceLine(v: Voice): String = v.blocked ?: voiceDetail(v)

    /** Durée et nombre de répliques de la voix. */
    fun voiceDetail(v: Voice): String = listOfNotNull(
        duration(v.seconds),
        v.segments.takeIf { it > 0 }?.let { lines(it) },
    ).joinToString(" \u00b7 ")

    /** Une ligne de sous-titre pour la liste : date · durée · voix · choisies. */
    fun meta(c: Conversation, date: String?, chosen: Int = 0): String = listOfNotNull(
        date,
        c.durationSeconds?.takeIf { it > 0 }?.let { duration(it) },
        if (c.voices.size == 1) L.t(R.string.voice_picker_1_voix) else L.t(R.string.analyse_activity_voix, c.voices.size),
        chosen.takeIf { it > 0 }?.let { if (it == 1) "1 choisie" else L.t(R.string.voice_picker_choisies, it) },
    ).joinToString(" \u00b7 ")

    /** Résumé des voix choisies : nombre, répliques et durée totale. */
    fun summary(chosen: List<Voice>): String {
        // An empty selection short-circuits to a fixed message, so the sums below never run on an
        // empty list.
        if (chosen.isEmpty()) return L.t(R.string.voice_picker_aucune_voix_choisie)
        // The totals are summed before formatting. Two voices of 20 s and 25 s give 45 s, which
        // shows as minutes even though each voice alone would read as under 1 min. The lines part
        // is omitted when the total is 0, but the duration is always shown.
        val segments = chosen.sumOf { it.segments }
        return listOfNotNull(
            if (chosen.size == 1) L.t(R.string.voice_picker_1_voix_choisie) else L.t(R.string.voice_picker_voix_choisies, chosen.size),
            segments.takeIf { it > 0 }?.let { lines(it) },
            duration(chosen.sumOf { it.seconds }),
        ).joinToString(" \u00b7 ")
    }

    /** Ligne citable d'un extrait : horloge, puis la phrase entre guillemets. */
    fun quote(e: Excerpt): String = "${clock(e.startSeconds)}  \u00ab\u00a0${e.text}\u00a0\u00bb"
}
