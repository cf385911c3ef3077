/*
 * Wraps the server calls behind the sensitive-passages review of one recording, building a fresh
 * ServerApi from the stored settings for each request. load fetches the flags. For a sealed review
 * it decrypts the blob with this device's private key, zeroes the key, and merges in the dismissed
 * list and the ranges already in the local redaction list. Only a non-empty result leads to a
 * second request for the policy. strike edits the redaction list by reading it and saving the
 * whole modified list back, while dismiss and markStruck report decisions to the server.
 */
package systems.belvivio.app.recorder

import android.content.Context
import com.google.gson.JsonObject
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.SealedText

/**
 * Server side of the sensitive-passages review: read the flags (decrypting a
 * sealed blob on this device), read and set the policy, and record the user's
 * decisions.
 */
class SensitivePassagesFlow(context: Context) {

    private val app = context.applicationContext
    private val settings = AppSettings(app)

    /**
     * The client is rebuilt on every call, so a changed base URL or device token takes effect on
     * the next request.
     */
    private fun api(): ServerApi = ServerApi(settings.baseUrl, settings.deviceToken)

    data class Loaded(
        val passages: List<SensitivePassages.Passage>,
        val setting: SensitivePassages.Setting,
    )

    /** Everything the review card needs for one recording, or null when the
     *  flags cannot be read, or a sealed review cannot be opened on this device. */
    fun load(id: String): Loaded? {
        val r = api().sensitivePassages(id)
        if (r.code != 200 || r.body == null) return null
        // A body that fails to parse is treated like an HTTP failure and yields null.
        val view = runCatching { SensitivePassages.parseView(r.body) }.getOrNull() ?: return null
        val passages = if (view.sealed) {
            val blob = view.blob ?: return null
            val key = AudioKeyVault(app).privateKey() ?: return null
            val parsed = try {
                runCatching {
                    SensitivePassages.parsePlain(
                        String(SealedText.plain(blob, key), Charsets.UTF_8),
                    )
                }.getOrNull()
            } finally {
                // The private key does not outlive the decryption.
                key.fill(0)
            } ?: return null
            // Mark the passages already struck from this device's audio.
            val struck = RedactionFlow(app).view(id).view?.ranges.orEmpty()
            // Combines the decrypted passages with the server's dismissed list and the ranges
            // already struck, so the card shows each passage's current state.
            SensitivePassages.withState(parsed, view.dismissed, struck)
        } else {
            view.passages
        }
        // With no passages the policy request is skipped and the default Setting is returned.
        if (passages.isEmpty()) return Loaded(emptyList(), SensitivePassages.Setting())
        // The setting is a separate call; when it cannot be read, the default
        // setting is used.
        val setting = setting() ?: SensitivePassages.Setting()
        return Loaded(passages, setting)
    }

    /** Read the policy. */
    fun setting(): SensitivePassages.Setting? {
        val r = api().sensitiveSetting()
        if (r.code != 200 || r.body == null) return null
        return runCatching { SensitivePassages.parseSetting(r.body) }.getOrNull()
    }

    fun put(body: JsonObject): Pair<SensitivePassages.Setting?, String?> {
        val r = api().putSensitiveSetting(body)
        // On failure the pair holds no setting plus the server's error or the generic unreachable
        // message; on success the message is null, though the setting can still be null if the
        // body does not parse.
        if (r.code != 200 || r.body == null) return null to (r.error ?: L.t(R.string.direct_mode_conclave_injoignable))
        return runCatching { SensitivePassages.parseSetting(r.body) }.getOrNull() to null
    }

    /** Dismiss a flagged passage on the server. Returns an error message, or
     *  null on success. */
    fun dismiss(id: String, passage: String, undo: Boolean): String? {
        val r = api().dismissSensitive(id, passage, undo)
        // Only HTTP 200 counts as success; any other code returns the server's error text, or the
        // generic message when there is none.
        return if (r.code == 200) null
        else r.error ?: L.t(R.string.direct_mode_conclave_injoignable)
    }

    /** Note a strike on the server, keeping the flag live.
     *
     *  Best-effort: a failure is only logged. */
    fun markStruck(id: String, passage: String, undo: Boolean) {
        // Uses the same endpoint as dismiss with a trailing true argument; an exception from the
        // call is caught and logged as "network".
        val r = runCatching { api().dismissSensitive(id, passage, undo, true) }.getOrNull()
        if (r == null || r.code != 200) {
            AppLog.append("Sensitive: struck not noted (${r?.code ?: "network"})")
        }
    }

    /**
     * Add a flagged passage's range to the recording's redaction list, or with
     * [undo] remove it again.
     */
    fun strike(
        id: String,
        passage: SensitivePassages.Passage,
        undo: Boolean = false,
    ): RedactionFlow.Outcome {
        val flow = RedactionFlow(app)
        // Read the current list first: the save replaces the whole list.
        val outcome = flow.view(id)
        // If the current list cannot be read, that outcome is returned as is and nothing is saved.
        val current = outcome.view ?: return outcome
        val next = if (undo) {
            // Undo drops every range whose start and end both equal the passage's, so for a
            // passage at 10..20 an entry 10..25 is kept.
            current.ranges.filter { it.start != passage.start || it.end != passage.end }
        } else {
            current.ranges + passage.range
        }
        return flow.apply(id, next)
    }
}
