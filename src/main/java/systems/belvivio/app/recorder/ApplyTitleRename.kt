/*
 * Sends a title rename to the server on the IO dispatcher, then sorts the outcome three ways:
 * applied, kept locally for later, or refused and rolled back. A network failure is recognised
 * either from connectivity or from one specific error message.
 */
package systems.belvivio.app.recorder

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.NetworkWatch
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.Notice

/**
 * The title dialog's save: renames on the server, then either finishes the
 * offered replacement, keeps the change for later when the server can't be
 * reached, or puts the old title back when the server refused it.
 */
internal suspend fun applyTitleRename(
    activity: TranscriptActivity,
    rid: String,
    new: String,
    old: String,
    replaceOffer: ReplaceOffer.Span?,
    api: ServerApi,
    app: Context,
) {
    // A returned error and a thrown exception both end up as one nullable string, so the branches
    // below only need to test err.
    val err = withContext(Dispatchers.IO) {
        runCatching { api.renameRecording(rid, new) }
            .getOrElse { e -> ErrorText.exception(e, L.t(R.string.transcript_activity_renommer_lenregistrement)) }
    }
    if (err == null) {
        // The finishing and destroyed checks stop the code from touching a closing screen after
        // the suspend point above.
        if (replaceOffer != null && !activity.isFinishing && !activity.isDestroyed) {
            // the title holds, so the offered swap runs over every note
            activity.replaceEverywhere(replaceOffer.from, replaceOffer.to)
        } else {
            // When there is no replacement to run, the done notice is the only sign that the
            // rename worked.
            Notice.done(app, L.t(R.string.transcript_activity_renomme))
        }
    } else if (!NetworkWatch.isOnline(app) || err == L.t(R.string.direct_mode_conclave_injoignable)) {
        // no reach: keep the change locally
        activity.persisted.add("title", LocalChanges.Change.Title(new), System.currentTimeMillis(), false)
    } else {
        // the server answered no: drop the change and show the old title again
        activity.persisted.refused("title")
        if (!activity.isFinishing && !activity.isDestroyed) activity.title.text = old
        // SealedEdits.readable turns err into the reason shown to the user.
        Notice.failed(
            app,
            L.t(
                R.string.transcript_activity_pas_renomme,
                SealedEdits.readable(err),
            ),
        )
    }
}
