/*
 * Keeps a screen that shows secrets out of screenshots, screen recordings and the recents
 * thumbnail (FLAG_SECURE).
 */
package systems.belvivio.app.ui

import android.app.Activity
import android.view.WindowManager

object Secure {
    fun apply(activity: Activity, on: Boolean) {
        if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
