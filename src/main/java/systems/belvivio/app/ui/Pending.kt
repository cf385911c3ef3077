/*
 * Runs a blocking call on the IO dispatcher and hands its result back on the main thread. While
 * the call runs, the given view is dimmed and disabled, and an optional key blocks a second send
 * with the same key. `mark` captures the view's state and returns the closure that restores it.
 * `flip` wraps `send` for switches and rolls the check back when the call returns a non-null
 * status.
 */
package systems.belvivio.app.ui

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Une action longue se remarque : le bouton s'efface, reste inerte, et se redresse avec le résultat.
 *
 * Le verrou par clé empêche qu'une même action parte deux fois avant sa réponse.
 */
object Pending {

    /**
     * SupervisorJob keeps one failing launch from cancelling the others. Main.immediate runs the
     * start of each launch at once when the caller is already on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val keys = ConcurrentHashMap.newKeySet<String>()
    /**
     * Counts calls between launch and the end of their completion, whether or not they carry a
     * key.
     */
    private val open = AtomicInteger()

    /** Appels encore en cours, toutes sources confondues. */
    val inFlight get() = open.get()

    /** Vrai tant qu'une action tient cette clé. */
    fun running(key: String): Boolean = keys.contains(key)

    /**
     * Lance l'appel hors du fil principal quand la clé est libre, puis relâche ; rend false si la clé est déjà prise.
     *
     * Le libellé nomme l'action pendant l'attente.
     */
    fun <R> send(
        key: String? = null, view: View? = null, label: String? = null, call: (() -> R)? = null,
        // Les autres noms sous lesquels les appelants passent la clé, l'appel et la suite.
        opId: String? = key, work: (() -> R)? = call, task: (() -> R)? = work, attempt: (() -> R)? = task,
        action: (() -> R)? = attempt, onResult: ((R) -> Unit)? = null, onDone: ((R) -> Unit)? = onResult,
        scope: Any? = null, transact: Any? = null, onHard: Any? = null, done: ((R) -> Unit)? = onDone,
    ): Boolean {
        val key = opId
        val call = action ?: return false
        // A null key skips the lock. `add` checks and claims the key in one atomic step, so two
        // sends racing for the same key cannot both pass.
        if (key != null && !keys.add(key)) return false
        val restore = mark(view, label)
        open.incrementAndGet()
        Pending.scope.launch {
            // Le compteur redescend même si l'appel ou la suite échoue.
            try {
                val status = withContext(Dispatchers.IO) { call() }
                // The key is freed before `done` runs, so `done` may start the same action again.
                if (key != null) keys.remove(key)
                restore()
                done?.invoke(status)
            } finally {
                open.decrementAndGet()
            }
        }
        return true
    }

    /**
     * L'action d'une case : en cas d'échec, la case reprend son état d'avant.
     */
    fun flip(switch: CompoundButton, before: Boolean, key: String?, call: () -> String?, done: (String?) -> Unit = {}): Boolean =
        send(key, switch, null, call) { status ->
            if (status != null) {
                // Le retour de la case ne rejoue jamais sa coche : il ne vient pas du pouce.
                val saved = switch.tag
                // While the check is rolled back, the tag reads REVERTING; the previous tag is put
                // back right after.
                switch.tag = REVERTING
                switch.isChecked = before
                switch.tag = saved
            }
            done(status)
        }

    const val REVERTING = "pending:revert"

    /**
     * Met le bouton au repos et rend ce qu'il faut pour le redresser.
     *
     * Le libellé ne remplace le texte que sur un TextView qui n'est pas une case.
     */
    fun mark(view: View?, label: String? = null): () -> Unit {
        if (view == null) return {}
        val alpha = view.alpha
        val enabled = view.isEnabled
        // The old text is captured only when a label is given and the view is a TextView that is
        // not a checkable button; a null here means the text is left alone.
        val text = (view as? TextView)?.takeIf { label != null && it !is CompoundButton }?.text
        view.alpha = 0.55f
        view.isEnabled = false
        if (text != null) (view as TextView).text = label
        // Restores the values captured at marking time, not defaults, so a view that was already
        // disabled stays disabled.
        return {
            view.alpha = alpha
            view.isEnabled = enabled
            if (text != null) (view as TextView).text = text
        }
    }

    /**
     * Each of these getters calls L.t again on every access instead of keeping one value.
     */
    val REMOVING get() = L.t(R.string.pending_retrait_cours)

    const val DELETING = "Suppression en cours"

    val SAVING get() = L.t(R.string.coffre_lexique_activity_enregistrement_cours)

    val SENDING get() = L.t(R.string.lier_ordinateur_activity_envoi_cours)

    val CREATING get() = L.t(R.string.pending_creation_cours)

    val REVOKING get() = L.t(R.string.pending_revocation_cours)
}
