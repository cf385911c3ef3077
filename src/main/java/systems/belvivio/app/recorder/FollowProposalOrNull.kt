package systems.belvivio.app.recorder

import android.content.Context

// La proposition en attente, ou null si la lecture échoue.
internal fun followProposalOrNull(app: Context, rid: String): Pair<String?, String?>? =
    runCatching { RedactionFlow(app).followProposal(rid) }.getOrNull()
