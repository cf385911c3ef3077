/*
 * Builds a black full-screen stage holding the seal, a welcome title and a start button, and shows
 * it. Once layout is done it plays a staged animation: the seal fades in, pauses, then rises above
 * centre while shrinking, and the title and button fade in after it. The button dismisses the
 * stage and then calls start. Positions are only worked out in play, which is posted so that view
 * sizes are known.
 */
package systems.belvivio.app.home

import android.animation.AnimatorSet
import android.app.Activity
import android.view.View
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.BlackStage
import systems.belvivio.app.ui.Ui

/**
 * The first-launch reveal. A black screen opens, the seal appears and rises above centre while it
 * shrinks, the title comes in beneath it, then the start button; that button dismisses it.
 *
 * With animations off the end state is set up front, so this is safe to call whatever the setting.
 */
object FirstLaunch {

    /**
     * Timings, each in ms. `hold` is the pause between the seal appearing and it rising. `rise`
     * carries the whole lift, and the text does not start until it finishes.
     */
    data class Timing(val appear: Long, val hold: Long, val rise: Long, val text: Long, val button: Long)
    /**
     * The ramps run back to back, with hold used as the rise's start delay, so the whole sequence
     * lasts 500 + 650 + 800 + 500 + 200 = 2650 ms.
     */
    val TIMING = Timing(appear = 500, hold = 650, rise = 800, text = 500, button = 200)

    /** Where the seal comes to rest, as a fraction of the stage height down from the top, above centre. */
    const val RISE_TO = 0.38f

    /** How much the seal shrinks as it rises, from its full size to this scale. */
    const val SHRUNK = 0.6f

    const val LOGO_DP = 120

    val WELCOME get() = L.t(R.string.first_launch_bienvenue)

    val START get() = L.t(R.string.first_launch_commencer)

    fun show(activity: Activity, start: () -> Unit): BlackStage {
        val stage = BlackStage(activity)
        val logo = stage.logo(LOGO_DP)
        val welcome = stage.title(WELCOME).apply {
            setPadding(0, Ui(activity).dp(20), 0, 0)
        }
        val begin = stage.action(START) { stage.dismiss(start) }
        stage.column.addView(logo)
        stage.column.addView(welcome)
        stage.column.addView(begin)
        stage.show()
        val animates = Ui.animates(activity)
        // Measured after layout, then staged: the seal climbs from the centre, the title follows
        // once it has settled, then the button.
        stage.post { play(stage, logo, welcome, begin, animates) }
        return stage
    }

    private fun play(stage: BlackStage, logo: View, welcome: View, begin: View, animates: Boolean) {
        // The seal's resting point, as a translation from the column's centred position, measured
        // from the logo's current centre to a set fraction of the screen.
        val logoCentreY = logo.top + logo.height / 2f + stage.column.top
        // For example, a 2000 px stage with the logo centre at 900 px gives riseTarget 760 − 900 =
        // −140 and centred 1000 − 900 = 100. The column starts 100 px down and ends 140 px up.
        val riseTarget = stage.height * RISE_TO - logoCentreY
        val centred = stage.height / 2f - logoCentreY

        // The title and button keep their default opacity, so only the column offset and the logo
        // scale need setting.
        if (!animates) {
            // No motion: land the seal where the animation would have ended, text and button in place.
            stage.column.translationY = riseTarget
            logo.scaleX = SHRUNK
            logo.scaleY = SHRUNK
            return
        }

        welcome.alpha = 0f
        begin.alpha = 0f
        stage.column.translationY = centred
        logo.alpha = 0f
        // The seal starts invisible and slightly small, and appear brings it to alpha 1 and scale
        // 1, so rise begins from full size.
        logo.scaleX = 0.9f
        logo.scaleY = 0.9f

        val appear = BlackStage.ramp(TIMING.appear) { t ->
            logo.alpha = t
            logo.scaleX = 0.9f + 0.1f * t
            logo.scaleY = 0.9f + 0.1f * t
        }

        val rise = BlackStage.ramp(TIMING.rise) { t ->
            stage.column.translationY = centred + (riseTarget - centred) * t
            // The scale runs linearly from 1 to SHRUNK, so at t = 0.5 it is 0.8.
            val s = 1f + (SHRUNK - 1f) * t
            logo.scaleX = s
            logo.scaleY = s
        }.also { it.startDelay = TIMING.hold }

        val text = BlackStage.ramp(TIMING.text) { t -> welcome.alpha = t }
        val button = BlackStage.ramp(TIMING.button) { t -> begin.alpha = t }

        AnimatorSet().apply {
            // Sequential play starts each ramp only when the previous one ends, which is why the
            // title waits for the whole rise.
            playSequentially(appear, rise, text, button)
            start()
        }
    }
}
