/*
 * Keeps a persisted queue of file imports and the rules for showing them, as pure functions over
 * lists of Item. The layer call wires codec, shown and held into PersistedChanges, so items are
 * echoed once the server lists their recording id, and kept while they have a local file and no
 * id. Selection helpers pick the next item to send, find COPYING items no copy pass owns, and find
 * items to drop. Display helpers turn an item's state into a status line, a progress fraction and
 * a backdrop stage.
 */
package systems.belvivio.app.recordings

import com.google.gson.Gson
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ui.HatchStage

object ImportQueue {
    const val PHONE = "phone"

    enum class State { COPYING, QUEUED, SENDING, SENT, FAILED }

    /**
     * One import. [addedAt] is when it was queued; [startedAt], when known, is when it happened.
     */
    data class Item(
        val id: String,
        val name: String,
        val mime: String,
        val state: State,
        val addedAt: Long,
        val bytes: Long? = null,
        val path: String? = null,
        val startedAt: Long? = null,
        val durationMs: Long? = null,
        val recordingId: String? = null,
        val error: String? = null,
        val source: String? = null,
        val title: String? = null,
        val sealed: Boolean? = null,
    ) {
        /**
         * SENT and FAILED are the settled states; every other state counts as still in progress.
         */
        val working: Boolean get() = state == State.COPYING || state == State.QUEUED || state == State.SENDING
    }

    /**
     * One Gson instance serves both encode and decode.
     */
    private val gson = Gson()

    /**
     * Encode and decode the on-disk queue. Decode is defensive: corrupt or partial JSON, or an item
     * missing a required field, becomes null rather than a crash.
     */
    val codec = object : PersistedChanges.Codec<Item> {
        // Gson leaves null fields out of the JSON by default, so optional fields that were never
        // set take no space on disk.
        override fun encode(c: Item): String = gson.toJson(c)
        override fun decode(text: String): Item? =
            runCatching { gson.fromJson(text, Item::class.java) }.getOrNull()
                ?.takeIf { it.id != null && it.state != null && it.name != null && it.mime != null }
    }

    /** A recording is echoed once the server listing carries its recording id. */
    fun shown(serverIds: Set<String>, item: Item): Boolean =
        item.recordingId != null && item.recordingId in serverIds

    /**
     * Items with a recording id that leave the queue: those whose recording is gone, and sent ones
     * whose recording has been seen.
     */
    fun leaving(
        items: List<Item>,
        seen: Set<String> = emptySet(),
        gone: Set<String> = emptySet(),
    ): List<Item> = items.filter { item ->
        val id = item.recordingId ?: return@filter false
        // A gone recording removes the item whatever its state, while seen only removes SENT
        // items. A QUEUED item whose id is in seen therefore stays.
        id in gone || (item.state == State.SENT && id in seen)
    }

    /** Whether an item is kept: it has a local file but no recording id yet. */
    fun held(item: Item): Boolean = item.recordingId == null && item.path != null

    /** The persisted layer of queued items. TTL defaults to 24 h. */
    fun layer(store: PersistedChanges.Store, ttlMs: Long = 24L * 60 * 60 * 1000) =
        PersistedChanges(store, codec, ::shown, ttlMs = ttlMs, held = ::held)

    /** The next item to send: queued or sending, oldest import first. */
    fun next(items: List<Item>): Item? =
        items.filter { it.state == State.QUEUED || it.state == State.SENDING }.minByOrNull { it.addedAt }

    /** COPYING items that no live copy pass in [copying] owns. */
    fun orphanCopies(items: List<Item>, copying: Set<String>): List<Item> =
        items.filter { it.state == State.COPYING && it.id !in copying }

    /** Queue cards, most recent first. */
    fun cards(items: List<Item>): List<Item> =
        items.sortedByDescending { at(it) }

    /**
     * Progress in 0..1, or null where only an indeterminate bar fits. A sending item needs a
     * positive [total] to show a fraction.
     */
    fun fraction(item: Item, sent: Long?, total: Long?): Float? = when {
        // SENT is checked first, so it shows as full even without counts. For SENDING, sent 50 of
        // total 200 gives 0.25, and sent 300 of 200 is clamped to 1. A total of 0 falls through to
        // null.
        item.state == State.SENT -> 1f
        item.state == State.SENDING && sent != null && total != null && total > 0 ->
            (sent.toFloat() / total).coerceIn(0f, 1f)
        else -> null
    }

    /** When the item happened: its start time if known, else when it was added. */
    fun at(item: Item): Long = item.startedAt ?: item.addedAt

    /** The drawing key for a recording, keyed by recording id. */
    fun drawingKey(recordingId: String): String = "rec:$recordingId"

    /**
     * Maps a failure message to user text by its prefix, and null or blank becomes the generic
     * refusal text. Any other message is kept, trimmed and without trailing periods, so "
     * Timeout.. " becomes "Timeout".
     */
    fun reason(message: String?): String {
        val trimmed = message?.trim().orEmpty()
        return when {
            trimmed.isEmpty() -> L.t(R.string.import_queue_envoi_refuse_par_conclave)
            trimmed.startsWith("encrypt:") -> L.t(R.string.import_queue_chiffrement_fichier_echoue_sur_ce)
            trimmed.startsWith("invalid intranet URL") -> L.t(R.string.import_queue_adresse_conclave_n_est_pas)
            trimmed.startsWith("the intranet answered") -> L.t(R.string.import_queue_conclave_repondu_sans_creer_enregistreme)
            else -> trimmed.trimEnd('.')
        }
    }

    /**
     * Only QUEUED depends on offline, switching between waiting for the network and waiting to
     * send.
     */
    fun line(item: Item, offline: Boolean): String = when (item.state) {
        State.COPYING -> L.t(R.string.import_queue_preparation_fichier)
        State.QUEUED -> L.t(
            if (offline) R.string.notes_page_attente_reseau else R.string.import_queue_attente_envoi,
        )
        State.SENDING -> L.t(R.string.main_activity_envoi_conclave)
        // A SENT item reuses CardStatus's label for Step.QUEUED.
        State.SENT -> CardStatus.label(
            CardStatus.Status(CardStatus.Step.QUEUED),
        )
        // A stored error is shown as-is; only a missing one falls back to the generic text.
        State.FAILED -> item.error ?: L.t(R.string.import_impossible)
    }

    /** Non-null for every working state; null for a failed import. */
    fun backdrop(item: Item, status: CardStatus.Status? = null): HatchStage? = when (item.state) {
        State.COPYING -> HatchStage.WAITING
        State.QUEUED -> HatchStage.RETRIEVED
        State.SENDING -> HatchStage.UPLOADING
        // Without a status, a SENT item takes the backdrop CardStatus gives Step.QUEUED.
        State.SENT -> CardStatus.backdrop(status ?: CardStatus.Status(CardStatus.Step.QUEUED))
        State.FAILED -> null
    }

    /** Added by hand: no source is recorded. */
    fun manual(item: Item): Boolean = item.source == null
}
