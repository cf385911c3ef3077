/*
 * Chooses what the document slot shows from the known notes, whether a send is under way and any
 * request error; null means some shown note is readable and nothing is reported. Sending comes
 * next after that check, then the newest note that is not waiting decides between Busy, Failed and
 * Empty.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi
import systems.belvivio.app.document.RecapList

/**
 * What the error note is for, decided from the list of notes we know about.
 *
 * A readable version means there is nothing to report.
 */
object DocumentSlot {
    sealed class State {
        object Loading : State()
        object Empty : State()
        data class Sending(val format: String?) : State()
        data class Busy(val doc: ServerApi.Recap) : State()
        data class Failed(val doc: ServerApi.Recap?, val error: String?) : State()
    }

    fun of(
        docs: List<ServerApi.Recap>,
        sending: Boolean,
        askedFormat: String?,
        requestError: String?,
    ): State? {
        val shown = RecapList.shown(docs)
        // Decided on what this phone can open, not what the index counts.
        if (shown.any { it.readable }) return null
        if (sending) return State.Sending(askedFormat)

        // Waiting notes are skipped; if the newest is waiting and the next one failed, the failed
        // one decides.
        val newest = RecapList.newestFirst(shown).firstOrNull { !it.waiting }
        // A request failure outranks an older attempt, but not one still busy.
        if (requestError != null && (newest == null || !newest.busy)) {
            return State.Failed(null, requestError)
        }
        return when {
            newest == null -> State.Empty
            newest.busy -> State.Busy(newest)
            // A newest note with any other status still ends as Empty.
            newest.status == "failed" -> State.Failed(newest, newest.error)
            else -> State.Empty
        }
    }
}
