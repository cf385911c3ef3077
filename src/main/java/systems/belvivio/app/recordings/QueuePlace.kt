/*
 * Formats a capture's queue position as status text and decides when a priority ask may be
 * offered. It persists that ask per capture in private shared preferences under a prefixed id.
 * Stored asks go through PersistedChanges with a "1"/"0" codec and shown as the acceptance rule.
 * asked reads them back against the current server place.
 */
package systems.belvivio.app.recordings

import android.content.Context
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/**
 * Where a finished capture sits in the transcription queue, as status text, and the
 * locally persisted priority ask for it.
 */
object QueuePlace {

    /**
     * Re-localized on each access, like the other label strings.
     */
    val PRIORITY: String get() = L.t(R.string.queue_place_prioritaire)
    val ACTION: String get() = L.t(R.string.pass_steps_passer_priorite)

    /**
     * [place]-based status. [asked] = the capture carries a persisted local ask; without a
     * [place] it alone decides whether the priority label shows.
     */
    fun label(place: ServerApi.QueuePlace?, asked: Boolean): String? = when {
        place == null -> if (asked) PRIORITY else null
        // Position 1 or lower, including 0 or negative, always shows the next-in-queue text, even
        // if asked or prioritised.
        place.position <= 1 -> inQueue(1)
        // Example: position 4 with asked true gives PRIORITY, a middle dot, then inQueue(4).
        asked || place.priority -> "$PRIORITY · ${inQueue(place.position)}"
        else -> inQueue(place.position)
    }

    /**
     * Can a priority ask be offered? Only for the caller's own capture ([mine]), still
     * waiting (position > 1), not already prioritised and not already asked.
     */
    fun canAsk(place: ServerApi.QueuePlace?, asked: Boolean, mine: Boolean): Boolean =
        mine && place != null && place.position > 1 && !place.priority && !asked

    /**
     * Example: 1 gives "1er", 3 gives "3e" and 0 gives "0e".
     */
    fun rank(n: Int): String = if (n == 1) "1er" else "${n}e"

    /**
     * Any n of 1 or less uses the unformatted next-in-queue string. Larger n is passed as the
     * format argument.
     */
    fun inQueue(n: Int): String =
        if (n <= 1) L.t(R.string.queue_place_suivant_dans_file)
        else L.t(R.string.queue_place_e_dans_file, n)

    /**
     * The acceptance boundary for a local ask: it holds while the server reports no place
     * or reports the priority.
     */
    fun shown(server: ServerApi.QueuePlace?, wanted: Boolean): Boolean =
        server == null || server.priority

    /** The ask stored as "1" / "0". */
    private val codec = object : PersistedChanges.Codec<Boolean> {
        override fun encode(value: Boolean) = if (value) "1" else "0"
        // Any other stored text decodes to null.
        override fun decode(text: String) = when (text) {
            "1" -> true
            "0" -> false
            else -> null
        }
    }

    /** The ask layer around an injected [store], reconciled against the server place via [shown]. */
    fun layer(store: PersistedChanges.Store): PersistedChanges<ServerApi.QueuePlace?, Boolean> =
        PersistedChanges(store, codec, ::shown)

    /** The ask of capture [id], persisted in shared preferences. */
    fun of(ctx: Context, id: String): PersistedChanges<ServerApi.QueuePlace?, Boolean> {
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return layer(object : PersistedChanges.Store {
            override fun read() = prefs.getString(KEY_PREFIX + id, null)
            override fun write(text: String?) =
                prefs.edit().apply { if (text == null) remove(KEY_PREFIX + id) else putString(KEY_PREFIX + id, text) }.apply()
        })
    }

    /** Whether capture [id] has a stored ask that, reconciled against [server], still asks for priority. */
    fun asked(ctx: Context, id: String, server: ServerApi.QueuePlace?, now: Long = System.currentTimeMillis()): Boolean {
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns early when no ask was ever stored, without building the layer.
        if (!prefs.contains(KEY_PREFIX + id)) return false
        // asked is true only when reconcile yields at least one entry whose change is true.
        return of(ctx, id).reconcile(server, now).any { it.change }
    }

    /**
     * of and asked both use these two values, so the file name and the prefix must stay in step.
     */
    private const val PREFS = "queue_priority"
    private const val KEY_PREFIX = "prio:"
    const val KEY = "priority"
}
