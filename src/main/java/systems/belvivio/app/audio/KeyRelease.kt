/*
 * Handles server requests asking this phone to hand over the data key of one or more audio
 * objects. parse validates each request from JSON. decide uses facts supplied by the caller to
 * choose whether the request goes out on its own, waits for the member, or is refused. body opens
 * each object's key with the member's private key and rewraps it for the request's public key,
 * bound to the reference built by releaseRef. run drives that sequence over a listed batch, sends
 * each body through the post callback and tallies the result. The remaining functions only build
 * display text, and the object keeps no mutable state.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonObject
import java.time.OffsetDateTime
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.notices.Notices
import systems.belvivio.app.recordings.RecordingStats
import systems.belvivio.app.recordings.Recordings
import systems.belvivio.audio.AudioEnvelope

object KeyRelease {
    /**
     * releasePath and declinePath append the request id and an action segment to this path, for
     * example LIST_PATH/kr-…/release.
     */
    const val LIST_PATH = "/api/conclave/key-requests"

    const val DEFAULT_TITLE = "Enregistrement"

    /** Nom d'entrée passé à l'enveloppe quand la clé est réemballée. */
    const val ENTRY_NAME = "job"

    /** Les lignes d'explication montrées la première fois. */
    val FIRST_TIME get() = listOf(
        L.t(R.string.key_release_conclave_ne_garde_plus_cle),
        L.t(R.string.key_release_ce_telephone_prete_pour_tache),
        L.t(R.string.key_release_chaque_pret_est_note_ici),
    )

    /** Les usages connus, dans l'ordre d'affichage. */
    val PURPOSES = listOf("transcribe", "voiceprint", "playback", "merge", "text-task")

    /** Préfixe de la référence liée à chaque clé relâchée. */
    const val PREFIX = "job-release/1"

    /**
     * Ids must be "kr-" followed by exactly 16 lowercase hex digits, so uppercase hex makes parse
     * drop the whole request.
     */
    private val ID = Regex("^kr-[0-9a-f]{16}$")

    // audio, audio:<n>, ou le nom d'un objet annexe.
    private val OBJECT = Regex("^(audio|audio:\\d{1,2}|[a-z][a-z0-9_.-]{0,40})$")

    /**
     * One object named by a request: ref is the reference its envelope must carry, and recording
     * is only checked when the purpose is merge.
     */
    data class Target(
        val name: String,
        val ref: String,
        val envelope: JsonObject,
        val recording: String? = null,
    )

    /**
     * recordings defaults to a one-element list holding recording, so code that counts or lists
     * recordings always sees at least one.
     */
    data class Request(
        val id: String,
        val recording: String,
        val purpose: String,
        val origin: String,
        val objects: List<Target>,
        val keyPublic: String,
        val expiresAt: String,
        /** Le palier demandé ("fast", "deep") ou null. */
        val mode: String? = null,
        /** Demande prioritaire. */
        val priority: Boolean = false,
        /** Passage travaillé avec son contexte. */
        val context: Boolean = false,
        /** Moment de l'enregistrement (optionnel). */
        val recordingAt: String? = null,
        /** Durée en secondes (optionnelle). */
        val durationS: Double? = null,
        /** Tous les enregistrements concernés ; par défaut [recording]. */
        val recordings: List<String> = listOf(recording),
    ) {
        /** Le moment enregistré en millisecondes epoch (null si absent). */
        val recordingAtMs: Long? get() = recordingAt?.let { Recordings.parseDate(it) }

        /** L'échéance en millisecondes epoch (null si l'horodatage est illisible). */
        val expiresAtMs: Long? get() = runCatching {
            // OffsetDateTime.parse needs an offset in the text. A timestamp without one throws,
            // runCatching turns that into null, decide then refuses the request and expiresLabel
            // shows it as expired.
            OffsetDateTime.parse(expiresAt).toInstant().toEpochMilli()
        }.getOrNull()
    }

    /**
     * In run, RELEASE sends the rewrapped keys at once, ASK puts the request in the waiting list
     * and REFUSE only increments the refused count.
     */
    enum class Decision { RELEASE, ASK, REFUSE }

    /** Les faits que l'appelant lit localement : l'arbitre ne fait lui-même aucune
     *  entrée/sortie. */
    data class Facts(
        val mine: Boolean,
        val intentAtMs: Long? = null,
        val uploadedAtMs: Long? = null,
        /** Ce téléphone détient-il la version complète (null si inconnu). */
        val hasFullVersion: Boolean? = null,
        /** Sorties automatiques déjà consenties pour cet enregistrement précis. */
        val autoReleasesForRecording: Int = 0,
        /** Le membre autorise les demandes d'avance. */
        val alwaysAllow: Boolean = false,
        /** Sorties automatiques déjà faites aujourd'hui, tous enregistrements confondus. */
        val releasedToday: Int = 0,
    )

    /** Le bilan d'un tour de traitement des demandes. */
    data class Outcome(
        val released: Int,
        val waiting: List<Request>,
        val refused: Int,
        val failed: Int,
    )

    fun releasePath(id: String): String = "$LIST_PATH/$id/release"

    fun declinePath(id: String): String = "$LIST_PATH/$id/decline"

    /** Lit une demande du serveur ; null si un champ manque ou est invalide. */
    fun parse(o: JsonObject): Request? {
        // Each failed check returns null for the whole request. Because map is inline, the return
        // inside its lambda leaves parse itself, so one bad object or one bad recordings entry
        // rejects the entire request.
        val id = o.str("id")?.takeIf { ID.matches(it) } ?: return null
        val objects = o["objects"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { element ->
            val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return null
            val envelope = obj["envelope"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
            val name = obj.str("object")?.takeIf { OBJECT.matches(it) } ?: return null
            val ref = obj.str("ref") ?: return null
            Target(name, ref, envelope, obj.str("recording"))
        } ?: return null
        // An objects array that is present but empty is rejected as well.
        if (objects.isEmpty()) return null
        val detail = o["detail"]?.takeIf { it.isJsonObject }?.asJsonObject
        val recording = o.str("recording") ?: return null
        val purpose = o.str("purpose") ?: return null
        // Every recordings entry must be a non-empty string. A missing array falls back to the
        // single recording, while an empty array stays empty.
        val recordings = o["recordings"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { element ->
            element.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotEmpty() } ?: return null
        } ?: listOf(recording)
        // merge : chaque objet doit appartenir à un enregistrement du lot.
        if (purpose == "merge") {
            // For merge, the main recording must be part of the batch, and every object must name
            // its recording and be called "audio.<rec>" or start with "audio.<rec>.". For rec
            // "r1", "audio.r1" and "audio.r1.2" pass but "audio.r12" fails.
            if (recording !in recordings) return null
            val allInBatch = objects.all { target ->
                val rec = target.recording
                rec != null && rec in recordings &&
                    (target.name == "audio.$rec" || target.name.startsWith("audio.$rec."))
            }
            if (!allInBatch) return null
        }
        // A missing or empty origin becomes "conclave", so only an explicit "member" can open the
        // intent window in decide.
        val origin = o.str("origin") ?: "conclave"
        // The public key is read from the nested field key.public.
        val keyPublic = o["key"]?.takeIf { it.isJsonObject }?.asJsonObject?.str("public") ?: return null
        val expiresAt = o.str("expires_at") ?: return null
        val mode = detail?.str("mode")
        // Each flag is true only when the detail field is the JSON boolean true; the string "true"
        // or a missing detail object gives false.
        val priority = detail?.flag("priority") == true
        val context = detail?.flag("context") == true
        val recordingAt = o.str("recording_at")
        // The duration is kept only when it is a JSON number strictly greater than zero; zero or a
        // negative value becomes null.
        val durationS = o["recording_duration_s"]
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asDouble
            ?.takeIf { it > 0.0 }
        return Request(
            id, recording, purpose, origin, objects, keyPublic, expiresAt,
            mode, priority, context, recordingAt, durationS, recordings,
        )
    }

    /** La référence liée à la clé relâchée : préfixe et champs de la demande,
     *  séparés par « | ». */
    fun releaseRef(r: Request, obj: String): String {
        // obj must name one of the request's objects, otherwise an IllegalArgumentException is
        // thrown.
        val target = r.objects.firstOrNull { it.name == obj }
            ?: throw IllegalArgumentException("objet hors de la demande")
        val fields = listOf(r.id, r.purpose, r.recording, obj, target.ref, r.expiresAt)
        // No field may be empty or contain '|', so the joined reference splits back into exactly
        // seven parts: PREFIX|id|purpose|recording|obj|ref|expiresAt. require throws
        // IllegalArgumentException otherwise.
        require(fields.all { it.isNotEmpty() && '|' !in it }) {
            L.t(R.string.key_release_champ_vide_ou_separateur_dans)
        }
        return (listOf(PREFIX) + fields).joinToString("|")
    }

    /** Réemballe la clé d'un objet pour la clé publique de la demande. */
    fun wrap(r: Request, obj: String, dek: ByteArray, ephemeral: ByteArray? = null, nonce: ByteArray? = null): JsonObject {
        // The recipient is bound to the same reference as releaseRef, which ties the rewrapped key
        // to this request, this object and this expiry.
        val recipientKey = AudioEnvelope.unb64u(r.keyPublic)
        val ref = releaseRef(r, obj)
        // The caller-given ephemeral and nonce are used only when both are present; body always
        // calls wrap without them.
        val recipient = if (ephemeral != null && nonce != null) {
            AudioEnvelope.wrap(dek, recipientKey, ref, ENTRY_NAME, ephemeral, nonce)
        } else {
            AudioEnvelope.wrap(dek, recipientKey, ref, ENTRY_NAME)
        }
        return AgentCatchUp.entryOf(recipient!!)
    }

    /** Le corps de la réponse : la clé de chaque objet, réemballée pour la demande ;
     *  null si un objet ne s'ouvre pas. */
    fun body(r: Request, memberPrivate: ByteArray): JsonObject? {
        val wraps = JsonObject()
        for (target in r.objects) {
            // The envelope's own ref must equal the target's ref. If it doesn't, or if unwrapping
            // throws or yields null, the whole body is null, so one failing object cancels every
            // object of the request.
            if (target.envelope.str("ref") != target.ref) return null
            val dek = runCatching {
                AudioEnvelope.unwrap(AudioSeal.recipientsOf(target.envelope), target.ref, memberPrivate)
            }.getOrNull() ?: return null
            // The plain key is zeroed in finally even when wrap throws. Such an exception, for
            // example from releaseRef's require, goes up to the caller instead of becoming null.
            try {
                wraps.add(target.name, wrap(r, target.name, dek))
            } finally {
                dek.fill(0)
            }
        }
        // The body's shape is {"wraps": {objectName: entry, …}}, with one entry per object in
        // request order.
        return JsonObject().apply { add("wraps", wraps) }
    }

    /** Fenêtre après une action du membre pendant laquelle sa demande sort seule. */
    const val INTENT_MS = 10 * 60 * 1000L

    /** Après l'envoi, durée pendant laquelle une transcription peut sortir seule. */
    const val FIRST_PASS_MS = 7 * 24 * 60 * 60 * 1000L

    /** Nombre maximal de sorties automatiques de transcription par enregistrement. */
    const val FIRST_PASS_MAX = 2

    /** Freinage d'une approbation permanente : après 50 sorties dans la journée,
     *  plus rien ne sort tout seul. */
    const val DAILY_MAX = 50

    /** Décide si une demande sort seule, attend le membre ou est refusée. */
    fun decide(r: Request, f: Facts, nowMs: Long): Decision {
        // Checks run in a fixed order: the request must be the member's, its expiry readable and
        // strictly later than now, and an expiry equal to now is refused. Then three release rules
        // are tried in turn, and if none applies the member is asked.
        if (!f.mine) return Decision.REFUSE
        val expires = r.expiresAtMs ?: return Decision.REFUSE
        if (expires <= nowMs) return Decision.REFUSE
        // Demande du membre, peu après son action.
        if (r.origin == "member" && f.intentAtMs != null) {
            val age = nowMs - f.intentAtMs
            if (age in 0..INTENT_MS) return Decision.RELEASE
        }
        // Première transcription après l'envoi, limitée par enregistrement.
        if (r.purpose == "transcribe" && f.hasFullVersion == false && f.uploadedAtMs != null) {
            val age = nowMs - f.uploadedAtMs
            if (age in 0..FIRST_PASS_MS && f.autoReleasesForRecording < FIRST_PASS_MAX) return Decision.RELEASE
        }
        // Approbation permanente, freinée au compte quotidien.
        if (f.alwaysAllow && f.releasedToday < DAILY_MAX) return Decision.RELEASE
        return Decision.ASK
    }

    /** Traite une liste de demandes : relâche, met en attente ou refuse chacune. */
    fun run(
        listed: JsonObject,
        memberPrivate: ByteArray,
        facts: (Request) -> Facts,
        nowMs: Long,
        post: (Request, JsonObject) -> Boolean,
        released: (Request) -> Unit = {},
    ): Outcome {
        // A missing or non-array "requests" field yields an outcome with every count at zero.
        val requests = listed["requests"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return Outcome(0, emptyList(), 0, 0)
        val waiting = ArrayList<Request>()
        var releasedCount = 0
        var refused = 0
        var failed = 0
        for (element in requests) {
            // Elements that are not objects or fail parse are counted as refused and nothing is
            // sent for them.
            val request = element.takeIf { it.isJsonObject }?.asJsonObject?.let { parse(it) }
            if (request == null) {
                refused++
                continue
            }
            // facts is called once per parsed request, in list order.
            when (decide(request, facts(request), nowMs)) {
                Decision.REFUSE -> refused++
                Decision.ASK -> waiting.add(request)
                Decision.RELEASE -> {
                    // A null body, or one whose building throws, counts as refused. A post that
                    // throws or returns false counts as failed. Only true counts as released and
                    // triggers the released callback.
                    val body = runCatching { body(request, memberPrivate) }.getOrNull()
                    when {
                        body == null -> refused++
                        runCatching { post(request, body) }.getOrDefault(false) -> {
                            releasedCount++
                            released(request)
                        }
                        else -> failed++
                    }
                }
            }
        }
        return Outcome(releasedCount, waiting, refused, failed)
    }

    val WAITING_MINE: String get() = L.t(R.string.key_release_attente_votre_telephone)

    val WAITING_AUTHOR: String get() = L.t(R.string.key_release_attente_telephone_lauteur)

    /**
     * True only when waiting_key is present and is a JSON object.
     */
    fun waitingOf(obj: JsonObject): Boolean = obj["waiting_key"]?.takeIf { it.isJsonObject } != null

    /** Texte d'une demande expirée. */
    val EXPIRED: String get() = L.t(R.string.key_release_demande_expiree_relancez_transcription)

    fun waitingLabel(mine: Boolean): String = if (mine) WAITING_MINE else WAITING_AUTHOR

    /** La ligne qui compte les demandes en attente. */
    fun waitingLine(waiting: Int): String = when {
        // Zero or negative counts give the "none waiting" text, and exactly 1 gives the singular
        // text.
        waiting <= 0 -> L.t(R.string.key_release_aucune_demande_attente)
        waiting == 1 -> L.t(R.string.key_release_1_demande_attente)
        else -> L.t(R.string.key_release_demandes_attente, waiting)
    }

    /** Le titre de la notification, selon le nombre d'enregistrements. */
    fun bellTitle(recordings: Int): String = if (recordings == 1) {
        // Only exactly 1 takes the singular form; every other count, including 0, takes the plural
        // form with the number.
        L.t(R.string.key_release_conclave_demande_1_cle)
    } else {
        L.t(R.string.key_release_conclave_demande_cles, recordings)
    }

    /** Les demandes en attente, comptées en enregistrements distincts. */
    fun bellTitle(requests: List<Request>): String = bellTitle(requests.flatMap { it.recordings }.distinct().size)

    val ALLOW: String get() = L.t(R.string.key_release_autoriser)

    val REFUSE: String get() = L.t(R.string.support_refuser)

    /** Libellé du réglage. */
    val SETTING: String get() = L.t(R.string.key_release_cles_par_tache)

    /** Ce qui est demandé, en une ligne. */
    fun whatLine(r: Request): String = when {
        // Order decides: for transcribe, context wins over mode, so a deep transcription with
        // context shows the context line. A merge over more than one recording shows the count.
        r.purpose == "transcribe" && r.context -> L.t(R.string.key_release_quoi_contexte)
        r.purpose == "transcribe" && r.mode == "deep" -> L.t(R.string.key_release_quoi_approfondie)
        r.purpose == "transcribe" && r.mode == "fast" -> L.t(R.string.key_release_quoi_rapide)
        r.purpose == "transcribe" -> L.t(R.string.key_release_quoi_transcription)
        r.purpose == "voiceprint" -> L.t(R.string.key_release_quoi_voix)
        r.purpose == "playback" -> L.t(R.string.key_release_quoi_ecoute)
        // merge : la fusion peut porter sur plusieurs enregistrements.
        r.purpose == "merge" && r.recordings.size > 1 -> L.t(R.string.key_release_quoi_fusion_n, r.recordings.size)
        r.purpose == "merge" -> L.t(R.string.key_release_quoi_fusion)
        r.purpose == "text-task" -> L.t(R.string.key_release_quoi_document)
        else -> L.t(R.string.key_release_quoi_tache)
    }

    val WHY: String get() = L.t(R.string.key_release_pourquoi)

    /** La ligne de refus, selon l'usage. */
    fun refuseLine(r: Request): String = when (r.purpose) {
        "transcribe" -> L.t(R.string.key_release_refus_transcription)
        "voiceprint" -> L.t(R.string.key_release_refus_voix)
        else -> L.t(R.string.key_release_refus_tache)
    }

    /** « Quand / dure » : le moment enregistré et la durée. Une pièce absente se
     *  tait ; null si les deux manquent. */
    fun whenLine(r: Request, nowMs: Long): String? {
        // Each piece is left out when its value is null; a lone piece is shown by itself and two
        // pieces are joined by " · ".
        val parts = listOfNotNull(
            r.recordingAtMs?.let { Notices.stamp(it, nowMs) },
            r.durationS?.let { RecordingStats.duration(it) },
        )
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    /** Le titre montré : masqué, ouvert sur ce téléphone, titre du serveur, puis
     *  les textes de repli. */
    data class Title(val text: String?, val opening: Boolean)

    /**
     * Priority runs hidden, then a non-blank opened title, then a server title that is neither
     * blank nor the same text as DEFAULT_TITLE, then unreadable, then an exactly empty server
     * title. A null, whitespace-only or default server title on a readable recording ends in
     * Title(null, opening = true).
     */
    fun title(
        serverTitle: String?,
        opened: String?,
        hidden: Boolean,
        unreadable: Boolean,
        untitled: String,
        hiddenTitle: String,
        unreadableTitle: String,
    ): Title = when {
        hidden -> Title(hiddenTitle, opening = false)
        opened != null && opened.isNotBlank() -> Title(opened, opening = false)
        !serverTitle.isNullOrBlank() && serverTitle != "Enregistrement" ->
            Title(serverTitle, opening = false)
        // Illisible : texte de repli.
        unreadable -> Title(unreadableTitle, opening = false)
        // Titre vide : le titre neutre suffit.
        serverTitle == "" -> Title(untitled, opening = false)
        // Sinon, le titre reste à ouvrir.
        else -> Title(null, opening = true)
    }

    /** Les usages à consentir, regroupés : ordonnés comme PURPOSES, les usages
     *  inconnus en fin, par ordre alphabétique. */
    fun purposesLine(requests: List<Request>): String {
        // For purposes {merge, zeta, transcribe, alpha} the order is transcribe, merge, alpha,
        // zeta. All unknown purposes share one generic label, and distinct merges them into a
        // single entry.
        val present = requests.map { it.purpose }.toSet()
        val known = PURPOSES.filter { it in present }
        val unknown = (present - PURPOSES.toSet()).sorted()
        return (known + unknown).map(::purposeLabel).distinct().joinToString(" · ")
    }

    /** Le nom court d'un usage. */
    fun purposeLabel(purpose: String): String = when (purpose) {
        "transcribe" -> L.t(R.string.key_release_transcription)
        "voiceprint" -> L.t(R.string.key_release_profil_voix)
        "playback" -> L.t(R.string.key_release_ecoute)
        "merge" -> L.t(R.string.key_release_fusion)
        "text-task" -> L.t(R.string.key_release_document)
        else -> L.t(R.string.key_release_tache)
    }

    /** Le nom complet d'un travail : l'usage, précisé pour une transcription, et
     *  la mention de priorité. */
    fun jobLabel(r: Request): String {
        // Non-transcribe purposes use purposeLabel. For transcribe, context beats mode, and a mode
        // other than fast or deep falls back to the plain transcription label.
        val base = when {
            r.purpose != "transcribe" -> purposeLabel(r.purpose)
            r.context -> L.t(R.string.key_release_passe_avec_contexte)
            r.mode == "fast" -> L.t(R.string.sealed_text_transcription_rapide)
            r.mode == "deep" -> L.t(R.string.sealed_text_transcription_approfondie)
            else -> purposeLabel(r.purpose)
        }
        // Priority adds " · " and the priority text after whatever base label was chosen.
        return if (r.priority) base + " · " + L.t(R.string.queue_place_prioritaire) else base
    }

    /** Qui l'a demandé : le membre, ou le conclave. */
    fun askerLabel(r: Request): String = if (r.origin == "member") {
        // Only the exact origin "member" counts as the member's own request.
        L.t(R.string.key_release_demandee_par_vous)
    } else {
        L.t(R.string.key_release_demandee_par_conclave)
    }

    /** « Expire dans X », en minutes (au moins 1), en heures ou en jours. */
    fun expiresLabel(r: Request, nowMs: Long): String {
        // An unreadable expiry shows the expired text. Under an hour shows minutes, at least 1, so
        // 30 seconds shows 1. Under 48 hours shows whole hours, so 47 h 59 min shows 47. Beyond
        // that it shows whole days, so 50 hours shows 2.
        val left = (r.expiresAtMs ?: return EXPIRED) - nowMs
        return when {
            left <= 0 -> EXPIRED
            left < 60 * 60_000 -> L.t(R.string.key_release_expire_dans_min, maxOf(1, left / 60_000))
            left < 48 * 60 * 60_000 -> L.t(R.string.key_release_expire_dans_h, left / (60 * 60_000))
            else -> L.t(R.string.key_release_expire_dans_j, left / (24 * 60 * 60_000))
        }
    }

    /** Le message d'une réponse du serveur, ou null si elle a réussi sans erreur. */
    fun answerError(code: Int, error: String?): String? = when {
        // Success needs both a 2xx code and no error text; a 2xx with error text falls through to
        // the last branch and returns that text.
        error == null && code in 200..299 -> null
        code == 409 || code == 404 -> L.t(R.string.notice_target_request_gone)
        code == 410 -> EXPIRED
        else -> error ?: L.t(R.string.direct_mode_conclave_injoignable)
    }

    /**
     * Null when the key is missing or its value is not a JSON boolean.
     */
    private fun JsonObject.flag(key: String): Boolean? =
        this[key]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

    /**
     * Null when the key is missing, the value is not a primitive, or its text is empty. A number
     * or boolean primitive comes back in its string form through Gson's asString.
     */
    private fun JsonObject.str(key: String): String? =
        this[key]?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotEmpty() }
}
