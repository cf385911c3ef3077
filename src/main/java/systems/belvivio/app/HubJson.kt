/*
 * Turns JSON response bodies from the server into ServerApi value objects: search hits, the
 * recordings list, one transcript, access history, account details and the admin view. Each public
 * parser takes the raw body text, reads it with Gson's JsonParser and walks the tree with small
 * private helpers. These helpers accept several alternative keys, trim strings and skip elements
 * of the wrong JSON type instead of failing. Missing optional fields become null, empty lists or
 * fixed defaults, while entries lacking a required key such as an id or text are dropped. The
 * object holds no state, so its parsers can be called in any order.
 */
package systems.belvivio.app

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import systems.belvivio.app.audio.KeyRelease
import systems.belvivio.app.recorder.Fillers
import systems.belvivio.app.recorder.RecordingLayout
import systems.belvivio.app.recorder.SensitivePassages
import systems.belvivio.app.recordings.CardStatus
import systems.belvivio.app.recordings.Origin
import systems.belvivio.app.recordings.Pages
import systems.belvivio.app.recordings.SealedRetouch
import systems.belvivio.app.recordings.SpeakerLine
import systems.belvivio.app.vault.ConfidentialMark

/**
 * Stateless singleton: every function reads only its arguments. The sub-parsers queuePlace,
 * progress, origin and parseRecap are public and take a single JsonObject rather than a body
 * string.
 */
internal object HubJson {

    /**
     * Reads the "results" array of the root object into a map from hit id to snippet and count.
     * The root must be a JSON object, and the cut information comes from Pages.searchCut.
     */
    fun parseSearch(body: String): ServerApi.SearchResult {
        val root = JsonParser.parseString(body).asJsonObject
        val arr = root.getAsJsonArray("results")
        // A result that is not an object, or whose id is not a primitive, is dropped; snippet
        // defaults to "" and hits to 0. With duplicate ids toMap keeps the later entry, so two
        // results with id "a" yield one map entry holding the second.
        val hits = arr.mapNotNull { el ->
            (el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null).let { o ->
                val id = o.get("id")?.takeIf { it.isJsonPrimitive }?.asString
                    ?: return@mapNotNull null
                id to ServerApi.SearchHit(
                    snippet = o.get("snippet")?.takeIf { it.isJsonPrimitive }?.asString ?: "",
                    count = o.get("hits")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
                )
            }
        }.toMap()
        // searchCut receives the size of the raw array, which counts results dropped above, not
        // the size of the map.
        return ServerApi.SearchResult(hits, Pages.searchCut(root, arr.size()))
    }

    /**
     * Parses the recordings list, tolerating several response shapes and field spellings. A body
     * with no usable array throws IllegalArgumentException, while a single bad row is logged and
     * skipped.
     */
    fun parseRecordings(body: String): List<ServerApi.Recording> {
        val root = JsonParser.parseString(body)
        // Accepts either a bare top-level array or the first of "recordings", "items" or "data"
        // that holds an array.
        val array = findArray(root, "recordings", "items", "data")
            ?: throw IllegalArgumentException("missing recordings array")
        return array.mapNotNull { element ->
            val o = element.takeIf { it.isJsonObject }?.asJsonObject
                ?: return@mapNotNull null

            // Each row is built inside runCatching, so an exception thrown while reading it
            // discards only that row. A row with no usable id returns null straight from the
            // mapNotNull lambda, so it is dropped without a log line.
            val recording = runCatching {
                val id = firstString(o, "id", "recording_id", "uuid") ?: return@mapNotNull null
                // Fallback keys are tried in order, so "start_at_local" wins over "created_at"
                // when both are non-blank strings. mine and hasAudio default to true, most other
                // flags to false, and unread stays null unless it is a real JSON boolean.
                // summaryShort is cleared whenever RecordingLayout.summaryStale reports the row
                // stale. Speakers merges "speakers" and "participants" and removes labels like
                // "Speaker 2", "voix_1" or "LOCUTEUR3", keeping the first of any duplicates.
                // sensitivePassages has its own runCatching, so its failure leaves the row with a
                // null value.
                ServerApi.Recording(
                    durationSeconds = firstDouble(o, "duration_s", "duration", "duration_seconds"),
                    id = id,
                    title = firstString(o, "title", "name") ?: "(untitled recording)",
                    date = firstString(o, "start_at_local", "start_at_utc", "start_at", "created_at", "date") ?: "",
                    status = firstString(o, "status", "transcript_status") ?: "unknown",
                    displayTitle = firstString(o, "display_title"),
                    titleBy = firstString(o, "title_by"),
                    titleProvisional = o.get("title_provisional")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                    summary = firstString(o, "summary_short").takeUnless { RecordingLayout.summaryStale(o) },
                    summaryStale = RecordingLayout.summaryStale(o),
                    sessionId = o.get("source_meta")?.takeIf { it.isJsonObject }?.asJsonObject
                        ?.let { firstString(it, "session_id") }?.toLongOrNull(),
                    source = firstString(o, "source"),
                    versions = o.get("transcripts")?.takeIf { it.isJsonObject }?.asJsonObject
                        ?.entrySet()?.mapNotNull { (key, v) ->
                            val vo = v.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                            // One Version is built per entry of the "transcripts" object, with the
                            // property name as method. Non-object entries are skipped, and status
                            // defaults to "none". waitingSince is derived from the "waiting_since"
                            // string by SealedRetouch.epochMs.
                            ServerApi.Version(
                                mode = key,
                                status = firstString(vo, "status") ?: "none",
                                model = firstString(vo, "model", "method"),
                                tagging = vo.get("tagging")?.takeIf { it.isJsonObject }?.asJsonObject
                                    ?.let { firstString(it, "status") },
                                sealed = vo.get("sealed")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                                plainSha256 = firstString(vo, "plain_sha256"),
                                handover = vo.get("handover")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                                auto = vo.get("auto")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                                requeued = vo.get("requeued")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                                waitingSince = SealedRetouch.epochMs(firstString(vo, "waiting_since")),
                                retryAfterS = firstInt(vo, "retry_after_s"),
                                updatedAt = firstString(vo, "updated_at"),
                            )
                        } ?: emptyList(),
                    projects = strings(o, "projects"),
                    todoCount = firstInt(o, "todo_count") ?: 0,
                    recap = o.get("recap")?.takeIf { it.isJsonObject }?.asJsonObject?.let(::parseRecap),
                    owner = o.get("owner")?.takeIf { it.isJsonObject }?.asJsonObject?.let { u ->
                        val uid = firstString(u, "id") ?: return@let null
                        // An owner object without an id yields no owner; otherwise the display
                        // name falls back to the id.
                        ServerApi.Owner(uid, firstString(u, "name") ?: uid)
                    },
                    mine = o.get("mine")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true,
                    sharing = o.get("sharing")?.takeIf { it.isJsonObject }?.asJsonObject?.let { s ->
                        ServerApi.Sharing(
                            conclave = s.get("conclave")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                            members = strings(s, "members"),
                            refresh = strings(s, "refresh"),
                        )
                    } ?: ServerApi.Sharing(),
                    shared = o.get("shared")?.takeIf { it.isJsonObject }?.asJsonObject?.let { s ->
                        ServerApi.SharedWithMe(
                            via = firstString(s, "via"),
                            version = firstString(s, "version") ?: "complete",
                            edit = s.get("edit")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                        )
                    },
                    hasAudio = o.get("has_audio")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true,
                    // generic diarization labels ("speaker 2", "voix_1"...) are not real names
                    people =
                        (strings(o, "speakers") + strings(o, "participants"))
                            .filterNot { it.matches(Regex("(?i)(voix|speaker|locuteur)[ _]?\\d+")) }.distinct(),
                    sealed = o.get("texte_chiffre")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                    headerSealed = o.get("entete_scelle")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                    ficheSha256 = firstString(o, "fiche_sha256"),
                    sealedTitleWanted = o.get("sealed_title_wanted")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                    sealedThemesOut = o.get("sealed_themes_out")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                    keep = o.get("keep")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                    documents = firstInt(o, "documents") ?: 0,
                    origin = origin(o),
                    queuePlace = queuePlace(o),
                    progress = progress(o),
                    unread = (o.get("unread") as? JsonPrimitive)?.takeIf { it.isBoolean }?.asBoolean,
                    voices = SpeakerLine.parse(o.get("voices")),
                    confidential = ConfidentialMark.ofRow(o),
                    waitingKey = KeyRelease.waitingOf(o),
                    sensitivePassages = runCatching { SensitivePassages.parseRow(o) }.getOrNull(),
                )
            }
            // The log line carries only the exception class name, not the row content.
            recording.onFailure {
                AppLog.append("liste : ligne illisible sautée (${it::class.java.simpleName})")
            }.getOrNull()
        }
    }

    /**
     * Reads "queue_place" into a QueuePlace. It returns null when the field is absent, not an
     * object, lacks a position, has a position below 1, or throws while converting, such as a
     * non-numeric position string.
     */
    fun queuePlace(obj: JsonObject): ServerApi.QueuePlace? = runCatching {
        val qp = obj["queue_place"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return@runCatching null
        val pos = qp["position"]?.takeIf { it.isJsonPrimitive }?.asInt ?: return@runCatching null
        if (pos < 1) return@runCatching null
        // total falls back to position, so {"position":3} gives 3 of 3; priority defaults to
        // false.
        ServerApi.QueuePlace(
            position = pos,
            total = qp["total"]?.takeIf { it.isJsonPrimitive }?.asInt ?: pos,
            priority = qp["priority"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
        )
    }.getOrNull()

    /**
     * Reads "progress" into a Progress or null; any exception inside becomes null.
     */
    fun progress(obj: JsonObject): ServerApi.Progress? = runCatching {
        val p = obj["progress"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return@runCatching null
        val step = firstString(p, "step") ?: return@runCatching null
        // Only steps listed in CardStatus.STEPS are accepted; any other step name drops the whole
        // progress.
        if (step !in CardStatus.STEPS) return@runCatching null
        // Unlike in queuePlace, position and total must be JSON numbers of at least 1, or each
        // becomes null on its own. {"position":"2","total":0} keeps the step with both values
        // null.
        ServerApi.Progress(
            step = step,
            pass = firstString(p, "pass"),
            position = (p["position"] as? JsonPrimitive)?.takeIf { it.isNumber }?.asInt?.takeIf { it >= 1 },
            total = (p["total"] as? JsonPrimitive)?.takeIf { it.isNumber }?.asInt?.takeIf { it >= 1 },
            reason = firstString(p, "reason"),
        )
    }.getOrNull()

    /**
     * Gathers where a recording came from: "source", "source_meta.via", the kind and serial_tail
     * of "capture.device", and whether a "demo" object exists.
     */
    fun origin(obj: JsonObject): Origin? {
        val meta = obj["source_meta"]?.takeIf { it.isJsonObject }?.asJsonObject
        val device = obj["capture"]?.takeIf { it.isJsonObject }?.asJsonObject
            ?.get("device")?.takeIf { it.isJsonObject }?.asJsonObject
        val source = firstString(obj, "source")
        val via = meta?.let { firstString(it, "via") }
        val deviceKind = device?.let { firstString(it, "kind") }
        val deviceTail = device?.let { firstString(it, "serial_tail") }
        // Only the presence of "demo" as a JSON object counts. Its contents are not read, and a
        // boolean "demo": true gives false.
        val demo = obj["demo"]?.isJsonObject ?: false
        val origin = Origin(source, via, deviceKind, deviceTail, demo)
        // Returns null when the result equals a default Origin(), so a row carrying none of these
        // fields reports no origin.
        return origin.takeIf { it != Origin() }
    }

    /**
     * Reads a segment's "fillers" array into cuts; a missing or non-array value gives an empty
     * list.
     */
    private fun fillerCuts(seg: JsonObject): List<Fillers.Cut> {
        val el = seg["fillers"] ?: return emptyList()
        if (!el.isJsonArray) return emptyList()
        return el.asJsonArray.mapNotNull { item ->
            if (!item.isJsonObject) return@mapNotNull null
            val o = item.asJsonObject
            // An item is kept only when "at" is a JSON number and "cut" a JSON string, so a
            // numeric string for "at" drops the item.
            val at = (o["at"] as? JsonPrimitive)?.takeIf { it.isNumber }?.asInt
                ?: return@mapNotNull null
            val word = (o["cut"] as? JsonPrimitive)?.takeIf { it.isString }?.asString
                ?: return@mapNotNull null
            // cap is false unless it is given as a JSON boolean.
            Fillers.Cut(at, word, (o["cap"] as? JsonPrimitive)?.takeIf { it.isBoolean }?.asBoolean ?: false)
        }
    }

    fun parseTranscript(body: String): ServerApi.Transcript {
        val root = JsonParser.parseString(body).asJsonObject
        val t = root.getAsJsonObject("transcript") ?: throw IllegalArgumentException("missing transcript")
        // i is the position in the raw segments array, taken before filtering, so a dropped entry
        // leaves a gap: [valid, no text, valid] yields i values 0 and 2. A missing start becomes
        // 0.0 while end stays null.
        val parsed = t.get("segments")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapIndexedNotNull { index, el ->
                val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapIndexedNotNull null
                val text = firstString(o, "text") ?: return@mapIndexedNotNull null
                ServerApi.Segment(
                    start = firstDouble(o, "start") ?: 0.0,
                    speaker = firstString(o, "speaker"),
                    text = text,
                    index = index,
                    speakerId = firstString(o, "speaker_id"),
                    end = firstDouble(o, "end"),
                    redacted = o["redacted"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                    paraBreak = (o["para_break"] as? JsonPrimitive)?.takeIf { it.isBoolean }?.asBoolean ?: false,
                    fillers = fillerCuts(o),
                )
            } ?: emptyList()
        // Fillers.untagged receives the parsed segments together with accessors for their cuts and
        // text, and a copy function that swaps in new cuts. Its returned list replaces the parsed
        // one for everything below, including the joined text.
        val segments = Fillers.untagged(
            parsed,
            ServerApi.Segment::fillers,
            ServerApi.Segment::text,
            { seg, c -> seg.copy(fillers = c) },
        )
        return ServerApi.Transcript(
            mode = firstString(root, "mode") ?: "fast",
            title = firstString(t, "title"),
            summary = firstString(t, "summary"),
            model = firstString(t, "model", "method"),
            segments = segments,
            text = firstString(t, "text") ?: segments.joinToString(" ") { it.text },
            projects = strings(t, "projects"),
            todos = (t.get("todo_proposals") ?: t.get("todos"))?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { el ->
                    val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                    val text = firstString(o, "text") ?: return@mapNotNull null
                    ServerApi.Todo(
                        text = text,
                        owner = firstString(o, "owner"),
                        due = firstString(o, "due"),
                        confidence = o.get("confidence")?.takeIf { it.isJsonPrimitive }?.asString,
                    )
                } ?: emptyList(),
            stages = t.get("stages")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { el ->
                val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val stage = firstString(o, "stage") ?: return@mapNotNull null
                // Stages need a "stage" name; wallS and usd accept numbers or numeric strings.
                ServerApi.Stage(
                    stage = stage,
                    engine = firstString(o, "engine"),
                    model = firstString(o, "model"),
                    wallS = firstDouble(o, "wall_s"),
                    usd = firstDouble(o, "usd"),
                )
            } ?: emptyList(),
            taggingStatus = t.get("tagging")?.takeIf { it.isJsonObject }?.asJsonObject?.let { firstString(it, "status") },
            createdAt = firstString(t, "created_at"),
            speakerGuesses = speakerGuesses(t),
            voiceNames = voiceNames(t),
            language = firstString(t, "language"),
            speakerHints = speakerHints(t),
        )
    }

    /**
     * Keeps only hints whose label exactly matches SPEAKER_ followed by digits, case-sensitive,
     * and whose trimmed value is 1 to 28 characters long.
     */
    fun speakerHints(t: JsonObject): Map<String, String> {
        val el = t["speaker_hints"] ?: return emptyMap()
        if (!el.isJsonObject) return emptyMap()
        return el.asJsonObject.entrySet().mapNotNull { (label, v) ->
            val hint = v.takeIf { it.isJsonPrimitive }?.asString?.trim() ?: return@mapNotNull null
            // For example, "SPEAKER_01": " Chair " becomes "Chair", while a label "speaker_1" or a
            // 29-character hint is dropped.
            label to (hint.takeIf {
                it.isNotEmpty() && it.length <= 28 && label.matches(Regex("^SPEAKER_\\d+$"))
            } ?: return@mapNotNull null)
        }.toMap()
    }

    /**
     * Maps each voice label to a VoiceName, dropping entries that are not objects or have a blank
     * name.
     */
    fun voiceNames(t: JsonObject): Map<String, ServerApi.VoiceName> {
        val el = t["voice_names"] ?: return emptyMap()
        if (!el.isJsonObject) return emptyMap()
        return el.asJsonObject.entrySet().mapNotNull { (k, v) ->
            val o = v.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val name = firstString(o, "name")?.trim()?.takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            // The state must be exactly "recognised", "named" or "conflict"; any other value drops
            // the entry rather than defaulting it.
            val state = firstString(o, "state")
                ?.takeIf { it in setOf("recognised", "named", "conflict") }
                ?: return@mapNotNull null
            k to ServerApi.VoiceName(
                name = name,
                state = state,
                profile = firstString(o, "profile"),
                invite = o.get("invite")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                source = firstString(o, "source"),
            )
        }.toMap()
    }

    /**
     * Maps each label to a SpeakerGuess. Entries without a non-blank name are dropped, and
     * confidence defaults to 0.0.
     */
    fun speakerGuesses(t: JsonObject): Map<String, ServerApi.SpeakerGuess> {
        val el = t["speaker_guesses"] ?: return emptyMap()
        if (!el.isJsonObject) return emptyMap()
        return el.asJsonObject.entrySet().mapNotNull { (k, v) ->
            val o = v.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val name = firstString(o, "name")?.trim()?.takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            // evidence is optional. When it is absent or not an object, all three evidence fields
            // are null; when present, each field is read separately.
            val evidence = o["evidence"]?.takeIf { it.isJsonObject }?.asJsonObject
            k to ServerApi.SpeakerGuess(
                name = name,
                confidence = firstDouble(o, "confidence") ?: 0.0,
                source = firstString(o, "source"),
                index = evidence?.let { firstInt(it, "i") },
                start = evidence?.let { firstDouble(it, "start") },
                quote = evidence?.let { firstString(it, "quote") },
            )
        }.toMap()
    }

    /**
     * Returns null when "status" is missing or blank; every other field is optional.
     */
    fun parseRecap(obj: JsonObject): ServerApi.Recap? {
        val status = firstString(obj, "status") ?: return null
        // updatedAt falls back to "requested_at", so a recap that was only requested reports the
        // request time in both updatedAt and requestedAt.
        return ServerApi.Recap(
            status = status,
            where = firstString(obj, "where"),
            format = firstString(obj, "format"),
            consigne = firstString(obj, "consigne"),
            updatedAt = firstString(obj, "updated_at", "requested_at"),
            error = firstString(obj, "error"),
            pages = firstInt(obj, "pages"),
            model = firstString(obj, "model"),
            id = firstString(obj, "id"),
            title = firstString(obj, "title"),
            requestedAt = firstString(obj, "requested_at"),
            auto = obj["auto"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
            updating = obj["updating"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
            provisional = obj["provisional"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
            outdated = obj["outdated"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
            sealed = obj["sealed"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
            unread = obj["unread"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
        )
    }

    /**
     * Lists access entries from the "access" array; non-object items are skipped and no field is
     * required.
     */
    fun parseAccess(body: String): List<ServerApi.Access> {
        val root = JsonParser.parseString(body).asJsonObject
        // Missing fields get fixed defaults: who "?", via "app", scope "complet", what "fiche"; at
        // and mode stay null.
        return objects(root, "access").map { a ->
            ServerApi.Access(
                at = firstString(a, "at"),
                who = firstString(a, "who") ?: "?",
                via = firstString(a, "via") ?: "app",
                scope = firstString(a, "scope") ?: "complet",
                what = firstString(a, "what") ?: "fiche",
                mode = firstString(a, "mode"),
            )
        }
    }

    /**
     * Builds the account view, and the root must be an object. user is null without a "user"
     * object, and lists such as conclaves, devices, recorders and alerts fall back to empty.
     */
    fun parseAccount(body: String): ServerApi.Account {
        val root = JsonParser.parseString(body).asJsonObject
        val u = root.get("user")?.takeIf { it.isJsonObject }?.asJsonObject
        // panelUrl is kept only when DirectMode.isDirect accepts it. conclaveAdmin stays null
        // unless it is a JSON boolean, while instantNotifications defaults to true. Devices need
        // an id, take a string-resource label as fallback name, and drop blank nicknames.
        return ServerApi.Account(
            source = firstString(root, "source"),
            user = u?.let { u1 ->
                val av = u1.get("avatar")?.takeIf { it.isJsonObject }?.asJsonObject
                // name defaults to "?". emailAlerts is true unless it is given as the JSON boolean
                // false. pendingEmail is read from the "email_change" object.
                ServerApi.User(
                    name = firstString(u1, "name") ?: "?",
                    deviceId = firstString(u1, "device_id"),
                    scopes = strings(u1, "scopes"),
                    createdAt = firstString(u1, "created_at"),
                    email = firstString(u1, "email"),
                    initials = av?.let { firstString(it, "initials") },
                    avatarColor = av?.let { firstString(it, "color") },
                    avatarUrl = av?.let { firstString(it, "url") },
                    deviceName = u1.get("device")?.takeIf { it.isJsonObject }?.asJsonObject?.let { firstString(it, "name") },
                    emailPending = u1.get("email_change")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                        firstString(it, "email")
                    },
                    emailAlerts = u1.get("email_alerts")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                        ?.asBoolean ?: true,
                )
            },
            conclaves = objects(root, "conclaves").mapNotNull { c ->
                val id = firstString(c, "id") ?: return@mapNotNull null
                // Conclaves need an id, which also serves as the name fallback; role defaults to
                // "membre" and running to 0. logoUrl is dropped unless it starts with the
                // "/api/conclave/logo/" path.
                ServerApi.Conclave(
                    id = id,
                    name = firstString(c, "name") ?: id,
                    role = firstString(c, "role") ?: "membre",
                    active = c["active"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                    members = firstInt(c, "members"),
                    kind = firstString(c, "kind"),
                    status = firstString(c, "status"),
                    lastSeenAt = firstString(c, "last_seen_at"),
                    running = firstInt(c, "running") ?: 0,
                    serves = firstString(c, "serves"),
                    audioDays = firstInt(c, "audio_days"),
                    logoUrl = firstString(c, "logo_url")?.takeIf { it.startsWith("/api/conclave/logo/") },
                )
            },
            recorders = recorders(root),
            alerts = alerts(root),
            panelUrl = firstString(root, "panel_url")?.takeIf { DirectMode.isDirect(it) },
            conclaveAdmin = root["conclave_admin"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                ?.asBoolean,
            instantNotifications = root["instant_notifications"]
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: true,
            devices = objects(root, "devices").mapNotNull { d ->
                ServerApi.LinkedDevice(
                    id = firstString(d, "id") ?: return@mapNotNull null,
                    name = firstString(d, "name") ?: L.t(R.string.server_api_appareil),
                    platform = firstString(d, "platform") ?: "",
                    lastSeenAt = firstString(d, "last_seen_at"),
                    createdAt = firstString(d, "created_at"),
                    nickname = firstString(d, "nickname")?.takeIf { it.isNotBlank() },
                )
            },
            power = root.get("power")?.takeIf { it.isJsonObject }?.asJsonObject?.let(::power),
        )
    }

    /**
     * Decodes the "power" object into an optional "ups" status and a list of power events.
     */
    private fun power(o: JsonObject): ServerApi.Power {
        val ups = o.get("ups")?.takeIf { it.isJsonObject }?.asJsonObject?.let { u ->
            ServerApi.Ups(
                name = firstString(u, "name"),
                percent = firstInt(u, "percent"),
                onBattery = u["on_battery"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                remainingMin = firstInt(u, "remaining_min"),
                at = firstString(u, "at"),
            )
        }
        // Events need a numeric id and a kind. They are returned in ascending id order whatever
        // the array order, so ids 7, 3, 5 come back as 3, 5, 7.
        return ServerApi.Power(
            ups = ups,
            events = objects(o, "events").mapNotNull { e ->
                val id = e["id"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                    ?.asLong ?: return@mapNotNull null
                ServerApi.PowerEvent(
                    id = id,
                    kind = firstString(e, "kind") ?: return@mapNotNull null,
                    at = firstString(e, "at"),
                    percent = firstInt(e, "percent"),
                    remainingMin = firstInt(e, "remaining_min"),
                )
            }.sortedBy { it.id },
        )
    }

    /**
     * Builds the admin view from an object root. days defaults to 7, and the seat counts are null
     * without a "seats" object.
     */
    fun parseAdmin(body: String): ServerApi.Admin {
        val root = JsonParser.parseString(body).asJsonObject
        val seats = root.get("seats")?.takeIf { it.isJsonObject }?.asJsonObject
        return ServerApi.Admin(
            days = firstInt(root, "days") ?: 7,
            seatsUsed = seats?.let { firstInt(it, "used") },
            seatsTotal = seats?.let { firstInt(it, "total") },
            members = objects(root, "members").map { m ->
                ServerApi.Member(
                    name = firstString(m, "name") ?: "?",
                    role = firstString(m, "role") ?: "membre",
                    devices = firstInt(m, "devices"),
                )
            },
            devices = objects(root, "devices").mapNotNull { d ->
                val id = firstString(d, "id") ?: return@mapNotNull null
                // Fleet devices need an id, which is also the name fallback; scopes default to an
                // empty list.
                ServerApi.FleetDevice(
                    id = id,
                    name = firstString(d, "name") ?: id,
                    platform = firstString(d, "platform"),
                    scopes = strings(d, "scopes"),
                    createdAt = firstString(d, "created_at"),
                    lastSeenAt = firstString(d, "last_seen_at"),
                    revokedAt = firstString(d, "revoked_at"),
                    memberName = firstString(d, "member_name"),
                )
            },
            calls = objects(root, "calls").mapNotNull { c ->
                val id = firstString(c, "id") ?: return@mapNotNull null
                // Callers need an id. Their route counts drop entries without a route and default
                // n to 0. The caller list is sorted by total, highest first.
                ServerApi.Caller(
                    id = id,
                    name = firstString(c, "name") ?: id,
                    kind = firstString(c, "kind"),
                    assistant = c["assistant"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                    total = firstInt(c, "total") ?: 0,
                    byRoute = objects(c, "by_route").mapNotNull { r ->
                        ServerApi.RouteCount(
                            route = firstString(r, "route") ?: return@mapNotNull null,
                            n = firstInt(r, "n") ?: 0,
                        )
                    },
                )
            }.sortedByDescending { it.total },
            recorders = recorders(root),
            nodes = objects(root, "nodes").mapNotNull { n ->
                val id = firstString(n, "id") ?: return@mapNotNull null
                // Nodes need an id; name falls back to the id and status to "jamais".
                ServerApi.Node(
                    id = id,
                    name = firstString(n, "name") ?: id,
                    lastSeenAt = firstString(n, "last_seen_at"),
                    status = firstString(n, "status") ?: "jamais",
                )
            },
            waitingJobs = firstInt(root, "waiting_jobs"),
            alerts = alerts(root),
        )
    }

    /**
     * Shared by parseAccount and parseAdmin. Alerts need an id, which doubles as the title
     * fallback; kind defaults to "" and severity to "info".
     */
    private fun alerts(root: JsonObject): List<ServerApi.Alert> =
        objects(root, "alerts").mapNotNull { a ->
            val id = firstString(a, "id") ?: return@mapNotNull null
            ServerApi.Alert(
                id = id,
                kind = firstString(a, "kind") ?: "",
                severity = firstString(a, "severity") ?: "info",
                title = firstString(a, "title") ?: id,
                body = firstString(a, "body"),
            )
        }

    /**
     * Shared by parseAccount and parseAdmin. Recorders need an id, and type defaults to
     * "recorder".
     */
    private fun recorders(root: JsonObject): List<ServerApi.Recorder> =
        objects(root, "recorders").mapNotNull { r ->
            ServerApi.Recorder(
                id = firstString(r, "id") ?: return@mapNotNull null,
                type = firstString(r, "type") ?: "recorder",
                serialTail = firstString(r, "serial_tail"),
                recordings = firstInt(r, "recordings"),
                lastRecordingAt = firstString(r, "last_recording_at"),
            )
        }

    /**
     * Returns the object elements of the array under key and skips all others; a missing or
     * non-array value gives an empty list.
     */
    private fun objects(obj: JsonObject, key: String): List<JsonObject> {
        val a = obj[key] ?: return emptyList()
        if (!a.isJsonArray) return emptyList()
        return a.asJsonArray.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
    }

    /**
     * Returns the trimmed, non-blank primitive items of the array under key, with numbers and
     * booleans turned into text. [" a ", 42, "", {}] gives ["a", "42"].
     */
    private fun strings(obj: JsonObject, key: String): List<String> {
        val a = obj[key] ?: return emptyList()
        if (!a.isJsonArray) return emptyList()
        return a.asJsonArray.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString?.trim()?.takeIf(String::isNotEmpty) }
    }

    /**
     * A bare array root is returned as is. Otherwise the keys are tried in order and the first
     * holding an array wins, so {"items":[...],"data":[...]} yields items. A root that is neither
     * an array nor an object gives null.
     */
    private fun findArray(root: JsonElement, vararg keys: String): JsonArray? {
        if (root.isJsonArray) return root.asJsonArray
        if (!root.isJsonObject) return null
        val obj = root.asJsonObject
        for (key in keys) {
            val value = obj[key]
            if (value != null && value.isJsonArray) return value.asJsonArray
        }
        return null
    }

    /**
     * Returns the value of the first key holding a JSON string that is non-blank after trimming.
     * Blank strings and numbers are skipped, so {"title":"  ","name":"Board"} gives "Board", and a
     * numeric id is not read at all.
     */
    private fun firstString(obj: JsonObject, vararg keys: String): String? {
        for (key in keys) {
            val value = obj[key]
            if (value != null && value.isJsonPrimitive && value.asJsonPrimitive.isString) {
                val trimmed = value.asString.trim()
                if (trimmed.isNotEmpty()) return trimmed
            }
        }
        return null
    }

    /**
     * Accepts JSON numbers and numeric strings, so {"duration":"12.5"} gives 12.5. A non-numeric
     * string or a non-primitive value falls through to the next key.
     */
    private fun firstDouble(obj: JsonObject, vararg keys: String): Double? {
        for (key in keys) {
            val value = obj[key]
            if (value == null || !value.isJsonPrimitive) continue
            val primitive = value.asJsonPrimitive
            if (primitive.isNumber) return primitive.asDouble
            if (primitive.isString) primitive.asString.toDoubleOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Truncates toward zero via Double.toInt, so 12.9 gives 12 and "-1.5" gives -1. Through
     * firstDouble it also accepts numeric strings.
     */
    private fun firstInt(obj: JsonObject, vararg keys: String): Int? =
        firstDouble(obj, *keys)?.toInt()
}
