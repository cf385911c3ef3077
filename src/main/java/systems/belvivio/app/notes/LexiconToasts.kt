/*
 * Says when the server learned a name into a lexicon while answering another request: every JSON
 * reply passes through observe(), and one that carries `lexicon_learned` ([{base, name}]) shows a
 * notice with an action that withdraws the name again (NotesApi.withdrawLexicon).
 */
package systems.belvivio.app.notes

import android.app.Application
import com.google.gson.JsonParser
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending

object LexiconToasts {
    private const val KEY = "lexicon_learned"
    @Volatile private var app: Application? = null

    fun install(application: Application) {
        app = application
    }

    /** Reads one reply body; cheap for the replies that say nothing of the lexicon. */
    fun observe(body: String) {
        val ctx = app ?: return
        if (!body.contains(KEY)) return
        val learned = runCatching {
            JsonParser.parseString(body).asJsonObject.getAsJsonArray(KEY).mapNotNull { e ->
                val o = e.asJsonObject
                val base = o["base"]?.asString ?: return@mapNotNull null
                val name = o["name"]?.asString?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                base to name
            }
        }.getOrNull() ?: return
        for ((base, name) in learned) {
            Notice.done(ctx, L.t(R.string.lexicon_toasts_appris, name), undo = { withdraw(ctx, base, name) })
        }
    }

    private fun withdraw(ctx: Application, base: String, name: String) {
        Pending.send("lexicon-withdraw:$base:$name", null, null, { NotesApi(AppSettings(ctx)).withdrawLexicon(base, name) }) { r ->
            if (r.error == null) Notice.done(ctx, L.t(R.string.lexicon_toasts_retire_lexique))
            else Notice.failed(ctx, L.t(R.string.lexicon_toasts_pas_retire_refaire_dans_journal))
        }
    }
}
