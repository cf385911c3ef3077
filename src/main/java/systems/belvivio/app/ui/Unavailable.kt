/*
 * Why a feature can't run on this device, with the short badge that says so and, when there is
 * one, the fix the user can take. unavailable() draws it as a block in a screen.
 */
package systems.belvivio.app.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import systems.belvivio.app.L
import systems.belvivio.app.R

class Unavailable(val summary: String, val badge: String, val fix: Fix? = null) {

    /** A remedy: its [label] and what it does, when the app can do it. */
    class Fix(val label: String, val action: (() -> Unit)? = null)

    companion object {
        /** Unavailable on this device, for [reason]. */
        fun device(reason: String, fix: Fix? = null) = Unavailable(reason, L.t(R.string.unavailable_device), fix)
    }
}

/** A block for [title]: [icon], the badge, the reason and the fix's button when it has an action. */
fun unavailable(ui: Ui, title: String, state: Unavailable, icon: Int): View = ui.card {
    gravity = Gravity.CENTER_HORIZONTAL
    addView(ui.iconTile(icon, 48, R.color.text_secondary, R.color.paper).apply {
        (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
    })
    addView(ui.title(title, 18f).apply { gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, ui.dp(10), 0, 0) })
    addView(ui.pills(listOf(ui.pill(state.badge, Ui.Tone.MUTED))).apply { setPadding(0, ui.dp(8), 0, 0) })
    addView(ui.body(state.summary, size = 14f, top = 8, center = true))
    val action = state.fix?.action
    if (state.fix != null && action != null) addView(ui.buttons(ui.primary(state.fix.label) { action() }))
}
