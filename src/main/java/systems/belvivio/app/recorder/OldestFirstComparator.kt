/*
 * Compares stored JSON entries by the start_at_utc text inside their session object, giving an
 * ascending order.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject

/** Orders stored entries by their session's start time; a missing start time sorts as an empty string. */
class OldestFirstComparator : Comparator<JsonObject> {
    override fun compare(first: JsonObject, second: JsonObject): Int {
        // A missing session object yields null here, just as a missing field does.
        val firstSession: JsonObject? = RecorderStore.obj(first, "session")
        val firstStart: String? = if (firstSession != null) {
            RecorderStore.str(firstSession, "start_at_utc")
        } else {
            null
        }
        val secondSession: JsonObject? = RecorderStore.obj(second, "session")
        val secondStart: String? = if (secondSession != null) {
            RecorderStore.str(secondSession, "start_at_utc")
        } else {
            null
        }
        // This is plain string comparison, and an empty fallback sorts before every non-empty
        // start, so entries without one come first.
        return compareValues(firstStart ?: "", secondStart ?: "")
    }
}
