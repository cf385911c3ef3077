/*
 * Keeps the phone-side state for recording key release in one private SharedPreferences file and
 * drives the hub calls that use it. A poll through run fetches the key-request feed, lets
 * KeyRelease.run decide and auto-submit releases with the member's private key, then parks the
 * leftover raw request objects and resolves their titles through resolveTitles. The parked list is
 * later read through waiting and cleared one id at a time by allow or decline. Intent stamps,
 * always-allow flags, per-recording and per-day counters and the log are written here and read
 * back as policy facts on the next poll. The private key is zeroed in a finally block after each
 * use.
 */
package systems.belvivio.app.audio

import android.content.Context
import android.content.Intent
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import systems.belvivio.app.AppSettings
import systems.belvivio.app.HubJson
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recordings.Recordings
import systems.belvivio.app.recordings.SealedTitles
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.sync.Notifications
import systems.belvivio.app.vault.Vault

/**
 * The on-phone side of recording key release.
 *
 * Polls the member-only feed GET /api/conclave/key-requests, runs the member-side
 * policy gate (KeyRelease) over it, submits what it may release automatically and
 * parks the rest for the member to decide on.
 *
 * Release stats and the release log are kept on the phone.
 */
object KeyReleaseSync {

    private const val PREFS = "key_release"
    /** The id of the waiting requests' notice, apart from the other notice ranges. */
    private const val NOTICE_ID = 0x19000
    private const val WAITING = "waiting"
    private const val WAITING_JSON = "waiting_json"
    private const val LOG = "log"
    private const val INTENT = "intent_"   // + purpose + ":" + recordingId -> last time viewed
    private const val ALWAYS = "always_"   // + purpose -> always allow
    private const val AUTO = "auto_"       // + recordingId -> auto-release count
    private const val DAY = "day"
    private const val DAY_COUNT = "day_count"
    private const val MODE = "release"
    private const val INTRO = "intro_seen"
    /**
     * Cap shared by manual and automatic releases; once the log holds this many lines, each new
     * entry drops the oldest one.
     */
    private const val LOG_MAX = 200
    private const val PLAIN_TITLES = "plain_titles"   // JSON: recordingId -> title (readable)
    private const val UNREADABLE = "unreadable"       // ids that were sealed and unopenable

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The key joins purpose and recording with a colon, so purpose "x" and recording "r1" are
     * stored under "intent_x:r1"; run reads that key back as the viewed-at fact and removes it
     * once the pair is auto-released.
     */
    fun noteIntent(context: Context, recording: String, purpose: String, nowMs: Long = System.currentTimeMillis()) =
        prefs(context).edit().putLong(INTENT + purpose + ":" + recording, nowMs).apply()

    fun alwaysAllow(context: Context, purpose: String) =
        prefs(context).getBoolean(ALWAYS + purpose, false)

    fun setAlwaysAllow(context: Context, purpose: String, on: Boolean) =
        prefs(context).edit().putBoolean(ALWAYS + purpose, on).apply()

    /**
     * Entries are prepended when written, so the list runs newest first; a missing log gives an
     * empty list.
     */
    fun log(context: Context): List<String> =
        (prefs(context).getString(LOG, "") ?: "").lines().filter { it.isNotBlank() }

    /** How many requests are parked waiting for the member's eyes. */
    fun waitingCount(context: Context): Int = prefs(context).getInt(WAITING, 0)

    /**
     * The parked requests, re-parsed from the raw JSON objects of those that could
     * not be auto-released.
     */
    fun waiting(context: Context): List<KeyRelease.Request> {
        // Nothing stored, unparseable JSON, non-object entries and objects that KeyRelease.parse
        // rejects all leave the result empty or shorter instead of throwing.
        val json = prefs(context).getString(WAITING_JSON, null) ?: return emptyList()
        val arr = runCatching { JsonParser.parseString(json).asJsonArray }.getOrNull() ?: return emptyList()
        return arr.mapNotNull { e -> if (e.isJsonObject) KeyRelease.parse(e.asJsonObject) else null }
    }

    /** The release mode as last seen from a poll; null if never polled. */
    fun mode(context: Context): String? = prefs(context).getString(MODE, null)

    /** Whether the first-run presentation was shown. */
    fun introSeen(context: Context): Boolean = prefs(context).getBoolean(INTRO, false)

    fun markIntroSeen(context: Context) = prefs(context).edit().putBoolean(INTRO, true).apply()

    /**
     * The recording's title and openness as this phone can render it.
     *
     * The readable title comes from the cached recording list, or else from the
     * plain titles stored by [resolveTitles]; the sealed title is used when it
     * opens and is not the untitled placeholder.
     */
    fun titleOf(context: Context, recording: String): KeyRelease.Title {
        val c = context.applicationContext
        // A failure while reading the cached recording list is treated as "not cached", and the
        // lookup falls back to the stored titles.
        val cached = runCatching {
            MainActivity.cachedRecordings(c).firstOrNull { it.id == recording }
        }.getOrNull()

        // A recording counts as confidential only while the vault is locked; once it is unlocked
        // the flag is false even for confidential recordings.
        val confidential = Vault.isConfidential(
            c, recording,
            cached?.projects ?: emptyList(),
            cached?.let { Recordings.parseDate(it.date) },
        ) && !Vault.isUnlocked()

        // A failed load or a sealed entry marked untitled both leave sealedTitle null.
        val sealedTitle = runCatching { SealedTitles.load(c)[recording] }.getOrNull()
            ?.takeUnless { it.untitled }?.title

        val sp = prefs(c)
        // A blank display title, or one equal to the literal "Enregistrement", falls through to
        // the plain title stored by resolveTitles.
        val readable = cached?.displayTitle?.takeIf { it.isNotBlank() && it != "Enregistrement" }
            ?: runCatching {
                JsonParser.parseString(sp.getString(PLAIN_TITLES, "{}")).asJsonObject.get(recording)?.asString
            }.getOrNull()
        val unreadable = (sp.getStringSet(UNREADABLE, emptySet()) ?: emptySet()).contains(recording)

        return KeyRelease.title(
            readable,
            sealedTitle,
            confidential,
            unreadable,
            L.t(R.string.coffre_files_section_sans_titre),
            L.t(R.string.bell_enregistrement_confidentiel),
            SealedTitles.UNREADABLE_TITLE,
        )
    }

    /**
     * Fetch each requested recording whose title does not show yet and learn its title
     * on this phone. A recording without a sealed title has its title kept in the clear
     * here; a sealed one is opened with `SealedTitles.open`, and is marked unreadable
     * when it does not open or opens to the untitled placeholder. The stores are then
     * trimmed to the recordings still requested.
     */
    fun resolveTitles(context: Context, requests: List<KeyRelease.Request>) {
        val c = context.applicationContext
        val s = AppSettings(c)
        // Without hub settings the stores are left exactly as they were, including ids that are no
        // longer requested.
        if (!s.isConfigured) return
        val api = ServerApi(s.baseUrl, s.deviceToken)
        val sp = prefs(c)
        val plain = runCatching {
            JsonParser.parseString(sp.getString(PLAIN_TITLES, "{}")).asJsonObject
        }.getOrNull() ?: JsonObject()
        // A mutable copy is taken because the set returned by getStringSet must not be modified in
        // place.
        val unreadable = (sp.getStringSet(UNREADABLE, emptySet()) ?: emptySet()).toMutableSet()

        // A recording requested for several purposes is fetched only once.
        val requested = requests.map { it.recording }.distinct()
        for (recording in requested) {
            if (!titleOf(c, recording).opening) continue   // already known, or nothing opens
            // Each recording is wrapped on its own, so a network or parse exception on one does
            // not stop the rest of the loop.
            runCatching {
                val resp = api.fetchRecordingRaw(recording)
                val body = resp.body
                if (body != null) {
                    // The single recording body is wrapped in a recordings envelope so the list
                    // parser can read it; an empty parse leaves both stores untouched for that id.
                    val rec = HubJson.parseRecordings("{\"recordings\":[$body]}").firstOrNull()
                    if (rec != null) {
                        val signature = SealedTitles.signature(rec)
                        // With no signature the title is kept in the clear; a title equal to
                        // "Enregistrement" is stored as an empty string.
                        if (signature == null) {
                            val title = (rec.displayTitle ?: rec.title)
                                .takeUnless { it == "Enregistrement" } ?: ""
                            plain.addProperty(recording, title)
                        } else {
                            val known = SealedTitles.open(c, listOf(recording to signature))[recording]
                            if (known == null || known.untitled) {
                                unreadable.add(recording)   // could not open it: honest marker, never the blob
                            }
                        }
                    }
                } else if (resp.code == 404 || resp.code == 403) {
                    unreadable.add(recording)           // gone or not granted: no title at all
                }
                // other errors (5xx / transient): leave it and retry on the next poll
            }
        }
        // Keep the store to exactly what is still requested.
        val live = requested.toSet()
        // The keys are copied to a list first, so removing entries does not disturb the iteration
        // over the object's own key set.
        plain.keySet().toList().forEach { if (it !in live) plain.remove(it) }
        sp.edit()
            .putString(PLAIN_TITLES, plain.toString())
            .putStringSet(UNREADABLE, unreadable.intersect(live))
            .apply()
    }

    /**
     * The JSON list and its count are written in one edit, so waitingCount always matches the
     * stored list's size, and each call replaces the whole list.
     */
    private fun keepWaiting(context: Context, raws: List<JsonObject>) =
        prefs(context).edit()
            .putString(WAITING_JSON, JsonArray().apply { raws.forEach { add(it) } }.toString())
            .putInt(WAITING, raws.size)
            .apply()

    /**
     * Rewrites the parked list without the given id; with nothing stored or unreadable JSON it
     * returns without writing.
     */
    private fun forget(context: Context, id: String) {
        val json = prefs(context).getString(WAITING_JSON, null) ?: return
        val arr = runCatching { JsonParser.parseString(json).asJsonArray }.getOrNull() ?: return
        val kept = arr.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
            .filter { it.get("id")?.asString != id }
        keepWaiting(context, kept)
    }

    /**
     * The day counter restarts when the stored day is not today: a stored count of 5 from another
     * day gives a base of 0 and a saved count of 1.
     */
    private fun noteRelease(context: Context, r: KeyRelease.Request, nowMs: Long) {
        val sp = prefs(context)
        val today = LocalDate.now().toString()
        val base = if (sp.getString(DAY, null) == today) sp.getInt(DAY_COUNT, 0) else 0
        // Each entry is "nowMs|recording|purpose"; with 200 lines already stored, the new line
        // goes first and the oldest is dropped.
        val lines = (listOf("${nowMs}|${r.recording}|${r.purpose}") + log(context)).take(LOG_MAX)
        sp.edit()
            .putString(LOG, lines.joinToString("\n"))
            .putString(DAY, today)
            .putInt(DAY_COUNT, base + 1)
            .apply()
    }

    /**
     * OK'ing a parked request is the member's explicit release: the release body is
     * built with the member's private key and submitted to the hub.
     * Returns an error string for the UI, or null on success.
     */
    fun allow(context: Context, r: KeyRelease.Request, nowMs: Long = System.currentTimeMillis()): String? {
        val s = AppSettings(context)
        if (!s.isConfigured) return L.t(R.string.direct_mode_conclave_injoignable)

        // A request with no expiry is treated as already expired and dropped from the parked list
        // without any hub call.
        if ((r.expiresAtMs ?: 0L) <= nowMs) {
            forget(context, r.id)
            return KeyRelease.EXPIRED
        }

        // Build the release body from the private key only while we need it, and zero it.
        val priv = AudioKeyVault(context).privateKey()
            ?: return L.t(R.string.key_release_pas_de_cle_membre)
        // The finally block zeroes the key even if KeyRelease.body throws; a null body is turned
        // into an error only after the key is wiped.
        val body = try {
            KeyRelease.body(r, priv)
        } finally {
            priv.fill(0)
        }
            ?: return L.t(R.string.key_release_cle_ne_souvre_pas)

        val resp = ServerApi(s.baseUrl, s.deviceToken)
            .call("POST", KeyRelease.releasePath(r.id), body.toString())
        // On success the request is forgotten and logged; on 404, 409 or 410 it is forgotten but
        // the error is still returned; any other error keeps it parked for another try.
        val err = KeyRelease.answerError(resp.code, resp.error)
        // A request the hub no longer holds is dropped from the waiting list.
        if (err == null || resp.code in GONE) forget(context, r.id)
        if (err == null) noteRelease(context, r, nowMs)
        return err
    }

    /**
     * Hub answers taken to mean the request is no longer held, used by both allow and decline.
     */
    private val GONE = setOf(404, 409, 410)

    /**
     * Refuse a parked request. Returns an error string for the UI, or null on success.
     */
    fun decline(context: Context, r: KeyRelease.Request): String? {
        val s = AppSettings(context)
        if (!s.isConfigured) return L.t(R.string.direct_mode_conclave_injoignable)
        val resp = ServerApi(s.baseUrl, s.deviceToken)
            .call("POST", KeyRelease.declinePath(r.id), "{}")
        val err = KeyRelease.answerError(resp.code, resp.error)
        if (err == null || resp.code in GONE) forget(context, r.id)
        return err
    }

    /**
     * One sync pass. Polls the member-only feed, auto-releases what the policy allows,
     * parks the rest for the member, and returns a status line (or null when there is
     * nothing to report).
     */
    fun run(context: Context, nowMs: Long = System.currentTimeMillis()): String? {
        val s = AppSettings(context)
        // With no hub settings a pass is silent and changes no state.
        if (!s.isConfigured) return null
        val api = ServerApi(s.baseUrl, s.deviceToken)

        val resp = api.call("GET", "/api/conclave/key-requests")
        // An unreachable hub or an unparseable answer returns null before any stored state is
        // touched.
        val raw = resp.body ?: return null   // failed / unreachable -> try again next tick
        val snapshot = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: return null
        val sp = prefs(context)
        // Remember the release mode the hub reports.
        snapshot.get("release")?.takeIf { it.isJsonPrimitive }?.asString?.let { mode ->
            if (sp.getString(MODE, null) != mode) sp.edit().putString(MODE, mode).apply()
        }

        // Nothing asked for this member: clear any parked request and its notice, and say nothing.
        val requests = snapshot.get("requests")?.takeIf { it.isJsonArray }?.asJsonArray
        // A missing or non-array "requests" field counts as zero; the parked state is rewritten
        // only when something is actually stored.
        val pending = requests?.size() ?: 0
        if (pending == 0) {
            if (sp.getInt(WAITING, 0) != 0 || sp.contains(WAITING_JSON)) keepWaiting(context, emptyList())
            Notifications.cancel(context, NOTICE_ID)
            return null
        }

        // Pending work needs the key. Hold the private key only while evaluating it,
        // and zero it straight after.
        val priv = AudioKeyVault(context).privateKey()
            ?: return "no member key on this phone"
        // The key is held only while KeyRelease.run evaluates and submits, and the finally block
        // zeroes it even if the policy code throws.
        val outcome = try {
            // The day's release count, carried forward as the policy tallies it.
            val today = LocalDate.now().toString()
            // The lambdas capture dayCount and update it, so each auto-release raises the tally
            // the next request is judged with: a stored 3 for today gives facts of 3 and then 4
            // for two releases, and 5 is saved.
            var dayCount = if (sp.getString(DAY, null) == today) sp.getInt(DAY_COUNT, 0) else 0
            KeyRelease.run(
                snapshot, priv,
                { r ->
                    KeyRelease.Facts(
                        mine = true,
                        intentAtMs = sp.getLong(INTENT + r.purpose + ":" + r.recording, 0L).takeIf { it > 0 },
                        autoReleasesForRecording = sp.getInt(AUTO + r.recording, 0),
                        alwaysAllow = sp.getBoolean(ALWAYS + r.purpose, false),
                        releasedToday = dayCount,
                    )
                },
                nowMs,
                { r, b -> api.call("POST", KeyRelease.releasePath(r.id), b.toString()).error == null },
                { r ->
                    dayCount += 1
                    // Each auto-release logs the pair, raises that recording's auto count and
                    // removes its intent stamp, so the same viewing cannot justify a second
                    // automatic release.
                    val lines = (listOf("${nowMs}|${r.recording}|${r.purpose}") + log(context))
                        .take(LOG_MAX)
                    sp.edit()
                        .putString(LOG, lines.joinToString("\n"))
                        .putInt(AUTO + r.recording, sp.getInt(AUTO + r.recording, 0) + 1)
                        .remove(INTENT + r.purpose + ":" + r.recording)
                        .putString(DAY, today)
                        .putInt(DAY_COUNT, dayCount)
                        .apply()
                },
            )
        } finally {
            priv.fill(0)
        }
        // Park the snapshot's raw request objects that are still waiting, matched by id.
        val open = outcome.waiting.map { it.id }.toSet()
        // The array is known to exist here because pending was above zero; only objects whose
        // string id appears in the outcome's waiting list are kept.
        val parkedRaws = snapshot.getAsJsonArray("requests")
            .mapNotNull { e -> if (e.isJsonObject) e.asJsonObject else null }
            .filter { it.get("id")?.takeIf { j -> j.isJsonPrimitive }?.asString in open }
        // The whole parked list is replaced, so requests missing from this snapshot drop out even
        // if they were never allowed or declined.
        keepWaiting(context, parkedRaws)
        // The bell's notice tells the member what waits and opens the requests screen.
        if (outcome.waiting.isEmpty()) Notifications.cancel(context, NOTICE_ID)
        else Notifications.post(context, SyncSettings.KEY_NOTIFY_APPROVALS, SyncSettings.CHANNEL_APPROVALS, NOTICE_ID,
            KeyRelease.bellTitle(outcome.waiting), KeyRelease.purposesLine(outcome.waiting),
            Intent(context, KeyRequestsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Put the titles (or the recognisable marker) in front of the member.
        runCatching { resolveTitles(context, outcome.waiting) }
        // A non-null status is returned whenever the feed held requests, even when every count in
        // it is zero.
        return "released ${outcome.released}, waiting ${outcome.waiting.size}, " +
            "refused ${outcome.refused}, failed ${outcome.failed}"
    }
}
