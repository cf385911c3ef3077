/*
 * Picks the user's own sealed recordings flagged for theme removal and asks RedactionFlow to strip
 * their themes. It keeps a next-try time per id in an in-memory map, so a process restart makes
 * every id due again. run takes the pending ids from that map, blocks each one while it is tried,
 * then sets its next time from the verdict.
 */
package systems.belvivio.app.recordings

import android.content.Context
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recorder.RedactionFlow

/**
 * Retire les thèmes des enregistrements scellés qui le demandent, et réessaie
 * plus tard quand la réponse le veut.
 */
object SealedThemesOut {
    private const val LIMIT = 5

    /** Délai avant un nouvel essai après [RedactionFlow.ThemesOut.LATER]. */
    internal const val RETRY_MS = 10 * 60_000L

    /** Le prochain essai par identifiant, dans la mémoire de ce processus. */
    private val next = ConcurrentHashMap<String, Long>()

    /** Les scellés à soi à traiter maintenant, au plus [limit]. */
    fun pending(
        rows: List<ServerApi.Recording>,
        next: Map<String, Long>,
        now: Long,
        limit: Int = LIMIT,
    ): List<String> = rows.asSequence()
        .filter { it.sealedThemesOut && it.sealed && Recordings.isMine(it) && it.id.isNotBlank() }
        .map { it.id }
        .filter { (next[it] ?: 0L) <= now }
        .take(limit)
        .toList()

    /** Les objets visés, fiche en tête ; "fast" en est exclu. */
    fun objects(passes: List<String>): List<String> =
        listOf("fiche") + passes.filter { it != "fiche" && it != "fast" }

    /** Le verdict d'une réponse. */
    fun outcome(code: Int, body: String?): RedactionFlow.ThemesOut {
        if (code == 200) return RedactionFlow.ThemesOut.DONE
        // Un 409 ne refuse que si le corps dit fast_only ; les autres 4xx
        // refusent, le reste attend.
        if (code == 409 && fastOnly(body)) return RedactionFlow.ThemesOut.REFUSED
        // Example: 403 gives REFUSED, while 503, a 409 without fast_only, or any 2xx other than
        // 200 gives LATER.
        return if (code != 409 && code in 400..499) RedactionFlow.ThemesOut.REFUSED
        else RedactionFlow.ThemesOut.LATER
    }

    /** Lit "fast_only" dans le corps de réponse ; faux s'il est absent ou illisible. */
    private fun fastOnly(body: String?): Boolean =
        runCatching { JsonParser.parseString(body ?: "").asJsonObject["fast_only"]?.asBoolean ?: false }
            .getOrDefault(false)

    /** @return combien de scellés ont abouti ce tour-ci. */
    fun run(context: Context, rows: List<ServerApi.Recording>, now: Long = System.currentTimeMillis()): Int {
        // An id absent from next counts as 0 and is due at once.
        val todo = pending(rows, next, now)
        if (todo.isEmpty()) return 0
        var morts = 0
        val flow = RedactionFlow(context)
        todo.forEach { id ->
            // Écarté pendant l'essai.
            next[id] = Long.MAX_VALUE
            // A thrown exception is treated like LATER, so the id comes back after RETRY_MS.
            val verdict = runCatching { flow.stripThemes(id) }
                .getOrDefault(RedactionFlow.ThemesOut.LATER)
            when (verdict) {
                // REFUSED leaves Long.MAX_VALUE in place, so the id is skipped for the rest of the
                // process.
                RedactionFlow.ThemesOut.DONE -> morts++
                RedactionFlow.ThemesOut.LATER -> next[id] = now + RETRY_MS
                // Refusé : reste écarté.
                RedactionFlow.ThemesOut.REFUSED -> Unit
            }
        }
        // Only DONE counts; LATER and REFUSED ids are left out.
        return morts
    }
}
