/*
 * Shows a bottom sheet of names suggested for a recording and files the ones the user keeps. Each
 * row has a checkbox and, when there is more than one lexicon, a dropdown for choosing where that
 * name goes. The rows and the send step share two per-name arrays, `checked` and `chosen`, indexed
 * by position in `found`. Confirming closes the sheet and then sends the names by one of three
 * routes: the vault, the old personal-lexicon route when no lexicons are offered, or a server
 * POST. Closing the sheet in any way reports the names that were not added to `onLeft`.
 */
package systems.belvivio.app.recorder

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.checkbox.MaterialCheckBox
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.CrashLog
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.notes.CoffreLexique
import systems.belvivio.app.notes.CoffreLexiqueFlow
import systems.belvivio.app.reglages.ReglagesApi
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui

/**
 * La feuille « Ajouter au lexique ? » des noms relevés dans un
 * enregistrement. Chaque nom coché part dans le lexique choisi pour lui ;
 * avec `vault`, les noms vont dans le coffre [CoffreLexique] au lieu du
 * serveur.
 */
class LexiconSuggestSheet(
    private val activity: AppCompatActivity,
    private val ui: Ui,
    private val settings: AppSettings,
    private val recording: String,
    private val answer: ContextPass.Answer,
    private val vault: Boolean = false,
    /** Reçoit à la fermeture les noms non ajoutés : les non envoyés après envoi, tous sinon. */
    private val onLeft: ((List<ContextPass.Suggestion>) -> Unit)? = null,
) {

    /**
     * Position i in this list is the same name as position i in `checked` and `chosen`, so all
     * three must keep the same order and length.
     */
    private val found = answer.suggestions
    private val lexicons = answer.lexicons
    /**
     * Every name starts checked, so the add button is enabled as soon as the sheet opens.
     */
    private val checked = BooleanArray(found.size) { true }
    // Lexique choisi pour chaque nom, prérempli par ContextPass.preset.
    private val chosen: MutableList<String?> =
        found.mapTo(mutableListOf()) { ContextPass.preset(it, lexicons) }

    fun show() {
        // With no suggestions no sheet is built, so the dismiss listener is never set and `onLeft`
        // is never called.
        if (found.isEmpty()) return

        val sheet = BottomSheetDialog(activity)
        // It is lateinit because the row callbacks refer to `go` before it is created; they run
        // only on user clicks, after it has been assigned.
        lateinit var go: View

        val selection = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        found.forEachIndexed { i, suggestion ->
            selection.addView(row(i, suggestion) { refresh(go) })
        }

        // This is set to true before `dismiss()`, so the dismiss listener can tell a send apart
        // from Ignore or a swipe away.
        var sent = false
        go = ui.primary(L.t(R.string.hors_bureau_activity_ajouter)) {
            sent = true
            sheet.dismiss()
            send()
        }

        sheet.setOnDismissListener {
            // For example, with three names where the second is unchecked, sending passes only the
            // second name, while dismissing without sending passes all three.
            onLeft?.invoke(if (sent) found.filterIndexed { j, _ ->
                !checked[j] || (!vault && lexicons.isNotEmpty() && chosen[j] == null)
            } else found)
        }
        sheet.setContentView(NestedScrollView(activity).apply {
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(ui.dp(24), ui.dp(12), ui.dp(24), ui.dp(28))
                addView(ui.title(L.t(R.string.context_pass_ajouter_lexique), sp = 18f))
                addView(selection)
                addView(ui.buttons(
                    ui.text(L.t(R.string.context_pass_ignorer)) { sheet.dismiss() },
                    go,
                    gap = 16,
                ))
            })
        })
        // This sets the button's starting enabled state from the preset checkboxes.
        refresh(go)
        sheet.show()
    }

    private fun refresh(go: View) {
        // The button is enabled only while at least one name is checked, so `send()` normally has
        // something to send.
        go.isEnabled = checked.any { it }
    }

    /** Une ligne : la case sur le nom, ce qui a été entendu, puis le menu. */
    private fun row(i: Int, s: ContextPass.Suggestion, changed: () -> Unit): View {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, ui.dp(8), 0, 0)
        }
        val pick = MaterialCheckBox(activity).apply {
            text = s.name
            typeface = ui.sans
            textSize = 15f
            setTextColor(ui.color(R.color.text_primary))
            buttonTintList = ColorStateList.valueOf(ui.color(R.color.cardinal))
            isChecked = checked[i]
        }
        box.addView(pick)
        ContextPass.heardLine(s)?.let { heard ->
            box.addView(ui.body(heard, sp = 12f).apply { setPadding(ui.dp(32), 0, 0, 0) })
        }
        // With zero or one lexicon no picker is shown and `menu` is null, so each name keeps
        // whatever `ContextPass.preset` put in `chosen`.
        val menu = if (lexicons.size > 1) {
            val wider = ui.body("", sp = 12f).apply { setPadding(0, ui.dp(4), 0, 0) }
            val stack = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(ui.dp(32), ui.dp(4), 0, 0)
            }
            // This rebuilds the dropdown from `chosen[i]` after each pick and shows the wider line
            // only when `ContextPass.widerLine` returns non-null.
            fun draw() {
                stack.removeAllViews()
                // `current` is null when `chosen[i]` is null or matches no lexicon, and the
                // dropdown label is then empty.
                val current = lexicons.firstOrNull { it.id == chosen[i] }
                stack.addView(dropdown(current) { anchor ->
                    pick(i, anchor) { draw() }
                })
                val more = ContextPass.widerLine(current)
                wider.text = more ?: ""
                wider.visibility = if (more == null) View.GONE else View.VISIBLE
                stack.addView(wider)
            }
            draw()
            box.addView(stack)
            stack
        } else null
        // Each toggle updates the shared array, fades or restores the menu, and then refreshes the
        // add button.
        pick.setOnCheckedChangeListener { _, isOn ->
            checked[i] = isOn
            dim(menu, i)
            changed()
        }
        // This matches the menu's look to the starting checked state.
        dim(menu, i)
        return box
    }

    /**
     * Le menu où le nom va : un libellé au-dessus d'une rangée cliquable
     * (contour fin, rayon 12, flèche). Les noms s'affichent via
     * ContextPass.choiceLabel.
     */
    private fun dropdown(current: ContextPass.Choice?, open: (View) -> Unit): View {
        val rangement = L.t(R.string.context_pass_ranger_dans)
        val shown = current?.let { ContextPass.choiceLabel(it) }.orEmpty()
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(ui.body(rangement, sp = 12f).apply {
                maxLines = 1
            })
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = ui.dp(48)
                setPadding(ui.dp(12), 0, ui.dp(8), 0)
                background = GradientDrawable().apply {
                    cornerRadius = ui.dpf(12f)
                    setStroke(ui.dp(1), ui.color(R.color.divider))
                }
                addView(
                    ui.body(shown, false, sp = 15f).apply {
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(
                    ImageView(activity).apply {
                        setImageResource(R.drawable.ic_down)
                        setColorFilter(ui.color(R.color.text_secondary))
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)),
                )
                // The spoken description joins the label and the current choice, because the arrow
                // icon is hidden from accessibility.
                contentDescription = L.colon(rangement, shown)
                // The tappable row passes itself as the popup anchor.
                ui.tappable(this) { open(this) }
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = ui.dp(4) })
        }
    }

    private fun pick(i: Int, anchor: View, done: () -> Unit) {
        val popup = PopupMenu(activity, anchor, Gravity.START)
        // Each item id is the lexicon's index, which the click handler uses to find the lexicon
        // again.
        lexicons.forEachIndexed { k, lexicon ->
            popup.menu.add(0, k, k, ContextPass.choiceLabel(lexicon))
                .isChecked = lexicon.id == chosen[i]
        }
        // The group is exclusive-checkable, so only one lexicon shows as selected.
        popup.menu.setGroupCheckable(0, true, true)
        popup.setOnMenuItemClickListener {
            chosen[i] = lexicons[it.itemId].id
            // `done` redraws the dropdown so it shows the new choice.
            done()
            true
        }
        popup.show()
    }

    /** Le menu s'éteint avec sa rangée. */
    private fun dim(menu: View?, i: Int) {
        // An unchecked row's menu drops to alpha 0.45 and is disabled down its whole view tree, so
        // it cannot be opened.
        menu?.let { it.alpha = if (checked[i]) 1f else 0.45f; setEnabledDeep(it, checked[i]) }
    }

    private fun setEnabledDeep(v: View, on: Boolean) {
        v.isEnabled = on
        if (v is ViewGroup) for (k in 0 until v.childCount) setEnabledDeep(v.getChildAt(k), on)
    }

    /**
     * Errors thrown by the launched coroutines are logged under "lexique" instead of being left
     * uncaught.
     */
    private val caught = CoroutineExceptionHandler { _, t ->
        CrashLog.caught("lexique", t)
    }

    private fun send() {
        // These are the indices of the checked names; if none are checked, nothing is sent and no
        // toast is shown.
        val ids = found.indices.filter { checked[it] }
        if (ids.isEmpty()) return
        // The application context is kept so the toasts can still show after the sheet and its
        // window are gone.
        val app = activity.applicationContext
        // Coffre : les noms cochés partent dans le coffre.
        if (vault) {
            toVault(ids.map { found[it] })
            return
        }
        // Aucun lexique proposé : voie d'avant.
        if (lexicons.isEmpty()) {
            legacy(ids.map { found[it] })
            return
        }
        // A checked name whose `chosen` entry is null is left out of the request.
        val chosenPairs = ids.mapNotNull { i -> chosen[i]?.let { found[i] to it } }
        activity.lifecycleScope.launch(caught) {
            // The request runs on the IO dispatcher, and its result comes back to the main thread
            // for the toast.
            val response = withContext(Dispatchers.IO) {
                ServerApi(settings.baseUrl, settings.deviceToken).call(
                    "POST",
                    ContextPass.suggestionsPath(recording),
                    ContextPass.suggestionsBody(chosenPairs),
                )
            }
            // Success requires both no transport error and a non-null result from
            // `ContextPass.filed`; otherwise the toast shows the error text or an unreadable-reply
            // message.
            val filed = if (response.error == null) ContextPass.filed(response.body.orEmpty()) else null
            if (filed != null) {
                Notice.toast(app, ContextPass.filedMessage(filed), kind = Notice.Kind.DONE)
            } else {
                val reason = response.error ?: L.t(R.string.transcript_activity_reponse_illisible)
                Notice.toast(
                    app,
                    L.colon(
                        L.t(R.string.context_pass_noms_non_ranges),
                        RetouchState.clean(reason),
                    ),
                    kind = Notice.Kind.ERROR,
                )
            }
        }
    }

    /** Écrit les noms dans le coffre, en deux essais au plus. */
    private fun toVault(picked: List<ContextPass.Suggestion>) {
        val app = activity.applicationContext
        activity.lifecycleScope.launch(caught) {
            val done = withContext(Dispatchers.IO) {
                val store = CoffreLexiqueFlow(app)
                (0 until 2).any {
                    val view = store.load()
                    // Lecture ratée sans rien de connu : on passe à l'essai suivant.
                    if (view.error != null && view.version == null && view.text.isEmpty()
                        && !view.missing) return@any false
                    // Each picked name is added to the text in order through
                    // `CoffreLexique.withEntry`, starting from the text that was just loaded.
                    val text = picked.fold(view.text) { acc, s ->
                        CoffreLexique.withEntry(
                            acc, CoffreLexique.Entry(s.kind, s.name, s.heard),
                        )
                    }
                    // The write sends the loaded version with the new text, and only the status
                    // element of the returned pair is checked.
                    val status = store.put(text, view.version).first
                    // 200 : écrit.
                    status == 200
                }
            }
            // Exactly one name gets the singular message; any other count uses the plural message
            // with `picked.size`.
            if (done) {
                Notice.toast(
                    app,
                    if (picked.size == 1) {
                        L.t(R.string.context_pass_1_nom_ajoute)
                    } else {
                        L.t(R.string.context_pass_noms_ajoutes, picked.size)
                    },
                    kind = Notice.Kind.DONE,
                )
            } else {
                Notice.toast(
                    app,
                    L.t(R.string.context_pass_noms_non_ranges),
                    kind = Notice.Kind.ERROR,
                )
            }
        }
    }

    /** Voie d'avant : les noms rejoignent le lexique personnel. */
    private fun legacy(picked: List<ContextPass.Suggestion>) {
        val app = activity.applicationContext
        val lexicon = L.t(R.string.tab_pages_lexique)
        activity.lifecycleScope.launch(caught) {
            // This reads the lexicon, merges the picked names into its personal part and writes
            // that part back; a null result means success.
            val error = withContext(Dispatchers.IO) {
                val api = ReglagesApi(settings)
                val result = api.lexique()
                val personal = result.value?.personal
                if (personal != null) {
                    api.putPersonal(ContextPass.merge(personal, picked)).error
                } else {
                    // If the personal part could not be read, the load error is used, or an
                    // unreadable-lexicon message when there is none.
                    result.error ?: L.t(R.string.transcript_activity_illisible, lexicon)
                }
            }
            // Both outcomes start from the lexicon's name: success uses the added message, and
            // failure shows that name, a colon and the cleaned error.
            Notice.toast(
                app,
                if (error == null) L.t(R.string.transcript_activity_ajoute_votre, lexicon)
                else "$lexicon : ${RetouchState.clean(error)}",
                kind = if (error == null) Notice.Kind.DONE else Notice.Kind.ERROR,
            )
        }
    }
}
