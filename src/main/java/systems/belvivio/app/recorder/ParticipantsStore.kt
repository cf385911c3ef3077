/*
 * The participants of the card's recordings on this phone: names are saved into each session's
 * manifest with a pending mark, sent to the intranet once the recording is uploaded, and the
 * intranet's lists are pulled back for rows with nothing pending. Names used before and the
 * glossary's people feed the picker's suggestions (prefs plaud_participants).
 */
package systems.belvivio.app.recorder

import android.content.Context
import java.io.File
import systems.belvivio.app.AppSettings

class ParticipantsStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("plaud_participants", Context.MODE_PRIVATE)
    private val store = RecorderStore(File(appContext.filesDir, "plaud/store"))

    private fun client(): ParticipantsClient? {
        val settings = AppSettings(appContext)
        if (settings.missingConfigMessage() != null) return null
        return ParticipantsClient(settings.baseUrl, settings.deviceToken)
    }

    /** Saves [names] on the session, marked to send; false when the session is not on this phone. */
    fun save(serial: String, sid: Long, names: List<String>): Boolean {
        if (!store.manifestFile(serial, sid).isFile) return false
        val clean = Participants.normalize(names)
        store.setParticipants(serial, sid, clean, pending = true)
        val used = prefs.getStringSet(KEY_USED, emptySet()).orEmpty()
        prefs.edit().putStringSet(KEY_USED, used + clean).apply()
        return true
    }

    /** Sends what waits now; a send the intranet asks to retry goes to [ParticipantsWorker]. */
    fun send() {
        if (flush() == ParticipantsClient.Outcome.RETRY) ParticipantsWorker.enqueue(appContext)
    }

    /**
     * Posts every uploaded session whose names wait. RETRY when any post should be tried again,
     * FAILED when one was refused, otherwise SAVED (also when nothing waits).
     */
    fun flush(): ParticipantsClient.Outcome {
        val waiting = store.manifests().map(store::summary).filter { it.participantsPending }
        if (waiting.isEmpty()) return ParticipantsClient.Outcome.SAVED
        val client = client() ?: return ParticipantsClient.Outcome.RETRY
        var outcome = ParticipantsClient.Outcome.SAVED
        for (row in waiting) {
            val id = row.uploadId ?: continue
            val serial = row.serial ?: continue
            val sid = row.sessionId ?: continue
            when (client.post(id, row.participants)) {
                ParticipantsClient.Outcome.SAVED -> store.clearParticipantsPending(serial, sid, row.participants)
                ParticipantsClient.Outcome.RETRY -> outcome = ParticipantsClient.Outcome.RETRY
                ParticipantsClient.Outcome.FAILED, ParticipantsClient.Outcome.UNKNOWN_ID ->
                    if (outcome != ParticipantsClient.Outcome.RETRY) outcome = ParticipantsClient.Outcome.FAILED
            }
        }
        return outcome
    }

    /** Takes the intranet's lists into the sessions that have no change of their own waiting. */
    fun pullRemote() {
        val remote = client()?.remote() ?: return
        for (row in store.manifests().map(store::summary)) {
            val serial = row.serial ?: continue
            val sid = row.sessionId ?: continue
            if (row.participantsPending) continue
            val names = remote[sessionKey(serial, sid.toString())] ?: continue
            if (names != row.participants) store.setParticipants(serial, sid, names, pending = false)
        }
    }

    /** Names used on this phone, then the glossary's people last fetched, without repeats. */
    fun suggestions(): List<String> = Participants.normalize(
        prefs.getStringSet(KEY_USED, emptySet()).orEmpty().sorted() +
            prefs.getString(KEY_PEOPLE, "").orEmpty().split('\n'),
    )

    /** The glossary's people, fetched again (the last list kept when the intranet is out of reach). */
    fun refreshPeople(): List<String> {
        val people = runCatching { client()?.glossaryPeople() }.getOrNull()
            ?: return prefs.getString(KEY_PEOPLE, "").orEmpty().split('\n').filter { it.isNotBlank() }
        prefs.edit().putString(KEY_PEOPLE, people.joinToString("\n")).apply()
        return people
    }

    private companion object {
        const val KEY_USED = "used"
        const val KEY_PEOPLE = "people"
    }
}
