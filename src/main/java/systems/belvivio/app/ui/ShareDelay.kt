/*
 * Builds the UI for the 24-hour sharing delay: a countdown string, a small round "?" button and a
 * label row that holds it. Tapping the "?" calls explain, which passes GROUPS and NOTE to
 * ui.dialog and shows the result with a single acknowledge button. Every visible text is resolved
 * through L.t.
 */
package systems.belvivio.app.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import systems.belvivio.app.L
import systems.belvivio.app.R

/** Affichage du différé de partage de 24 h : compte à rebours et explication derrière le « ? ». */
object ShareDelay {
    /**
     * Headings paired with their bullet lines, in display order. Like NOTE, they are resolved
     * again on every read.
     */
    val GROUPS: List<Pair<String, List<String>>> get() = listOf(
        L.t(R.string.share_delay_ce_qui_va_ou) to listOf(
            L.t(R.string.share_delay_ce_qui_ne_sert_qu),
            L.t(R.string.share_delay_ce_que_autres_liront_attend),
        ),
        L.t(R.string.share_delay_pourquoi) to listOf(
            L.t(R.string.share_delay_vous_pouvez_retirer_erreur_avant),
        ),
        L.t(R.string.share_delay_comment_annuler) to listOf(
            L.t(R.string.share_delay_annuler_dans_message_qui_affiche),
            L.t(R.string.share_delay_retirer_dans_journal_mes_contributions),
        ),
    )
    // Note affichée sous les groupes de l'explication.
    val NOTE: String get() =
        L.t(R.string.share_delay_apres_24_h_retrait_reste)

    /** Compte à rebours avant le partage : en minutes sous l'heure, puis en heures arrondies. */
    fun countdown(dueMs: Long?, now: Long): String {
        // A missing due time reads the same as an overdue one.
        if (dueMs == null) return L.t(R.string.share_delay_partage_sous_peu)
        // Integer division truncates, so 59 999 ms left gives 0 minutes and falls into the "soon"
        // case.
        val min = (dueMs - now) / 60_000
        // Example: 45 min shows as minutes; 89 min gives (89 + 30) / 60 = 1 h; 90 min gives 2 h.
        return when {
            min <= 0 -> L.t(R.string.share_delay_partage_sous_peu)
            min < 60 -> L.t(R.string.share_delay_partage_dans_min, min)
            // Heures arrondies au plus proche.
            else -> L.t(R.string.share_delay_partage_dans_h, (min + 30) / 60)
        }
    }

    fun explain(activity: Activity, ui: Ui) {
        // The positive button has no listener, so it only dismisses the dialog.
        ui.dialog(
            title = L.t(R.string.share_delay_partage_dans_24_h),
            groups = GROUPS, note = NOTE,
        ).setPositiveButton(L.t(R.string.main_activity_compris), null).show()
    }

    /** Le « ? » placé à côté d'une étiquette ; un toucher ouvre l'explication. */
    fun help(activity: Activity, ui: Ui): View {
        return TextView(activity).apply {
            text = "?"; textSize = 13f; gravity = Gravity.CENTER
            // Spoken label for screen readers, with a narrow no-break space between the number and
            // the unit.
            contentDescription = "Pourquoi 24\u202fh"
            setTextColor(ui.color(R.color.text_secondary))
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setStroke(ui.dp(1), ui.color(R.color.text_secondary))
            }
            // A 20 × 20 dp circle, set 8 dp after the label.
            layoutParams = LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)).apply { marginStart = ui.dp(8) }
            setOnClickListener { explain(activity, ui) }
        }
    }

    /** Étiquette [text] + « ? ». */
    fun line(activity: Activity, ui: Ui, text: String): View {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // The label is kept to one line so the "?" stays beside it.
            addView(ui.body(text, size = 13f).also { it.maxLines = 1 })
            addView(help(activity, ui))
        }
    }
}
