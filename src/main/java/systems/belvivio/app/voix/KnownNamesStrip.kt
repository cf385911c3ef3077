/*
 * Shows tappable chips under a text field for the known names that match what is typed. known
 * counts names from the extra lists plus each cached recording's people. under attaches a watcher
 * that calls refresh after every edit, and refresh rebuilds the chips from scratch each time.
 */
package systems.belvivio.app.voix

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.ui.Ui
import android.content.Context

object KnownNamesStrip {
  /** Les noms déjà écrits, comptés depuis les enregistrements en cache (chaque
   *  enregistrement compte une fois par nom) + ceux déjà tapés dans le formulaire. */
  fun known(context: Context, extra: List<List<String>> = emptyList()): Map<String, Int> =
    KnownNames.counted(extra + MainActivity.cachedRecordings(context).map { it.people })

  /**
   * Ce qui suit le champ : les noms connus qui correspondent à ce qui est tapé,
   * en puces. Se met à jour saisie par saisie ; rien tant qu’on n’a rien tapé,
   * rien quand rien ne correspond. Toucher un nom le colle dans le champ.
   */
  fun under(ui: Ui, input: EditText, known: Map<String, Int>): View {
    val container = LinearLayout(ui.context).apply {
      orientation = LinearLayout.VERTICAL
      visibility = View.GONE
    }
    input.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) = refresh(container, input, known, ui)
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    })
    // Runs once right away so that text already in the field shows its matches. known is used as
    // passed here and is never recomputed afterwards.
    refresh(container, input, known, ui)
    return container
  }

  private fun refresh(container: LinearLayout, input: EditText, known: Map<String, Int>, ui: Ui) {
    container.removeAllViews()
    val matches = KnownNames.matching(input.text?.toString(), known)
    // Hidden whenever nothing matches, including empty typed text, so the strip takes no space.
    container.visibility = if (matches.isEmpty()) View.GONE else View.VISIBLE
    if (matches.isEmpty()) return
    container.addView(ui.pills(matches.map { name ->
      ui.pill(name, Ui.Tone.NEUTRAL).apply {
        contentDescription = L.t(R.string.known_names_strip_utiliser_nom, name)
        ui.tappable(this) {
          // setText fires afterTextChanged, and the rebuilt strip leaves out this name because it
          // now equals the typed text exactly.
          input.setText(name)
          input.setSelection(name.length) // curseur en fin, prêt à taper la suite
        }
      }
    }))
  }
}
