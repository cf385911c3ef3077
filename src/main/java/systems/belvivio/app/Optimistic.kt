/*
 * Holds a server-confirmed state plus an insertion-ordered map of pending actions keyed by string.
 * Reading value folds each pending action's during function over the confirmed state, which is
 * first passed through Persist.apply when a Persist is given. start registers an action, succeeded
 * removes it and applies its after function to the confirmed state, and failed just drops it.
 * Before a server read, callers take stamp() and pass it to confirm, so a read started before a
 * later success is rejected.
 */
package systems.belvivio.app

import kotlin.collections.LinkedHashMap

/**
 * l'état affiché après un changement fait à la main : l'état confirmé,
 * puis chaque changement pas encore confirmé, dans l'ordre où on l'a
 * lancé, u3 par-dessus u2 par-dessus u1.
 *
 * ce réducteur ne tient que les états en mémoire. chaque action a une
 * clé de vie ([start] la pose, [succeeded]/[failed] l'enlève). ce qui
 * doit survivre au processus passe par [Persist].
 */
class Optimistic<S>(
    private var confirmed: S,
    private val persisted: Persist<S>? = null,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * ce qu'une action sait faire pendant qu'elle attend. ces
     * dimensions décident seules de l'attitude : [confirmFirst] ne
     * joue qu'après la réponse du serveur, [retryable] autorise à
     * relancer l'action.
     */
    data class Kind(
        /** jouable sans accroc : dès le clic. l'action qu'on ne peut
         * pas défaire attend la réponse du serveur, puis joue. */
        val reversible: Boolean,
        /** renvoyable sans casse : une relecture débouche sur le même
         * état. une action à jouer une seule fois ne se ressaie pas. */
        val idempotent: Boolean,
        /** n'apparaît jamais avant la vraie confirmation, réversible
         * ou pas. */
        val sensitive: Boolean = false,
    ) {
        /**
         * For example, DISCONNECT_ASSISTANT (reversible false, idempotent true, sensitive true)
         * gives confirmFirst true, optimistic false and retryable true; sensitive alone is enough
         * to force confirmFirst.
         */
        val confirmFirst get() = !reversible || sensitive
        val optimistic get() = !confirmFirst
        val retryable get() = idempotent
    }

    /**
     * pérennise, à côté des changements, l'état lui-même.
     * [reconcileWith] se fait prévenir de l'état qui arrive, pour
     * décider de ce qui le contredit.
     */
    interface Persist<S> {
        fun apply(state: S, now: Long): S
        fun reconcileWith(server: S, now: Long)
    }

    /**
     * during is replayed over the displayed state for as long as the action is pending; after is
     * applied once to the confirmed state on success, and start makes it default to during.
     */
    private class Op<S>(val during: (S) -> S, val after: (S) -> S)

    /**
     * Insertion order is what makes the fold in value apply actions in the order they were
     * started.
     */
    private val ops = LinkedHashMap<String, Op<S>>()

    // compteur des confirmations déjà reçues ; relevé avant une lecture
    // serveur pour que confirm() ne puisse pas remontrer un état plus vieux
    // que ce qu'un autre flux a confirmé entre-temps
    private var settled: Long = 0

    fun stamp(): Long = settled

    // ce qui se voit : la confirmation, persistée le cas échéant, avec
    // chaque action encore sur le métier repliée à son tour
    val value: S get() = ops.values.fold(
        persisted?.apply(confirmed, clock()) ?: confirmed,
    ) { state, op -> op.during(state) }

    fun pending(key: String) = key in ops

    val anyPending get() = ops.isNotEmpty()

    /** remplace l'état confirmé par celui que le serveur a envoyé ; les
     * actions en cours restent rejouées par-dessus. [stamp] est celui relevé
     * AVANT la lecture qui a donné cet état ; une lecture périmée — il y a eu
     * une confirmation depuis — est ignorée. */
    fun confirm(state: S, stamp: Long = settled): Boolean {
        // With a stamp taken at 2 and one success in between (settled now 3), the read is refused
        // and confirmed stays as it was; the default stamp always passes.
        if (stamp < settled) return false
        confirmed = state
        // Persist only hears about states that were accepted.
        persisted?.reconcileWith(state, clock())
        return true
    }

    /** vrai si l'action s'engage, faux si la même tourne déjà : un double-clic attend la réponse, il n'en lance pas un autre. */
    fun start(key: String, during: (S) -> S, after: (S) -> S = during): Boolean {
        if (key in ops) return false
        ops[key] = Op(during, after)
        return true
    }

    /** la réponse est arrivée ; le vrai suit. */
    fun succeeded(key: String) {
        // An unknown or already finished key returns here, so settled only grows once per real
        // success.
        val op = ops.remove(key) ?: return
        confirmed = op.after(confirmed)
        // chaque confirmation qui arrive peut contredire une lecture
        // lancée avant elle, qui promet l'ancien après
        settled++
    }

    /** ça a échoué ; retour en arrière. */
    fun failed(key: String) {
        // Removing the op is enough, because value is recomputed on every read and the optimistic
        // effect disappears with it.
        ops.remove(key)
    }

    companion object {
        val DISCONNECT_ASSISTANT = Kind(reversible = false, idempotent = true, sensitive = true)
    }
}
