/*
 * Fetches the recording's access-change history through ServerApi and decodes it with Correct,
 * never returning null.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

// Historique des changements de droits de la prise (modèle `Correct`) ;
// liste vide si l'appel échoue ou ne donne rien.
internal suspend fun RecordingDetailActivity.fetchAccessHistory(api: ServerApi): List<Correct.Entry> {
    val raw = api.call("GET", Correct.historyPath(id))
    // A transport error skips decoding entirely; a null decode result also falls back to an empty
    // list.
    return (if (raw.error != null) null else Correct.history(raw.body))
        ?: emptyList()
}
