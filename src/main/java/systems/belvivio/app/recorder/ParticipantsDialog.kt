/*
 * Formats a recorder row's participants for display.
 *
 * Shows a participant picker in an alert dialog, keeping the chosen names in a local mutable list
 * and a ranked suggestion list in a local variable. Each `render` call rebuilds both chip groups
 * from those two lists. Typing a comma, pressing Done or tapping the field's end icon routes the
 * typed text through `addTyped` into the chosen list. A coroutine fills the suggestions in two
 * stages, rendering after each. Saving passes the chosen names plus any uncommitted text to
 * `onSave`.
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.R

/** The participants line for a recorder row: the names joined, marked as still to send while the save is pending. */
fun Context.participantsLine(summary: RecorderStore.Summary): String {
    // With no participants the line is empty.
    if (summary.participants.isEmpty()) return ""
    val line = getString(R.string.recorder_participants_with, summary.participants.joinToString(", "))
    // While a save is pending, the joined line is wrapped in the to-send string.
    return if (summary.participantsPending) getString(R.string.recorder_participants_to_send, line) else line
}

/**
 * The participant picker. Chosen names are shown as removable chips; suggestions
 * come from the [ParticipantsStore], merged with its refreshed people list.
 */
object ParticipantsDialog {

  /**
   * Upper bound on suggestion chips built per render, applied after filtering.
   */
  private const val MAX_SUGGESTIONS = 24

  fun show(
    context: Context,
    owner: LifecycleOwner,
    current: List<String>,
    onSave: (List<String>) -> Unit,
  ) {
    val store = ParticipantsStore(context)
    val root =
      LayoutInflater.from(context).inflate(R.layout.dialog_participants, null)
    val chosen = root.findViewById<ChipGroup>(R.id.participantsChosen)
    val suggestions = root.findViewById<ChipGroup>(R.id.participantsSuggestions)
    val suggestionsLabel = root.findViewById<TextView>(R.id.participantsSuggestionsLabel)
    val input = root.findViewById<TextInputEditText>(R.id.participantsInput)

    // Shared state that the chip listeners, `addTyped` and the save button all read or modify.
    val selected = Participants.normalize(current).toMutableList()
    // Stays empty until the coroutine assigns it, so the first render hides the suggestions and
    // their label.
    var ranked: List<String> = emptyList()

    fun render() {
      chosen.removeAllViews()
      for (name in selected) {
        val chip = Chip(context)
        chip.text = name
        chip.isCloseIconVisible = true
        chip.setOnCloseIconClickListener {
          selected.remove(name)
          render()
        }
        chosen.addView(chip)
      }
      chosen.visibility = if (selected.isEmpty()) View.GONE else View.VISIBLE

      // Matching ignores case. With "Ana" chosen, a suggestion "ana" is hidden. With "an" typed,
      // both "Dana" and "Bran" are offered.
      val selectedFolded = selected.map { viewName -> viewName.lowercase() }.toSet()
      val typed = input.text?.toString()?.trim()?.lowercase() ?: ""
      val offered =
        ranked
          .filter { name ->
            name.lowercase() !in selectedFolded &&
              (typed.isEmpty() || name.lowercase().contains(typed))
          }
          .take(MAX_SUGGESTIONS)
      suggestions.removeAllViews()
      for (name in offered) {
        val chip = Chip(context)
        chip.text = name
        chip.setOnClickListener {
          selected.add(name)
          // Clearing the field also fires the text watcher, which calls `render` as well.
          input.setText("")
          render()
        }
        suggestions.addView(chip)
      }
      val visible = if (offered.isEmpty()) View.GONE else View.VISIBLE
      suggestions.visibility = visible
      suggestionsLabel.visibility = visible
    }

    fun addTyped() {
      val parsed = Participants.split(input.text?.toString() ?: "")
      if (parsed.isEmpty()) return
      // Re-normalizes the whole list, not just the new names, before replacing the contents of
      // `selected`.
      val merged = Participants.normalize(selected + parsed)
      selected.clear()
      selected.addAll(merged)
      input.setText("")
      render()
    }

    input.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        addTyped()
        true
      } else {
        false
      }
    }
    // Commit typed names as soon as the user types a comma.
    input.addTextChangedListener(
      object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
          // Any comma anywhere commits all the typed text. Other edits only re-render so the
          // suggestions narrow as the user types.
          if (s != null && s.contains(',')) addTyped() else render()
        }
      },
    )
    (input.parent?.parent as? TextInputLayout)?.setEndIconOnClickListener { addTyped() }

    render()

    // Runs in the owner's lifecycle scope, so it is cancelled when the owner is destroyed. Stored
    // suggestions appear first, and the refreshed people list is merged in afterwards.
    owner.lifecycleScope.launch {
      ranked = withContext(Dispatchers.IO) { store.suggestions() }
      render()
      // Merge in the refreshed people list once it is available.
      ranked =
        withContext(Dispatchers.IO) {
          Participants.normalize(store.suggestions() + store.refreshPeople())
        }
      render()
    }

    MaterialAlertDialogBuilder(context)
      .setTitle(R.string.recorder_participants_action)
      .setView(root)
      .setPositiveButton(R.string.recorder_participants_save) { _, _ ->
        // Fold in whatever was typed but not yet committed.
        val typed = Participants.split(input.text?.toString() ?: "")
        // Text that was typed but not committed is still saved. The negative button discards
        // everything.
        onSave(Participants.normalize(selected + typed))
      }
      .setNegativeButton(R.string.recorder_cancel, null)
      .show()
  }
}
