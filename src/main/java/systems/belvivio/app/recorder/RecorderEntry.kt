/*
 * Supplies the recorder settings row: whether the API level allows it, the screen to launch and a
 * summary line. summary combines the key vault's serial with the recorder flag from ConclaveSync.
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.content.Intent
import android.os.Build
import systems.belvivio.app.R
import systems.belvivio.app.sync.ConclaveSync

/**
 * Glue for the minimal settings row. A key vault failure shows the no-key summary instead
 * of crashing the settings screen.
 */
object RecorderEntry {

    /** Recorder needs API 23 or newer. */
    fun supported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    fun intent(context: Context): Intent = Intent(context, RecorderActivity::class.java)

    fun summary(context: Context): String {
        if (!supported()) return context.getString(R.string.recorder_unsupported)
        // getOrNull with the elvis sends both a thrown exception and a null status to the no-key
        // summary.
        val status = runCatching { RecorderKeyVault(context).status() }.getOrNull()
            ?: return context.getString(R.string.recorder_summary_no_key)
        val auto = if (ConclaveSync.recorderEnabled(context))
            context.getString(R.string.recorder_summary_auto_on)
        else
            context.getString(R.string.recorder_summary_auto_off)
        // The format string takes the serial first and the auto on/off text second.
        return context.getString(R.string.recorder_summary_key, status.serial, auto)
    }
}
