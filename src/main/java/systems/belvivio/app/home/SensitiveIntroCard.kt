/*
 * Shows a one-time explanation card and keeps a seen flag in private preferences. view builds the
 * card only while the flag is unset. Both buttons set the flag and then call onChanged so the
 * caller can rebuild without the card. "Adjust" then also opens the sensitive passages screen.
 */
package systems.belvivio.app.home

import android.app.Activity
import android.content.Context
import android.view.View
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.reglages.SensitivePassagesActivity
import systems.belvivio.app.ui.Ui

/**
 * A card explaining what "sensitive" means, shown once.
 *
 * It disappears the moment it has been answered, whichever answer was given. "Adjust" opens the
 * sensitive passages screen.
 *
 * Answering sets nothing but the seen flag.
 */
internal object SensitiveIntroCard {

    private const val PREFS = "sensitive_passages"
    /**
     * Defaults to false, so the card shows until one of its buttons is pressed.
     */
    private const val SEEN = "intro_seen"

    fun seen(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(SEEN, false)

    private fun markSeen(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(SEEN, true).apply()
    }

    /** Null once it has been seen. */
    fun view(activity: Activity, ui: Ui, onChanged: () -> Unit): View? {
        // Null tells the caller to show nothing in the card's place.
        if (seen(activity)) return null
        return ui.card(true) {
            addView(ui.title(L.t(R.string.sensitive_passages_title), 17f))
            val explain = ui.body(L.t(R.string.sensitive_passages_explain), size = 13f)
            explain.setPadding(0, ui.dp(4), 0, 0)
            addView(explain)
            addView(ui.buttons(
                ui.ghost(L.t(R.string.sensitive_intro_adjust)) {
                    // apply updates the in-memory preferences at once, so a rebuild started by
                    // onChanged already sees the card as seen.
                    markSeen(activity)
                    onChanged()
                    SensitivePassagesActivity.open(activity)
                },
                ui.primary(L.t(R.string.sensitive_intro_keep)) {
                    // Keeping the defaults writes only the seen flag and changes no other setting.
                    markSeen(activity)
                    onChanged()
                }
            ))
        }
    }
}
