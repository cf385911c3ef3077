package systems.belvivio.app.ask

import android.content.Context
import android.content.SharedPreferences
import systems.belvivio.app.recordings.OfflineStore

/** The single source of truth for the Ask toggle's STATE.
 *
 *  Two flags are stored: [TOUCHED] false = untouched — the state derives from [byDefault]
 *  at read time; true = the user's explicit choice stored under [KEY], written with
 *  [choose]. *pure* (the touched↔model mapping). */
object AskSettings {

    const val KEY = "ask_enabled"
    const val TOUCHED = "ask_enabled_touched"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("sync_settings", Context.MODE_PRIVATE)

    /** On by default when the model is ready AND storage is not low. *pure*. */
    fun byDefault(modelReady: Boolean, lowStorage: Boolean): Boolean =
        modelReady && !lowStorage

    /** Whether Ask is on: the user's explicit choice once touched, else [byDefault]. */
    fun enabled(context: Context): Boolean {
        val p = prefs(context)
        // One-shot migration: without the touched flag, the stored value is mapped by
        // [migratedTouched]. First read persists it.
        if (!p.contains(TOUCHED)) {
            p.edit().putBoolean(TOUCHED, migratedTouched(p.getBoolean(KEY, false))).apply()
        }
        val touched = p.getBoolean(TOUCHED, false)
        val stored = p.getBoolean(KEY, false)
        if (touched) return stored
        val modelReady = AskStore.supported && AskModel.last(context) == AskModelState.READY
        return resolve(false, stored, modelReady, modelReady && OfflineStore.lowStorage(context))
    }

    /** The resolver [enabled] uses. *pure*. */
    fun resolve(touched: Boolean, stored: Boolean, modelReady: Boolean, lowStorage: Boolean): Boolean =
        if (touched) stored else byDefault(modelReady, lowStorage)

    /** Whether a stored value means "touched": [choose] sets the flag together with the
     *  value, so a stored TRUE can only be a user's explicit past enablement. */
    fun migratedTouched(stored: Boolean): Boolean = stored

    /** Stores the user's explicit choice. The ONLY writer of the flag outside the migration
     *  above. */
    fun choose(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(TOUCHED, true).putBoolean(KEY, on).apply()
    }

    /** Start or stop the Ask index worker; turning Ask off also drops the stored index. */
    fun changed(context: Context, on: Boolean) {
        if (on) AskIndexWorker.enqueue(context, true)
        else {
            AskIndexWorker.cancel(context)
            AskStore.forgetAll(context)
        }
    }
}
