/*
 * The app's short notices: a line at the bottom of the screen in front (a Snackbar over the
 * resumed activity that install keeps track of), or a Toast when no screen is in front. DONE and
 * ERROR notices differ in colour; an ERROR may carry a retry action.
 */
package systems.belvivio.app.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference
import systems.belvivio.app.R

object Notice {

    enum class Kind { DONE, ERROR }

    private lateinit var app: Application

    /** The label of the action that undoes what a notice reports. */
    val UNDO_LABEL: String get() = app.getString(R.string.notice_undo)

    private val main = Handler(Looper.getMainLooper())

    // The resumed activity, the one a Snackbar goes over.
    private var front: WeakReference<Activity>? = null

    /** Tracks the screen in front, so notices land on it. */
    fun install(app: Application) {
        this.app = app
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { front = WeakReference(activity) }
            override fun onActivityPaused(activity: Activity) {
                if (front?.get() === activity) front = null
            }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Shows [text] as done; with [undo], the notice offers to take it back. */
    fun done(context: Context, text: String, undo: (() -> Unit)? = null) {
        val activity = context as? Activity ?: front?.get()
        if (undo != null && activity != null && !activity.isFinishing) show(activity, text, context.getString(R.string.notice_undo), undo)
        else toast(context, text, kind = Kind.DONE)
    }

    fun failed(context: Context, text: String, retry: (() -> Unit)? = null) =
        toast(context, text, error = true, action = retry)

    /** Shows [text]; [error] or [kind] ERROR colours it as a failure; [action] offers a retry. */
    fun toast(
        context: Context, text: String, error: Boolean = false,
        action: (() -> Unit)? = null, kind: Kind = if (error) Kind.ERROR else Kind.DONE,
    ) {
        val activity = context as? Activity ?: front?.get()
        if (activity != null && !activity.isFinishing) {
            show(activity, text, action?.let { context.getString(R.string.notice_retry) }, action, kind)
        } else {
            post { Toast.makeText(context.applicationContext, text, Toast.LENGTH_LONG).show() }
        }
    }

    /** A Snackbar on [activity] with an [action] under [actionLabel]. */
    fun show(activity: Activity, text: String, actionLabel: String?, action: (() -> Unit)?, kind: Kind = Kind.DONE) = post {
        val root = activity.findViewById<View>(android.R.id.content)
        if (root == null || activity.isFinishing) {
            Toast.makeText(activity.applicationContext, text, Toast.LENGTH_LONG).show()
            return@post
        }
        val bar = Snackbar.make(root, text, Snackbar.LENGTH_LONG)
        bar.setBackgroundTint(SignedColors.color(activity, if (kind == Kind.ERROR) R.color.notice_error else R.color.ink))
        bar.setTextColor(SignedColors.color(activity, R.color.paper))
        if (actionLabel != null && action != null) bar.setAction(actionLabel) { action() }
        bar.show()
    }

    private fun post(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    /** A notice that says a long task runs, closed by [done] or [failed]. */
    class Busy(private val context: Context, text: String) {
        init { toast(context, text) }
        fun done(text: String) = done(context, text)
        fun failed(text: String) = failed(context, text)
    }
}
