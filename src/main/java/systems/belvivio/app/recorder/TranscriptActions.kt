/*
 * Builds the keys and the user-facing messages for actions on a transcript. Each key function
 * prefixes an id with a fixed namespace, so one id yields a distinct key per action. The message
 * functions wrap an error in translated text, and sealed-edit errors pass through SealedEdits to
 * become readable. stageTags and sent compare staged values against a base or a snapshot to decide
 * what still has to be sent.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Clés et messages des gestes posés sur une transcription.
 */
object TranscriptActions {
    const val TAGS_SETTLE_MS = 300L

    /**
     * For id "42" this gives "corrections:42", which never equals the other action keys for that
     * id.
     */
    fun sendKey(id: String) = "corrections:$id"

    fun recapKey(id: String) = "document:$id"

    fun retouchKey(id: String) = "retouche:$id"

    fun contextKey(id: String) = "contexte:$id"

    fun priorityKey(id: String) = "priorite:$id"

    /**
     * Les étiquettes saisies, à renvoyer — ou nul quand elles valent, en
     * ensemble, celles de [base] et qu'aucun envoi n'est demandé.
     */
    fun stageTags(chosen: List<String>, base: List<String>, sending: Boolean): List<String>? =
        if (!sending && chosen.toSet() == base.toSet()) null else chosen.toMutableList()

    /**
     * Les clés de [snapshot] que [staged] détient encore avec la même valeur.
     */
    fun <K, V> sent(staged: Map<K, V>, snapshot: Map<K, V>): Set<K> =
        snapshot.filterTo(mutableMapOf()) { (k, v) -> staged.containsKey(k) && staged[k] == v }.keys

    /**
     * The raw error goes through SealedEdits.readable before it is put into the text.
     */
    fun notSent(error: String): String =
        L.t(R.string.transcript_actions_modifications_non_envoyees, SealedEdits.readable(error))

    /**
     * Message d'échec d'enregistrement, distinct quand le serveur a refusé.
     */
    fun saveFailed(error: String): String =
        if (SealedEdits.isRefusal(error)) L.t(R.string.transcript_actions_pas_enregistre, SealedEdits.READABLE)
        else L.t(R.string.transcript_actions_pas_enregistre_2, SealedEdits.readable(error))

    /**
     * Only surrounding whitespace is removed from the error.
     */
    fun recapFailed(error: String): String =
        L.t(R.string.transcript_actions_document_non_lance, error.trim())

    fun priorityFailed(wanted: Boolean, error: String): String {
        // When wanted is true this picks the refused-priority text, otherwise the kept-priority
        // text; the trimmed error is appended directly after it.
        val what = if (wanted) L.t(R.string.transcript_actions_priorite_non_accordee) else L.t(R.string.transcript_actions_priorite_gardee)
        return what + error.trim()
    }
}
