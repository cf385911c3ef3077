/*
 * Shows one horizontal setup bar for the zone currently displayed. On the left are a title and a
 * status line, with a check pill beside the status, and on the right is an action button. Each
 * show call asks SetupChecklist.bar for the zone's report, stores the next item and refreshes the
 * texts and visibility. The button then hands that stored item to onNext.
 */
package systems.belvivio.app.admin

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.home.SetupChecklist
import systems.belvivio.app.home.SetupSection
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.holdPlace

/**
 * Barre « installation » de la zone guidée : elle suit la zone affichée et
 * montre à la fois l'état (à terminer / terminé) et la marche suivante
 * ([SetupChecklist.bar]).
 */
class SetupBar(context: Context, private val onNext: (SetupChecklist.Item?) -> Unit) :
    LinearLayout(context) {
    private val ui = Ui(context)
    private val title = ui.title("", 15f)
    private val state = ui.body("", size = 13f)
    private val mark = ui.pill(L.t(R.string.admin_setup_bar_done), Ui.Tone.OK, false, true)
    /**
     * The lambda reads next when it is clicked, not when it is built, so it passes the item from
     * the latest show call, or null before the first one.
     */
    private val action = ui.primary(L.t(R.string.admin_setup_bar_finish)) { onNext(next) }
    private var next: SetupChecklist.Item? = null
    /**
     * Id of the zone last passed to show; it is empty until show runs, and only show can change
     * it.
     */
    var current: String = ""
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(ui.color(R.color.surface))
        setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12))

        // The text column gets width 0 with weight 1, so it takes all the space the button leaves.
        addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                addView(title)
                addView(LinearLayout(context).apply {
                    orientation = HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(state)
                    (mark.layoutParams as? LinearLayout.LayoutParams)?.apply {
                        topMargin = 0
                        marginStart = ui.dp(8)
                    }
                    addView(mark)
                })
            },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        )
        (action.layoutParams as? LayoutParams)?.marginEnd = 0
        addView(action)
    }

    fun show(item: String, list: SetupChecklist.Checklist?) {
        current = item
        val report = SetupChecklist.bar(list, item)
        next = report.next
        title.text = SetupSection.title(item)
        state.text = L.t(if (report.done) R.string.admin_setup_bar_done else R.string.admin_setup_bar_todo)
        // La coche et l'action gardent leur place tant que la zone n'est pas
        // terminée : la ligne ne saute pas quand la zone se valide.
        holdPlace(mark, report.done)
        mark.text = "✓"
        action.text = report.next?.let {
            L.t(R.string.admin_setup_bar_next, SetupSection.title(it.id))
        } ?: L.t(R.string.admin_setup_bar_finish)
        holdPlace(action, report.done)
        // The button only responds once the zone is done. When there is no next item it shows the
        // finish label and onNext receives null.
        action.isEnabled = report.done
    }
}
