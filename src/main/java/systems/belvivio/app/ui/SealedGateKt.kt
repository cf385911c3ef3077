/*
 * Builds the locked screen that SealedGate.Unlocking later animates. The layout carries GATE_TAG,
 * the seal SEAL_TAG and the line LINE_TAG, and every view that must fade while unlocking carries
 * FADE_TAG. detail is the line's starting text, which cancel restores.
 */
package systems.belvivio.app.ui

import android.view.Gravity
import android.widget.LinearLayout
import systems.belvivio.app.L
import systems.belvivio.app.R

/** [Ui.sealedGate] for callers that hand the Ui over. */
@JvmName("sealedGateFor")
fun sealedGate(ui: Ui, detail: String, onUnlock: () -> Unit): LinearLayout = ui.sealedGate(detail, onUnlock = onUnlock)

/** A full-height locked screen: the seal, a title, the progress line, the unlock button, how to unlock and an optional second action. */
fun Ui.sealedGate(detail: String, title: String = SealedGate.TITLE, action: String = SealedGate.ACTION, secondary: Pair<String, () -> Unit>? = null, onUnlock: () -> Unit
): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER
    setPadding(dp(24), dp(32), dp(24), dp(48))
    // Height 0 with weight 1 takes the parent's leftover vertical space, while minimumHeight keeps
    // at least 360 dp.
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
    minimumHeight = dp(360)
    tag = SealedGate.GATE_TAG
    SealMotion(context).apply {
        tag = SealedGate.SEAL_TAG
        // Starts locked so that Unlocking has a closed seal to open.
        lock()
        contentDescription = L.t(R.string.main_activity_confidentiel_verrouille)
        layoutParams = LinearLayout.LayoutParams(dp(132), dp(88)).apply { gravity = Gravity.CENTER_HORIZONTAL }
    }.let(::addView)
    title(title, 22f).apply { gravity = Gravity.CENTER; setPadding(0, dp(20), 0, 0); tag = SealedGate.FADE_TAG }.let(::addView)
    // Carries no FADE_TAG, so the line stays visible to show the steps.
    SealLine(context).apply { tag = SealedGate.LINE_TAG; text = detail; textSize = 14f; typeface = sans; setTextColor(color(R.color.text_secondary)); gravity = Gravity.CENTER; setPadding(0, dp(8), 0, 0) }.let(::addView)
    primary(action, onClick = onUnlock).apply {
        tag = SealedGate.FADE_TAG
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(24) }
    }.let(::addView)
    body(SealedGate.how(context), size = 12f).apply { gravity = Gravity.CENTER; setPadding(0, dp(12), 0, 0); tag = SealedGate.FADE_TAG }.let(::addView)
    // Added only when a pair is given; its label and click handler are destructured from it.
    secondary?.let { (label, onClick) ->
        text(label) { onClick() }.apply {
            tag = SealedGate.FADE_TAG
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(4) }
        }.let(::addView)
    }
    setBackgroundColor(color(R.color.app_background))
    // Being clickable, the gate consumes touches on its empty areas instead of passing them to
    // views behind it.
    isClickable = true
}
