/*
 * What the recording screen learns from a hand edit or a voice rename: the corrected terms are
 * staged in the local corrections memory (afterTerms), logged in the sealed correction log
 * (findCorrections), and once a correction repeats in another place the pair, with the server's own
 * suggestions, is offered for a lexicon (LexiconSuggestSheet; the vault lexicon for a sealed text).
 */
package systems.belvivio.app.recorder

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Retient les corrections [added] ; une correction répétée ailleurs est proposée pour un lexique. */
internal fun TranscriptActivity.learnCorrections(added: List<CorrectionLog.Entry>) {
    if (added.isEmpty()) return
    val app = applicationContext
    lifecycleScope.launch {
        val found = withContext(Dispatchers.IO) {
            runCatching { afterTerms(app, added.map { TranscriptActivity.StagedTerm(it.before, it.after) }, id, System.currentTimeMillis()) }
            runCatching { findCorrections(app, added, sealed, this@learnCorrections, id) }.getOrNull()
        } ?: return@launch
        val (proposals, answer) = found
        val pairs = proposals.map { ContextPass.Suggestion(it.means, "terms", listOf(it.heard)) }
        LexiconSuggestSheet(this@learnCorrections, ui, settings, id,
            answer.copy(suggestions = (pairs + answer.suggestions).distinctBy { it.name.lowercase() }), vault = sealed).show()
    }
}
