/*
 * The player's row under the play button: the position bar (a drag seeks), the time and the speed
 * button. It follows SegmentPlayer's onChange and shows once the audio is ready.
 */
package systems.belvivio.app.recorder

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/** Builds the row and chains its update after the screen's own onChange. */
internal fun TranscriptActivity.playerControls(): View {
    val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; visibility = View.GONE }
    val bar = QuietSeekBar(this).apply { max = 1000; layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f) }
    val time = TextView(this).apply { setPadding(ui.dp(8), 0, ui.dp(8), 0) }
    val speed = Button(this).apply { setOnClickListener { audio.cycleSpeed() } }
    // While a move of the bar seeks, the player's answer does not put the bar back.
    var moving = false
    bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) { moving = true; audio.seek(PlayerMath.seekMs(progress, s.max, audio.durationMs)); moving = false }
        }
        override fun onStartTrackingTouch(s: SeekBar) = Unit
        override fun onStopTrackingTouch(s: SeekBar) = Unit
    })
    row.addView(bar); row.addView(time); row.addView(speed)
    val before = audio.onChange
    audio.onChange = {
        before?.invoke()
        val d = audio.durationMs
        row.visibility = if (audio.ready) View.VISIBLE else View.GONE
        if (d > 0 && !moving) bar.progress = (audio.positionMs.toLong() * bar.max / d).toInt()
        time.text = PlayerMath.times(audio.positionMs, d)
        speed.text = PlayerMath.speedLabel(audio.speed)
        speed.isEnabled = audio.canChangeSpeed
    }
    return row
}
