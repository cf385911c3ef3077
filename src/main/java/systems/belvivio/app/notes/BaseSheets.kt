/*
 * Builds a bottom-sheet picker that lets the user tick several members of the current Conclave and
 * hands the ticked ones back through a callback. pick assembles the views and keeps the sheet's
 * state in local variables captured by closures. It then starts a member fetch through MembresApi.
 * drawList rebuilds the rows from that state on every search keystroke and again when the fetch
 * returns. The row click listeners edit the shared selection map and refresh the confirm button.
 */
package systems.belvivio.app.notes

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SystemBars
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.loading

/**
 * Feuilles partagées des éditeurs.
 */
object BaseSheets {

    /**
     * Choix d'un ou plusieurs membres du Conclave courant (sélection multiple). [exclude] est transmis à
     * [Notes.pickable] pour filtrer la liste proposée.
     */
    fun pick(
        activity: Activity,
        ui: Ui,
        exclude: Set<String> = emptySet(),
        title: String? = null,
        subtitle: String? = null,
        actionLabel: String? = null,
        onDone: (List<MembresApi.Member>) -> Unit
    ) {
        val dialog = BottomSheetDialog(activity)
        // Insertion-ordered, so the list given to onDone follows click order: ticking A, then B,
        // then unticking A yields [B].
        val selected = linkedMapOf<String, MembresApi.Member>()
        // Null until the fetch succeeds; drawList treats null as loading or failed, depending on
        // error.
        var all: List<MembresApi.Member>? = null
        var me: String? = null
        var error: String? = null
        var query = ""
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val action = ui.primary(actionLabel ?: L.t(R.string.hors_bureau_activity_ajouter), false) {}
        // Reads the captured vars at call time, so each redraw sees the latest query, members and
        // error.
        fun draw() = drawList(list, all, error, ui, me, exclude, query, activity, selected, action)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(24), ui.dp(8), ui.dp(24), ui.dp(16))
            addView(ui.title(title ?: L.t(R.string.base_members_activity_ajouter_membres), 18f).apply { setPadding(0, ui.dp(8), 0, 0) })
            subtitle?.let { addView(ui.body(it, size = 13f).apply { setPadding(0, ui.dp(4), 0, ui.dp(8)) }) }
            val search = com.google.android.material.textfield.TextInputEditText(activity).apply { setSingleLine(true) }
            addView(com.google.android.material.textfield.TextInputLayout(activity).apply {
                hint = L.t(R.string.base_sheets_rechercher_membre); addView(search)
            })
            search.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun afterTextChanged(s: android.text.Editable?) {
                    // Every keystroke rebuilds the whole list; ticked members stay ticked because
                    // checkbox state is re-read from selected.
                    query = s?.toString().orEmpty(); draw()
                }
            })
            addView(list)
        }
        action.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The sheet is dismissed first, and onDone gets a copied list rather than the live map.
        action.setOnClickListener { dialog.dismiss(); onDone(selected.values.toList()) }
        val actionBar = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(24), ui.dp(12), ui.dp(24), ui.dp(16))
            setBackgroundColor(ui.color(R.color.surface))
            addView(action)
            SystemBars.pad(this, bottom = true, top = false)
        }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Zero height with weight 1 lets the scroll area take the leftover space, keeping the
            // action bar pinned below it.
            addView(NestedScrollView(activity).apply { addView(content) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(ui.divider())
            addView(actionBar)
        }
        dialog.setContentView(root)
        // First draw runs before the fetch returns, so the loading view shows right away.
        draw()
        dialog.show()
        val settings = AppSettings(activity.applicationContext)
        val api = MembresApi(settings)
        Pending.send(scope = null, transact = null, onHard = null, work = { api.members() }, onDone = { r ->
            r.value?.let { all = it.members; me = it.me }
            error = if (r.error != null) {
                // An unavailable result replaces the raw error with the localized update message.
                if (r.unavailable) L.t(R.string.profile_disponible_apres_mise_jour_conclave) else r.error
            } else null
            if (dialog.isShowing) draw()
        })
    }

    /**
     * The confirm button is enabled only while at least one member is selected.
     */
    private fun refreshAction(action: MaterialButton, selected: MutableMap<String, MembresApi.Member>) {
        action.isEnabled = selected.isNotEmpty()
    }

    private fun drawList(
        list: LinearLayout, all: List<MembresApi.Member>?, error: String?, ui: Ui,
        me: String?, exclude: Set<String>, query: String, activity: Activity,
        selected: MutableMap<String, MembresApi.Member>, action: MaterialButton
    ) {
        // Rows are rebuilt from scratch on each call, so no view is reused between draws.
        list.removeAllViews()
        // A missing list shows a spinner while error is null, or the unavailable view with the
        // error text. A loaded list is shown even if an error was also set.
        val members = all ?: run {
            list.addView(if (error == null) {
                ui.loading(text = L.t(R.string.base_members_activity_recuperation_membres))
            } else {
                ui.empty(L.t(R.string.base_members_activity_membres_indisponibles), error)
            })
            return
        }
        val rows = Notes.pickable(members, MembresApi.Member::id, MembresApi.Member::name, MembresApi.Member::email, MembresApi.Member::revoked, me, exclude, query)
        // A blank query means the filter left nobody at all, so the "no other member" text is
        // shown; otherwise it is "no match".
        if (rows.isEmpty()) {
            list.addView(ui.body(
                if (query.isBlank()) L.t(R.string.base_sheets_aucun_autre_membre_dans_conclave) else L.t(R.string.base_sheets_aucun_membre_trouve),
                size = 13f
            ).apply { setPadding(ui.dp(4), ui.dp(12), 0, 0) })
            return
        }
        for (member in rows) {
            val checkbox = MaterialCheckBox(activity).apply {
                isChecked = selected.containsKey(member.id)
                // The box ignores touches so the row click is the only way to toggle it, which
                // keeps box and map in step.
                isClickable = false
                isFocusable = false
            }
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, ui.dp(4), 0, ui.dp(4))
                background = ui.touch()
                isClickable = true
                addView(checkbox)
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    addView(ui.title(member.name, 15f))
                    (if (member.invited) L.t(R.string.base_sheets_invitation_attente) else member.email)?.let {
                        addView(ui.body(it, size = 12f, maxLines = 1))
                    }
                })
                contentDescription = member.name
                setOnClickListener {
                    // remove returns null when the id was absent, so one click adds and the next
                    // removes.
                    if (selected.remove(member.id) == null) selected[member.id] = member
                    checkbox.isChecked = selected.containsKey(member.id)
                    refreshAction(action, selected)
                }
            }
            list.addView(row)
        }
    }
}
