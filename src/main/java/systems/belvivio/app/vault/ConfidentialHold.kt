/*
 * The hold before a recording moves into or out of the vault (ConfidentialMove): a bar says where
 * it goes and counts down ("Leaves the list in N s") over its StowFill; Cancel within HOLD_MS keeps
 * it where it is, otherwise [start]'s go runs once the hold is over.
 */
package systems.belvivio.app.vault

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.core.graphics.ColorUtils
import com.google.android.material.snackbar.Snackbar
import systems.belvivio.app.R
import systems.belvivio.app.ui.SignedColors

object ConfidentialHold {
    fun start(activity: Activity, next: Boolean, go: () -> Unit) {
        val root = activity.findViewById<View>(android.R.id.content) ?: return go()
        val until = SystemClock.elapsedRealtime() + ConfidentialMove.HOLD_MS
        val text = { ConfidentialMove.title(next) + "\n" + ConfidentialMove.detail(next, ConfidentialMove.secondsLeft(until, SystemClock.elapsedRealtime())) }
        var cancelled = false
        val bar = Snackbar.make(root, text(), Snackbar.LENGTH_INDEFINITE)
        bar.setBackgroundTint(SignedColors.color(activity, R.color.ink))
        bar.setTextColor(SignedColors.color(activity, R.color.paper))
        bar.view.foreground = StowFill(ColorUtils.setAlphaComponent(SignedColors.color(activity, R.color.paper), 0x40), until, animate = true)
        bar.setAction(ConfidentialMove.CANCEL) { cancelled = true }
        val main = Handler(Looper.getMainLooper())
        lateinit var tick: Runnable
        tick = Runnable {
            when {
                cancelled || activity.isFinishing -> Unit
                SystemClock.elapsedRealtime() >= until -> { bar.dismiss(); go() }
                else -> { bar.setText(text()); main.postDelayed(tick, 250) }
            }
        }
        bar.show()
        main.postDelayed(tick, 250)
    }
}
