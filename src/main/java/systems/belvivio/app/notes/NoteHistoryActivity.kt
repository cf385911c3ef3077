/*
 * Shows a note's version history, newest first. onCreate reads the base id and path from the
 * intent and draws a waiting screen; onResume and pull-to-refresh both call load, which fetches
 * the history through notes and calls render again. render rebuilds the header and content only
 * from versions, error and missing. Only older versions that carry a version id can be opened.
 */
package systems.belvivio.app.notes

import android.os.Bundle
import java.text.SimpleDateFormat
import java.util.Date
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Ui

/**
 * Historique d'une note : toutes ses versions, la plus récente en tête.
 * Chaque version plus ancienne s'ouvre seule.
 */
class NoteHistoryActivity : NotesScreen() {

  private lateinit var baseId: String
  private lateinit var path: String
  /**
   * Stays null until a load succeeds; later failed loads keep the last list.
   */
  private var versions: List<Notes.Change>? = null
  private var error: String? = null
  /**
   * When set, render shows the update-needed message instead of the error text.
   */
  private var missing = false

  private val stamp = SimpleDateFormat("d MMM yyyy, HH:mm", L.locale())

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    baseId = intent.getStringExtra(EXTRA_BASE).orEmpty()
    path = intent.getStringExtra(EXTRA_PATH).orEmpty()
    render()
  }

  override fun onResume() {
    super.onResume()
    load()
  }

  override val refreshes: Boolean get() = true
  override fun reload(done: (String?) -> Unit) = load(done)

  private fun load(done: ((String?) -> Unit)? = null) {
    notes({ it.history(baseId, path) }) { r ->
      versions = r.value ?: versions
      error = r.error
      missing = r.missing
      render()
      // done gets null when this load succeeded or when nothing was ever loaded, since the error
      // is then already on screen. It gets the error only when a refresh fails while an older list
      // is still shown.
      done?.invoke(if (r.value != null || versions == null) null else r.error)
    }
  }

  private fun render() {
    // header returns the animate flag, which is passed to Ui.stagger once the rows are added.
    val animate = header(
      intent.getStringExtra(EXTRA_BACK) ?: L.t(R.string.base_activity_note),
      Notes.title(path), L.t(R.string.note_activity_historique)
    )
    val all = versions
    when {
      // Without a list there are three cases: no error yet means still loading, missing means an
      // update is needed, and otherwise the error is shown, or a generic retry text if it is null.
      all == null -> content.addView(
        if (error == null) waiting(L.t(R.string.note_history_activity_recuperation_historique))
        else if (missing) ui.empty(L.t(R.string.note_activity_historique), ServerApi.UPDATE_NEEDED)
        else ui.empty(L.t(R.string.note_history_activity_historique_indisponible), error ?: L.t(R.string.admin_activity_reessayez_retour_reseau))
      )
      all.isEmpty() -> content.addView(
        ui.empty(L.t(R.string.note_history_activity_aucune_version), L.t(R.string.note_history_activity_pas_encore_dhistorique_pour_cette))
      )
      else -> {
        content.addView(ui.heading(
          if (all.size == 1) L.t(R.string.note_history_activity_1_version) else L.t(R.string.note_history_activity_versions, all.size)))
        // Une seule carte : les versions séparées par des filets.
        content.addView(ui.section {
          all.forEachIndexed { i, v ->
            if (i > 0) addView(ui.divider())
            // The title is the formatted date, or the unknown-date text, and only index 0 gets the
            // current suffix. The subtitle joins author and message with a middle dot and drops
            // blank ones, so if both are blank the subtitle is empty.
            addView(ui.row(
              title = (v.at?.let { stamp.format(Date(it)) }
                ?: L.t(R.string.note_history_activity_date_inconnue)) + if (i == 0) L.t(R.string.note_history_activity_actuelle) else "",
              sub = listOfNotNull(
                Notes.author(v, path).takeIf { it.isNotBlank() },
                v.message?.takeIf { it.isNotBlank() },
              ).joinToString(" \u00b7 "),
              chevron = i > 0 && v.version != null,
            ) {
              // La version courante, c'est la note qu'on lit déjà : rien à
              // ouvrir. Une version plus ancienne s'ouvre par son identifiant.
              if (i > 0) v.version?.let { openNote(this@NoteHistoryActivity, baseId, path, L.t(R.string.note_activity_historique), it) }
            })
          }
        })
        Ui.stagger(content, animate, 3)
      }
    }
  }
}
