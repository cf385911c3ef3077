/*
 * Fills the document cache ahead of time for each readable recap of a recording.
 */
package systems.belvivio.app.recorder

import android.content.Context
import systems.belvivio.app.ServerApi
import systems.belvivio.app.document.RecapDocument

/** Préremplit le cache du document de chaque recap lisible ; les échecs sont ignorés. */
internal fun warmDocs(docs: List<ServerApi.Recap>, app: Context, rid: String) {
    for (doc in docs) if (doc.readable)
        // Each recap is tried separately, so one failure doesn't stop the rest.
        runCatching { RecapDocument.cachedDoc(app, rid, doc, docs) }
}
