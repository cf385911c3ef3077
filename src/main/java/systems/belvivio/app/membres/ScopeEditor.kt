/*
 * The scope editor where an assistant's reading is chosen (its sheet and its approval): full access,
 * the private-life and rest chips with their instruction fields, shared recordings and the per-theme
 * rows, each change drawn by AssistantsActivity.setScopeEditor; a theme is added from a filtered list.
 */
package systems.belvivio.app.membres

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.reglages.Tag
import systems.belvivio.app.reglages.TagsStore

/** L'éditeur de portée, parti de [start] ; chaque réglage changé part à [onChange]. */
internal fun AssistantsActivity.scopeEditor(start: AccessKeys.Portee, onChange: (AccessKeys.Portee) -> Unit): View {
    val portee = Ref.ObjectRef<AccessKeys.Portee?>()
    val syncing = Ref.BooleanRef()
    val full = CheckBox(this).apply { text = AccessKeys.FULL }
    val partages = CheckBox(this).apply { text = L.t(R.string.access_keys_miens_ceux_quon_me_partage) }
    val privee = ChipGroup(this).apply { isSingleSelection = true }
    val reste = ChipGroup(this).apply { isSingleSelection = true }
    fun consigne(key: String) = EditText(this).apply { hint = AccessKeys.label(AccessKeys.CONSIGNE); setText(start.consignes[key]) }
    val priveeText = consigne(AccessKeys.PERSONAL)
    val resteText = consigne(AccessKeys.OTHERS)
    val priveeConsigne = ui.column().apply { addView(priveeText) }
    val resteConsigne = ui.column().apply { addView(resteText) }
    val byTheme = ui.column()
    // The ready-made profiles; the one the scope matches is checked (AccessKeys.profileOf).
    val profiles = ChipGroup(this).apply { isSingleSelection = true }
    val set = scopeEditorListener(portee, syncing, full, privee, reste, priveeConsigne, resteConsigne, partages, this, byTheme,
        { p ->
            val name = AccessKeys.profileOf(p)
            for (i in 0 until profiles.childCount) (profiles.getChildAt(i) as Chip).let { it.isChecked = it.text == name }
            onChange(p)
        }, Ref.ObjectRef())
    fun edit(change: (AccessKeys.Portee) -> AccessKeys.Portee) {
        if (!syncing.element) portee.element?.let { set(change(it)) }
    }
    (AccessKeys.VERSIONS + AccessKeys.CONSIGNE).forEach { v ->
        val label = if (v == AccessKeys.CONSIGNE) AccessKeys.label(v) else MembresApi.versionLabel(v)
        privee.addView(Chip(this).apply {
            text = label; tag = v; isCheckable = true
            setOnClickListener { edit { AccessKeys.withTheme(it, AccessKeys.PERSONAL, v, priveeText.text.toString()) } }
        })
        reste.addView(Chip(this).apply {
            text = label; tag = v; isCheckable = true
            setOnClickListener { edit { AccessKeys.withOthers(it, v, resteText.text.toString()) } }
        })
    }
    AccessKeys.PRESETS.forEach { (name, q) ->
        profiles.addView(Chip(this).apply {
            text = name; isCheckable = true
            setOnClickListener { edit { q.copy(depuis = it.depuis, jusqua = it.jusqua) } }
        })
    }
    full.setOnCheckedChangeListener { _, on -> edit { AccessKeys.withFull(it, on) } }
    partages.setOnCheckedChangeListener { _, on -> edit { it.copy(partages = on) } }
    priveeText.doAfterTextChanged { t -> edit { AccessKeys.withTheme(it, AccessKeys.PERSONAL, AccessKeys.CONSIGNE, t.toString()) } }
    resteText.doAfterTextChanged { t -> edit { AccessKeys.withOthers(it, AccessKeys.CONSIGNE, t.toString()) } }
    val box = ui.column().apply {
        addView(profiles)
        addView(full)
        addView(ui.heading(AccessKeys.themeLabel(AccessKeys.PERSONAL))); addView(privee); addView(priveeConsigne)
        addView(ui.heading(L.t(R.string.scope_editor_reste))); addView(reste); addView(resteConsigne)
        addView(partages)
        addView(byTheme)
        addView(ui.ghost(L.t(R.string.scope_editor_ajouter_theme)) {
            pickTheme(AccessKeys.themed(portee.element ?: start).keys) { t ->
                val versions = AccessKeys.VERSIONS
                AlertDialog.Builder(this@scopeEditor).setTitle(t.label)
                    .setItems(versions.map { MembresApi.versionLabel(it) }.toTypedArray()) { _, i -> edit { AccessKeys.withTheme(it, t.id, versions[i]) } }
                    .show()
            }
        })
    }
    set(start)
    return box
}

/** Les thèmes du catalogue hors [taken], dans une feuille filtrée par le texte saisi ; le thème touché part à [then]. */
private fun AssistantsActivity.pickTheme(taken: Set<String>, then: (Tag) -> Unit) {
    lifecycleScope.launch {
        val themes = withContext(Dispatchers.IO) { TagsStore.refresh(applicationContext) }?.tags.orEmpty().filter { it.id !in taken }
        val dialog = BottomSheetDialog(this@pickTheme)
        val list = ui.column()
        val filter = EditText(this@pickTheme).apply { hint = L.t(R.string.scope_editor_ajouter_theme) }
        filter.addTextChangedListener(ThemeFilterWatcher(list, themes, this@pickTheme, dialog, then))
        AssistantsActivity.fillThemes(list, themes, this@pickTheme, dialog, then, "")
        dialog.setContentView(ui.column().apply { addView(filter); addView(list) })
        dialog.show()
    }
}
