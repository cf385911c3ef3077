/*
 * Decides which readers of sealed content remain and logs lost readers once per distinct cause.
 * `keep` asks SealedCorrection for the kept readers and the dropped keys. `say` builds a cause key
 * from kind, id and the sorted dropped keys, and checks it against a newline-separated list held
 * in private SharedPreferences. It saves the updated list before appending the log line.
 */
package systems.belvivio.app.recorder

import android.content.Context
import systems.belvivio.app.AppLog
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.KeyWords

/**
 * Les lecteurs perdus d'un contenu scellé : on garde ceux qui restent, et on le dit une fois
 * par cause (SharedPreferences).
 */
object GoneReaders {
    const val TAGS = "tags"
    const val COMMENT = "comment"
    const val REDACTION = "redaction"

    /** Lecteurs gardés (clé publique, données brutes) et clés écartées. */
    data class Kept(val readers: List<Pair<String, ByteArray>>, val dropped: Set<String>)

    /** Message quand aucun lecteur ne reste. */
    val NO_READER: String get() = KeyWords.TRY_LATER

    /** Message quand la clé propre a disparu des lecteurs. */
    val OWN_KEY_GONE: String get() = KeyWords.RELINK

    fun keep(kids: Collection<String>, publics: Map<String, Pair<String, ByteArray>>, gone: Set<String>): Kept? {
        val readers = SealedCorrection.readersOf(kids, publics, gone) ?: return null
        // An empty reader list is treated like no result, so a Kept always holds at least one
        // reader.
        if (readers.isEmpty()) return null
        return Kept(readers, SealedCorrection.droppedOf(kids, publics, gone))
    }

    /** Journalise la perte de lecteurs, une seule fois par cause. */
    fun say(context: Context, kind: String, id: String, dropped: Set<String>, delayMs: Long = 0) {
        // Nothing to log, so neither prefs nor the log are touched.
        if (dropped.isEmpty()) return
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("gone_readers", Context.MODE_PRIVATE)
        // All causes are stored as one newline-joined string, and empty pieces are filtered so the
        // default "" gives an empty list.
        val said = (prefs.getString("said", "") ?: "").split('\n').filter { it.isNotEmpty() }.toMutableList()
        // Sorting makes the key independent of set order, so kind "tags", id "x" and dropped {b,
        // a} give "tags:x:a,b". firstTime also adds the key to said.
        if (!firstTime(said, onceKey(kind, id, dropped))) return
        // The list written here already holds the new key, and apply saves it asynchronously.
        prefs.edit().putString("said", said.joinToString("\n")).apply()
        AppLog.append(logLine(kind, dropped.size))
    }

    fun logLine(kind: String, n: Int): String {
        val subject = when (kind) {
            TAGS -> "tags"
            COMMENT -> "commentaire"
            else -> L.t(R.string.gone_readers_texte_rescelle)
        }
        // The subject is appended directly after the formatted text, with no separator added here.
        return "${L.t(R.string.gone_readers_cles_perdues_laissees_cote, n)}$subject"
    }

    /** Une cause par couche, par contenu et par clés écartées. */
    fun onceKey(kind: String, id: String, dropped: Set<String>): String =
        "$kind:$id:${dropped.sorted().joinToString(",")}"

    /** Ajoute la cause si elle est nouvelle et rend vrai ; ne garde que les [max] dernières. */
    fun firstTime(said: MutableList<String>, key: String, max: Int = 200): Boolean {
        if (key in said) return false
        said += key
        // The oldest causes go first, so with max 200 the 201st new key evicts the first one,
        // which can then be logged again.
        while (said.size > max) said.removeAt(0)
        return true
    }

    /** Levée quand la clé propre a quitté les lecteurs. */
    class OwnKeyGone : IllegalStateException(OWN_KEY_GONE)
}
