/*
 * Keeps a persistent map of recording id to watch start time in shared preferences and mirrors it
 * as one silent notification. watch adds an entry, track runs a periodic tick using the running
 * set from the caller, and settle removes finished ones; each loads the map, computes the new one
 * with the pure helpers remaining and next, saves it, then shows or cancels the notice. All
 * writers replace the whole stored map, and every notice is posted under the same id, so updates
 * overwrite it.
 */
package systems.belvivio.app.sync

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.recorder.TranscriptActivity
import systems.belvivio.app.vault.Vault

/**
 * A silent notification for recordings being transcribed. The watched
 * recordings and the time each watch started are persisted in shared
 * preferences.
 */
object TranscribingNotice {

    const val NOTIFICATION_ID = 4103

    const val FOLLOW_UP_MINUTES = 2L

    /**
     * A watched recording is dropped after [MAX_AGE_MS]; one still reported
     * running is kept for up to [STUCK_MS].
     */
    const val MAX_AGE_MS = 3 * 60 * 60 * 1000L
    /**
     * Non-running watches expire after 3 hours; running ones survive until 24 hours from their
     * start.
     */
    const val STUCK_MS = 24 * 60 * 60 * 1000L

    /** How long the notification stays before the system removes it. */
    const val SHOWN_MS = 20 * 60 * 1000L

    private const val PREFS = "transcribing_notice"
    private const val KEY = "watched"

    /** Drop the watches that have run out of patience, or that settled. */
    fun remaining(
        watched: Map<String, Long>,
        settled: Set<String>,
        now: Long,
    ): Map<String, Long> = watched.filter { (id, since) -> id !in settled && now - since < MAX_AGE_MS }

    /** Starts watching [recordingId] and shows the notice. */
    fun watch(context: Context, recordingId: String, now: Long = System.currentTimeMillis()) {
        val app = context.applicationContext
        // Expired entries are pruned first; re-watching an id already present resets its start
        // time to now.
        val watched = remaining(load(app), emptySet(), now) + (recordingId to now)
        save(app, watched)
        show(app, watched, now)
    }

    /**
     * The watched set for the next tick: watches not running are pruned by
     * [remaining]; running ones keep their start time (or start now) until
     * [STUCK_MS] has passed.
     */
    fun next(
        watched: Map<String, Long>,
        running: Set<String>,
        settled: Set<String>,
        now: Long,
    ): Map<String, Long> {
        // Subtracting running keeps the two parts disjoint, so the final sum never has one id on
        // both sides.
        val waiting = remaining(watched - running, settled, now)
        // Running ids get the longer limit and ignore settled; a running id not yet watched starts
        // now. For example, an entry 4 hours old is kept while running but dropped once no longer
        // running.
        val runs = running.associateWith { watched[it] ?: now }
            .filterValues { now - it < STUCK_MS }
        return waiting + runs
    }

    /**
     * One tick of the watch: stores the next watched set and shows or
     * cancels the notice. Returns whether anything is still watched.
     */
    fun track(
        context: Context,
        running: Set<String>,
        settled: Set<String>,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        val app = context.applicationContext
        val watched = next(load(app), running, settled, now)
        save(app, watched)
        // Cancel failures are swallowed; the saved map is already empty, so the next tick stays
        // consistent.
        if (watched.isEmpty()) runCatching { NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID) }
        else show(app, watched, now)
        // The result lets the caller stop ticking once nothing is left.
        return watched.isNotEmpty()
    }

    /** Stops watching [settled] recordings, updating or cancelling the notice. */
    fun settle(context: Context, settled: Set<String>, now: Long = System.currentTimeMillis()) {
        val app = context.applicationContext
        val before = load(app)
        // With nothing stored, there is nothing to prune or cancel.
        if (before.isEmpty()) return
        val pruned = remaining(before, settled, now)
        // Saving and redrawing happen only when the size changed; since remaining also drops aged
        // entries, a change can come from age alone.
        if (pruned.size != before.size) {
            save(app, pruned)
            if (pruned.isEmpty()) runCatching { NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID) }
            else show(app, pruned, now)
        }
    }

    /** The longest-watched recording (ties broken by id), the notice's tap target. */
    fun target(watched: Map<String, Long>): String? =
        watched.entries.minWithOrNull(compareBy({ it.value }, { it.key }))?.key

    /** Notification text for [count] recordings in progress. */
    fun text(count: Int): String = when {
        // Zero and one both use the singular text.
        count <= 1 -> L.t(R.string.transcribing_notice_sur_votre_conclave)
        else -> L.t(R.string.transcribing_notice_enregistrements_sur_votre_conclave, count)
    }

    private fun show(ctx: Context, watched: Map<String, Long>, now: Long) {
        val manager = NotificationManagerCompat.from(ctx)
        // State is already saved by the caller, so a disabled notification setting only skips the
        // display.
        if (!manager.areNotificationsEnabled()) return
        Notifications.ensureChannel(ctx)
        val leading = target(watched)
        // Open the leading transcript, else the main list.
        val pending = leading?.let { id ->
            TranscriptActivity.intent(ctx, id, null, null, emptyList(), Vault.isConfidential(ctx, id))
        }
        // Falls back to the main screen when no transcript intent is available.
        val target = pending ?: Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each show
        // replaces its target with the current leading recording.
        val intent = PendingIntent.getActivity(
            ctx,
            3,
            target,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Silent, and alerting at most once across updates.
        val note = NotificationCompat.Builder(ctx, "activite")
            .setSmallIcon(TransferIcon.icon(TransferIcon.Stage.PROCESS))
            .setContentTitle(L.t(R.string.main_activity_transcription_cours))
            .setContentText(text(watched.size))
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setContentIntent(intent)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setTimeoutAfter(SHOWN_MS)
            .build()
        // Posting failures are ignored, as the watch state does not depend on the notice.
        runCatching { manager.notify(NOTIFICATION_ID, note) }
    }

    private fun load(ctx: Context): Map<String, Long> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return emptyMap()
        // A malformed stored string or a non-numeric value yields an empty map rather than an
        // exception.
        return runCatching {
            val json = JSONObject(raw)
            json.keys().asSequence().associateWith { json.getLong(it) }
        }.getOrDefault(emptyMap())
    }

    private fun save(ctx: Context, watched: Map<String, Long>) {
        val json = JSONObject()
        // Stored as one JSON object, id to start millis, which is the format load reads back.
        for ((id, since) in watched) json.put(id, since)
        // apply writes asynchronously and replaces the whole previous map.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, json.toString())
            .apply()
    }
}
