/*
 * Finds the device calendar event that best overlaps a recording and turns it into a JSON hint.
 * forRecording checks the setting and permission, then asks instances for events in the recording
 * window widened by the margin. It lets pick choose one, reads that event's attendees, and hands
 * both to toJson, which cleans the names through names. pick, names, toJson and iso are pure; only
 * instances and attendees touch the content resolver.
 */
package systems.belvivio.app.agenda

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import systems.belvivio.app.AppLog
import systems.belvivio.app.settings.SyncSettings

/**
 * The device calendar as an agenda hint: when a recording happens inside a calendar event we
 * know the meeting's title and attendees.
 *
 * The event must OVERLAP the recording's window, give or take [MARGIN_MS]: a 13:00-14:00
 * meeting never names a 10:00-11:00 recording. Read-only permission; only the title,
 * attendee names and times go into the hint.
 */
object CalendarHint {
    /** Slack around the recording window within which an event still counts (15 min). */
    const val MARGIN_MS = 15L * 60L * 1000L

    /**
     * MAX_TITLE caps the title's characters after trimming; MAX_ATTENDEES caps the names left
     * after emails and duplicates are dropped.
     */
    const val MAX_TITLE = 200
    const val MAX_ATTENDEES = 30

    /**
     * One row from the Instances table, so id is the event id that the attendee lookup filters on.
     */
    data class Event(
        val id: Long,
        val title: String,
        val startMs: Long,
        val endMs: Long,
        val allDay: Boolean = false,
        val cancelled: Boolean = false,
        val declined: Boolean = false,
    )

    /**
     * overlapMs is clipped at zero, so an event that is inside the margin but never touches the
     * recording carries 0.
     */
    data class Pick(val event: Event, val overlapMs: Long)

    /**
     * Pure: the event that covers most of the recording wins, ties going to the one starting
     * closest to the recording. No event qualified (everything all-day, cancelled, declined, or
     * outside the margin) means no hint.
     */
    fun pick(events: List<Event>, recStartMs: Long, recEndMs: Long): Pick? {
        /**
         * Clamps a reversed window: if recEndMs is before recStartMs, the recording counts as zero
         * length at recStartMs.
         */
        val end = maxOf(recEndMs, recStartMs)
        /**
         * For a 10:00-11:00 recording, an event at 09:30-10:30 overlaps 30 min and beats one at
         * 10:50-12:00 with 10 min. An event at 11:10-11:40 passes the margin filter (11:10 <
         * 11:15) with overlap 0, so it wins only if nothing truly overlaps.
         */
        return events
            .asSequence()
            .filter { !it.allDay && !it.cancelled && !it.declined && it.endMs > it.startMs }
            .filter { it.startMs < end + MARGIN_MS && it.endMs > recStartMs - MARGIN_MS }
            .map { Pick(it, (minOf(it.endMs, end) - maxOf(it.startMs, recStartMs)).coerceAtLeast(0)) }
            .sortedWith(compareByDescending<Pick> { it.overlapMs }.thenBy { abs(it.event.startMs - recStartMs) })
            .firstOrNull()
    }

    /** Pure: trim, drop emails (anything with an '@'), dedupe case-insensitively, cap. */
    fun names(raw: List<String?>): List<String> =
        raw.mapNotNull { it?.trim() }
            .filter { it.isNotEmpty() && !it.contains('@') }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .take(MAX_ATTENDEES)

    /** Pure: the picked event as JSON, attendees cleaned by [names]. */
    fun toJson(pick: Pick, attendees: List<String>): JsonObject = JsonObject().apply {
        // Trimming comes before the cap, so surrounding whitespace does not use up the 200
        // characters.
        addProperty("title", pick.event.title.trim().take(MAX_TITLE))
        add("attendees", JsonArray().apply { names(attendees).forEach { add(it) } })
        addProperty("start_at_utc", iso(pick.event.startMs))
        addProperty("end_at_utc", iso(pick.event.endMs))
        // Integer division truncates: an overlap of 90,500 ms becomes 90.
        addProperty("overlap_s", pick.overlapMs / 1000)
    }

    /**
     * Formats in UTC to whole seconds with a literal Z, dropping milliseconds. A new formatter is
     * built on every call, so no formatter state is shared.
     */
    fun iso(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))

    /**
     * Checked on every call, so a permission revoked after the setting was turned on stops the
     * hint at once.
     */
    fun granted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

    /** The hint applies only when the user turned it on AND the permission still stands. */
    fun active(context: Context): Boolean = SyncSettings.calendarHint(context) && granted(context)

    /** The hint for [recStartMs, recEndMs], or null. Never throws: the calendar is advisory. */
    fun forRecording(context: Context, recStartMs: Long, recEndMs: Long): JsonObject? {
        if (!active(context)) return null
        return try {
            // The query range matches pick's margin filter and uses the same clamped end, so
            // nothing pick could accept is left out of the query.
            val pick = pick(instances(context, recStartMs - MARGIN_MS, maxOf(recEndMs, recStartMs) + MARGIN_MS), recStartMs, recEndMs) ?: return null
            toJson(pick, attendees(context, pick.event.id))
        } catch (error: Throwable) {
            // Hints never block a save, but a rejected calendar query should leave a trace.
            AppLog.append("agenda: ${error.javaClass.simpleName}")
            // Returns the same null as "no qualifying event", so callers cannot tell a failure
            // from an empty calendar.
            null
        }
    }

    /**
     * The Instances URI carries begin and end as path segments. The provider returns one row per
     * occurrence in that range, and the columns are read by position, so the projection order must
     * match the indexes.
     */
    private fun instances(context: Context, from: Long, to: Long): List<Event> {
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also { ContentUris.appendId(it, from); ContentUris.appendId(it, to) }
            .build()
        val out = mutableListOf<Event>()
        context.contentResolver.query(
            uri,
            arrayOf(
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.STATUS,
                CalendarContract.Instances.SELF_ATTENDEE_STATUS,
            ),
            null,
            null,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // A null status or self-attendee status counts as neither cancelled nor declined;
                // a null title becomes empty.
                out.add(
                    Event(
                        id = cursor.getLong(0),
                        title = cursor.getString(1) ?: "",
                        startMs = cursor.getLong(2),
                        endMs = cursor.getLong(3),
                        allDay = cursor.getInt(4) != 0,
                        cancelled = !cursor.isNull(5) && cursor.getInt(5) == CalendarContract.Events.STATUS_CANCELED,
                        declined = !cursor.isNull(6) && cursor.getInt(6) == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED,
                    ),
                )
            }
        }
        return out
    }

    /**
     * The returned list may hold null names; names drops them later.
     */
    private fun attendees(context: Context, eventId: Long): List<String> {
        val out = mutableListOf<String>()
        context.contentResolver.query(
            CalendarContract.Attendees.CONTENT_URI,
            arrayOf(CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_TYPE),
            "${CalendarContract.Attendees.EVENT_ID} = ?",
            arrayOf(eventId.toString()),
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Resources (rooms, equipment) are not people; every other attendee counts.
                if (cursor.isNull(1) || cursor.getInt(1) != CalendarContract.Attendees.TYPE_RESOURCE) {
                    // An attendee whose type is null is kept as a person.
                    out.add(cursor.getString(0))
                }
            }
        }
        return out
    }
}
