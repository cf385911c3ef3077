/*
 * Keeps the per-device enrolment flags in a private SharedPreferences file. progress reads two of
 * them into the Progress that EnrolPlan.current consumes. All writes use apply, so they reach disk
 * asynchronously.
 */
package systems.belvivio.app.enrol

import android.content.Context
import android.content.SharedPreferences

/**
 * The per-device setup progress (which once-of-the-device jobs are done).
 */
object EnrolStore {

    private const val PREFS = "conclave_enrol"
    private const val DEVICE = "device_done"
    private const val CARD = "card_done"
    /** A one-shot flag, set by [markPending] and cleared by [takePending]. */
    private const val PENDING = "pending"

    /**
     * Using the application context gives every caller the same preferences file, whatever Context
     * it passes.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun progress(context: Context): Progress =
        prefs(context).let { Progress(it.getBoolean(DEVICE, false), it.getBoolean(CARD, false)) }

    fun deviceDone(context: Context) {
        prefs(context).edit().putBoolean(DEVICE, true).apply()
    }

    fun cardDone(context: Context) {
        prefs(context).edit().putBoolean(CARD, true).apply()
    }

    /**
     * Clearing the file also drops the pending flag, not just the device and card progress.
     */
    fun reset(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /** Sets the pending flag. */
    fun markPending(context: Context) {
        prefs(context).edit().putBoolean(PENDING, true).apply()
    }

    /** Takes (and clears) the pending flag. */
    fun takePending(context: Context): Boolean {
        val prefs = prefs(context)
        // The flag is removed only when it was set. A second call returns false until markPending
        // runs again.
        val pending = prefs.getBoolean(PENDING, false)
        if (pending) prefs.edit().remove(PENDING).apply()
        return pending
    }
}
