/*
 * Runs work directly, handing it a callback that posts each progress fraction to bar on the UI
 * thread.
 */
package systems.belvivio.app.notes

import android.widget.TextView
import systems.belvivio.app.ui.SheenBar

internal suspend fun <T> CoffreFilesSection.withProgress(
    work: (progress: (Float) -> Unit) -> T,
    bar: SheenBar,
    title: String,
    pct: TextView
): T = work { f -> activity.runOnUiThread { bar.set(f, "coffre:$title", pct) } }
