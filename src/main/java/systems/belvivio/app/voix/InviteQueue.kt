/*
 * Keeps unsent invitation drafts as one JSON array in a persisted store and decides, after each
 * send attempt, whether a draft leaves the queue. Every change rereads the whole list with all(),
 * filters it and writes it back through save(), so the store holds the only state and an empty
 * list is written as null. outcome() maps a send result to SENT, WAIT or REFUSED, and again()
 * builds a draft that re-queues an existing invitation.
 */
package systems.belvivio.app.voix

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import systems.belvivio.app.PersistedChanges

/**
 * File des invitations qu'on n'a pas encore pu envoyer.
 *
 * L'envoi ne doit jamais « échouer » pour un simple problème de connexion : on garde
 * l'invitation pour la renvoyer plus tard. Seul un véritable refus du serveur
 * interrompt l'envoi.
 */
class InviteQueue(private val store: PersistedChanges.Store) {
    data class Source(val recording: String, val voice: String)

    data class Draft(
        val key: String,
        val name: String,
        val email: String,
        val contact: String,
        val sources: List<Source>,
        val at: Long,
        /** Identifiant de l'invitation existante qu'on renvoie, le cas échéant. */
        val reinviteOf: String? = null,
    )

    /**
     * A missing store reads as an empty array, an unparsable one gives an empty list, and drafts
     * with a blank key or name are skipped.
     */
    fun all(): List<Draft> = runCatching {
        gson.fromJson<List<Draft>>(store.read() ?: "[]", object : TypeToken<List<Draft>>() {}.type)
    }.getOrNull().orEmpty().filter { it.key.isNotBlank() && it.name.isNotBlank() }

    /** Met en file [d]. Une seule entrée par clé et par e-mail : la renvoyer vaut
     *  remplacement, pas doublon. */
    fun add(d: Draft) {
        // Any draft sharing the key, or the email ignoring case, is removed before the new one is
        // appended, so re-adding replaces rather than duplicates.
        save(all().filter { it.key != d.key && !it.email.equals(d.email, ignoreCase = true) } + d)
    }

    fun drop(key: String) = save(all().filter { it.key != key })

    private fun save(list: List<Draft>) {
        store.write(if (list.isEmpty()) null else gson.toJson(list))
    }

    enum class Outcome {
        /** Le serveur a l'invitation : elle ne concerne plus notre file. */
        SENT,
        /** Pas de réponse exploitable : on attend, **on ne jette rien**. */
        WAIT,
        /** Le serveur a répondu et a refusé : seul dans ce cas l'envoi s'interrompt. */
        REFUSED,
    }

    companion object {
        private val gson = Gson()

        /**
         * Le sort d'un envoi.
         *
         * Sans erreur, l'invitation est partie. Une erreur accompagnée d'un code HTTP
         * positif inférieur à 500, hors 408 et 429, est un refus du serveur. Tout le
         * reste — pas de réseau, 5xx, 408, 429 — laisse l'invitation en attente.
         *
         * @param error l'erreur rapportée par l'envoi, ou null s'il a réussi
         * @param code le code HTTP, ou null quand on n'a eu aucune réponse
         */
        fun outcome(error: String?, code: Int?): Outcome = when {
            error == null -> Outcome.SENT
            // For example 400 or 404 is REFUSED, while 408, 429, 503, 0 or a null code stays WAIT;
            // a null error is SENT whatever the code.
            code != null && code > 0 && code != 408 && code != 429 && code < 500 -> Outcome.REFUSED
            else -> Outcome.WAIT
        }

        /** Vrai si une invitation de ce statut vaut la peine d'être renvoyée : seules
         *  les invitations refusées ou expirées sont proposées. */
        fun reinvitable(status: String): Boolean = status == "refuse" || status == "expire"

        /**
         * Le brouillon qui remet en file une invitation existante pour la renvoyer.
         *
         * L'e-mail doit être valide et le nom non vide, sinon `null`. Le contact de
         * l'invitation sert s'il est valide, [defaultContact] sinon. Seules les sources
         * complètes sont reprises.
         */
        fun again(inv: VoixApi.Invite, defaultContact: String, key: String, now: Long): Draft? {
            val email = inv.email?.trim()?.takeIf(VoixApi::validEmail) ?: return null
            val name = inv.name?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // An invalid or missing contact on the invitation falls back to the trimmed default
            // contact, while a bad email or an empty name yields null instead of a draft.
            val contact = inv.contact?.trim()?.takeIf(VoixApi::validEmail) ?: defaultContact.trim()
            val sources = inv.sources
                .filter { it.recording.isNotBlank() && it.voice.isNotBlank() }
                .map { Source(it.recording, it.voice) }
            return Draft(key, name, email, contact, sources, now, reinviteOf = inv.id)
        }
    }
}
