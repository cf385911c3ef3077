/*
 * A black full-screen stage over the current screen, with a centred column the caller fills
 * (the seal from logo(), a title, an action). dismiss() fades it out and hands over.
 */
package systems.belvivio.app.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import systems.belvivio.app.R

class BlackStage(private val activity: Activity) : FrameLayout(activity) {
    private val ui = Ui(activity)

    /** The centred column the stage shows. */
    val column: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    init {
        setBackgroundColor(Color.BLACK)
        isClickable = true
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** The app's seal, [size] dp wide. */
    fun logo(size: Int): View = ImageView(activity).apply {
        setImageResource(R.drawable.ic_logo)
        layoutParams = LinearLayout.LayoutParams(ui.dp(size), ui.dp(size)).apply { gravity = Gravity.CENTER_HORIZONTAL }
    }

    /** A white title. */
    fun title(text: String): TextView = ui.title(text, 26f).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        setTextColor(Color.WHITE)
    }

    /** A light button that runs [onClick]. */
    fun action(text: String, onClick: () -> Unit): View = ui.primary(text, true, onClick).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = ui.dp(Space.SECTION) }
    }

    /** Puts the stage over the whole window. */
    fun show() {
        (activity.window.decorView as ViewGroup).addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Fades the stage out, removes it, then runs [then]. */
    fun dismiss(then: () -> Unit) {
        animate().alpha(0f).setDuration(if (Ui.animates(activity)) Motion.FADE_MS else 0L).withEndAction {
            (parent as? ViewGroup)?.removeView(this)
            then()
        }.start()
    }

    companion object {
        /** An animator over [duration] ms that hands [step] the eased progress, 0 to 1. */
        fun ramp(duration: Long, step: (Float) -> Unit): ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            interpolator = Ui.EASE
            addUpdateListener { step(it.animatedValue as Float) }
        }
    }
}
