/*
 * Keeps track of which sessions are still on a recorder's card between listings, and saves that
 * memory as JSON in shared preferences. items() turns entries into candidate sessions. record()
 * then loads the previous memory, passes it to update() to get the new id set, saves the result
 * when it differs, and returns snapshot(). state() and line() turn a snapshot into display text. A
 * session still being verified is kept only if it was already kept before; otherwise it counts
 * only as unverified.
 */
package systems.belvivio.app.recorder

import android.content.Context
import com.google.gson.Gson
import java.util.TimeZone
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.home.RecorderGlance
import systems.belvivio.app.recordings.Entry
import systems.belvivio.app.recordings.Place
import systems.belvivio.app.recordings.ServerCheck

/**
 * Le stock de la carte du lecteur : les sessions qui y restaient au dernier listage, et
 * quand ce listage a eu lieu. La mémoire est gardée en local, dans les préférences.
 */
object CardBacklog {

    private const val PREFS = "card_backlog"
    private const val KEY = "memory"

    /** Une session de la carte ; [verifying] si le serveur la vérifie encore. */
    data class Item(val sessionId: Long, val verifying: Boolean)

    /**
     * Ce que l'on a vu au dernier listage [listedAt] d'un lecteur [serial]. Un autre lecteur,
     * c'est d'autres sessions : on ne reprend pas les ids du précédent.
     */
    data class Memory(
        val serial: String,
        val listedAt: Long,
        val ids: Set<Long>,
    )

    /** Le nombre de sessions retenues, celles encore en vérification, et la date du listage. */
    data class Snapshot(
        val count: Int,
        val unverified: Int,
        val listedAt: Long,
    ) {
        /** Rien à récupérer ni à vérifier. */
        val empty: Boolean get() = count == 0 && unverified == 0
    }

    /**
     * Les sessions du lecteur qui restent à récupérer : ni en cours d'enregistrement, ni
     * supprimées, et avec un identifiant de session.
     */
    fun items(entries: List<Entry>): List<Item> =
        entries
            .filter { it.place == Place.RECORDER && !it.recordingNow && it.serverCheck != ServerCheck.DELETED }
            .mapNotNull { entry -> entry.sessionId?.let { Item(it, entry.serverCheck == ServerCheck.VERIFYING) } }

    /**
     * La nouvelle mémoire après un listage. Les ids de [prev] ne comptent que pour le même
     * lecteur [serial].
     */
    fun update(
        prev: Memory?,
        serial: String,
        listedAt: Long,
        items: List<Item>,
    ): Memory {
        // Earlier ids count only for the same serial. For example, previous memory for serial A
        // with ids {1,2}, now listing serial B, gives an empty known set.
        val known = prev?.takeIf { it.serial == serial }?.ids ?: emptySet()
        // Une session en vérification n'est retenue que si elle l'était déjà.
        val current = items
            .filter { !it.verifying || it.sessionId in known }
            .map { it.sessionId }
            .toSet()
        // With items (1,false), (2,true), (3,true) and known {2}, current is {1,2}. The snapshot
        // then gives count 2 and unverified 1, for session 3.
        return Memory(serial, listedAt, current)
    }

    /** Le stock retenu par [memory], plus les sessions de [items] en vérification qu'elle ne retient pas. */
    fun snapshot(
        memory: Memory,
        items: List<Item>,
    ): Snapshot =
        Snapshot(
            count = memory.ids.size,
            unverified = items.count { it.verifying && it.sessionId !in memory.ids },
            listedAt = memory.listedAt,
        )

    /**
     * Sessions to retrieve take precedence, so the verifying count is shown only when no session
     * is kept.
     */
    fun state(s: Snapshot): String =
        when {
            s.count > 0 -> L.t(R.string.main_activity_recuperer, s.count)
            s.unverified > 0 -> L.t(R.string.card_backlog_verifier, s.unverified)
            else -> L.t(R.string.card_backlog_rien_recuperer)
        }

    /** L'état, suivi de la date du dernier listage quand il y a quelque chose à dire. */
    fun line(
        s: Snapshot,
        now: Long,
        zone: TimeZone = TimeZone.getDefault(),
    ): String =
        if (s.empty) {
            // An empty snapshot shows no listing date.
            state(s)
        } else {
            "${state(s)} · vu ${RecorderGlance.`when`(s.listedAt, now, zone)}"
        }

    /** La mémoire enregistrée ; null si absente, sans serial ou illisible. */
    fun load(context: Context): Memory? =
        runCatching {
            // A missing key returns null early. Any exception, including malformed JSON, also
            // becomes null through getOrNull.
            val raw = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return@runCatching null
            val stored = Gson().fromJson(raw, Stored::class.java)
            // A stored record without a serial counts as no memory. update() therefore starts from
            // an empty known set.
            if (stored == null || stored.serial.isEmpty()) {
                null
            } else {
                Memory(stored.serial, stored.listedAt, stored.ids.toSet())
            }
        }.getOrNull()

    /** Met la mémoire à jour, l'enregistre si elle a changé, et renvoie le stock qui en découle. */
    fun record(
        context: Context,
        serial: String,
        listedAt: Long,
        items: List<Item>,
    ): Snapshot {
        val prev = load(context)
        val next = update(prev, serial, listedAt, items)
        // Data class equality includes listedAt, so each new listing time triggers a save; with no
        // previous memory it always saves.
        if (next != prev) {
            // A failed write is ignored. The returned snapshot still reflects next, and the next
            // load sees the old value.
            runCatching {
                // apply() writes asynchronously, so the call does not wait for the disk.
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY, Gson().toJson(Stored(next.serial, next.listedAt, next.ids.sorted())))
                    .apply()
            }
        }
        return snapshot(next, items)
    }

    /**
     * The stored shape keeps ids as a sorted list; load() turns them back into a set.
     */
    private class Stored(
        val serial: String = "",
        val listedAt: Long = 0,
        val ids: List<Long> = emptyList(),
    )
}
