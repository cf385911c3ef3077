/*
 * Lets a (String, Boolean) callback carry captured state: invoking it passes the verdict and
 * identified flag, after the selected recordings, entry, activity, result list, shared counter,
 * items, context and index, to onRecordingResult.
 */
package systems.belvivio.app

import android.content.Context
import kotlin.jvm.internal.Ref
import systems.belvivio.app.recordings.Entry

/**
 * Hands a recording's result, together with the state captured for it, to [onRecordingResult].
 */
class RecordingResultCallback(
    val selected: ArrayList<Recording>,
    val entry: Entry,
    val activity: MainActivity,
    val results: java.util.ArrayList<Entry>,
    val counter: Ref.IntRef,
    val items: List<Entry>,
    val context: Context,
    val index: Int,
): (String, Boolean) -> Unit {
    /**
     * The counter is a Ref.IntRef, so every callback built with the same instance reads and writes
     * one shared value.
     */
    override fun invoke(verdict: String, identified: Boolean) = onRecordingResult(
        selected,
        entry,
        activity,
        results,
        counter,
        items,
        context,
        index,
        verdict,
        identified,
    )
}
