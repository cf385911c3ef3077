/*
 * Sends queued note drafts in order on a background scope, with only one pass running at a time. A
 * flush that finds a pass running only sets again, which makes the loop read the queue once more.
 * Each answer is recorded through answered with a status code and collected, and listeners receive
 * the whole list after the pass ends. sending exposes the key of the draft being sent.
 */
package systems.belvivio.app.notes

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.ui.Pending

/**
 * L'envoi différé des notes : les modifications attendent dans une file (voir NoteDrafts)
 * et une passe la vide, dans l'ordre.
 *
 * Une passe s'arrête au premier envoi hors ligne : les brouillons suivants restent dans la file.
 */
object NoteOutbox {

  /** La clé du brouillon en cours d'envoi, ou null. */
  @Volatile
  var sending: String? = null
    /**
     * Set only inside flush, and cleared after each round and again in finally.
     */
    private set

  // Une seule passe à la fois : une demande pendant qu'une passe tourne la fait repartir
  // au lieu de lancer une deuxième boucle.
  private val running = AtomicBoolean(false)
  /**
   * Set by a flush that found a pass running; cleared at the start of each round.
   */
  private val again = AtomicBoolean(false)
  /**
   * CopyOnWriteArrayList lets listeners subscribe or unsubscribe while a pass iterates over them.
   */
  private val listeners = CopyOnWriteArrayList<(List<Pair<NoteDrafts.Draft, NotesApi.Sent>>) -> Unit>()

  /** S'abonner au résultat d'une passe — chaque brouillon envoyé et sa réponse, dans l'ordre. */
  fun listen(l: (List<Pair<NoteDrafts.Draft, NotesApi.Sent>>) -> Unit) {
    listeners.add(l)
  }

  fun unlisten(l: (List<Pair<NoteDrafts.Draft, NotesApi.Sent>>) -> Unit) {
    listeners.remove(l)
  }

  /** Vider la file. Idempotent : si une passe tourne déjà, elle relit la file en repartant. */
  fun flush(ctx: Context) {
    // Only the application context is captured, because the coroutine can outlive the caller.
    val app = ctx.applicationContext
    if (!running.compareAndSet(false, true)) {
      // Quelqu'un vide déjà la file : il verra ce qui s'est ajouté entre-temps.
      again.set(true)
      return
    }
    Pending.scope.launch {
      val done = ArrayList<Pair<NoteDrafts.Draft, NotesApi.Sent>>()
      try {
        do {
          // Cleared before the queue is read, so a flush arriving during this round forces one
          // more round.
          again.set(false)
          withContext(Dispatchers.IO) {
            val settings = AppSettings(app)
            // Unconfigured settings send nothing; the loop ends unless again was set.
            if (!settings.isConfigured) return@withContext
            val drafts = NotesStore.drafts(app)
            val api = NotesApi(settings)
            for (draft in drafts.waiting) {
              sending = draft.key
              val sent = api.send(draft)
              drafts.answered(
                draft,
                codeOf(sent),
                sent.error,
                sent.current,
                sent.version,
              )
              // done accumulates across rounds, so listeners get one list covering the whole pass.
              done += draft to sent
              // Hors ligne : plus rien ne partira, inutile d'essayer les suivants.
              if (sent.outcome == NoteDrafts.Outcome.OFFLINE) break
            }
            sending = null
          }
        } while (again.get())
      } finally {
        sending = null
        running.set(false)
        // Une demande arrivée après le dernier tour relance une passe.
        if (again.get()) flush(app)
      }
      // Listeners run after running is cleared; a pass that sent nothing notifies no one.
      if (done.isNotEmpty()) for (l in listeners) l(done)
    }
  }

  /** Le code qu'un envoi direct aurait rendu, pour NoteDrafts.answered. */
  private fun codeOf(s: NotesApi.Sent): Int = when (s.outcome) {
    // Each outcome maps to the matching HTTP status; OFFLINE gets 0.
    NoteDrafts.Outcome.SAVED -> 200
    NoteDrafts.Outcome.PROPOSED -> 202
    NoteDrafts.Outcome.CONFLICT -> 409
    NoteDrafts.Outcome.REFUSED -> 403
    NoteDrafts.Outcome.OFFLINE -> 0
  }
}
