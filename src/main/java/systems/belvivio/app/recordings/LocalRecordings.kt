/*
 * Builds the phone-side list of recordings by reading the phone store's manifests first, then
 * adding card-only entries from the recorder's cached listing. Each manifest with a session id
 * becomes a Local whose place follows its upload and cancellation state. Its session id is
 * remembered so that the card pass skips it. Card items are filtered by recorder serial, size,
 * phone deletion marks and the card share period before they become RECORDER entries.
 */
package systems.belvivio.app.recordings

import android.content.Context
import java.io.File
import systems.belvivio.app.recorder.CardShareFlow
import systems.belvivio.app.recorder.CardShares
import systems.belvivio.app.recorder.RecorderKeyVault
import systems.belvivio.app.recorder.RecorderPuller

/**
 * The repository's local half: assembles what the phone knows about
 * recordings - its own store (manifests, blobs, deletion marks) and the
 * recorder card's last persisted listing.
 */
object LocalRecordings {

    /**
     * The phone's manifests plus the [cached listing][RecorderPuller.Companion.lastListing]
     * of the recorder card. Each item carries its own place.
     *
     * Card recordings are added only when the phone does not hold them, they are not
     * empty, not deleted on the phone, and not left out of the card's share period
     * ([CardShares.leftOut][systems.belvivio.app.recorder.CardShares.leftOut]).
     */
    fun load(ctx: Context): Pair<RecorderPuller.Companion.Listing?, List<Local>> {
        val store = RecorderPuller(ctx).store
        val listing = RecorderPuller.lastListing(ctx)
        // If reading or summarising any manifest fails, the whole phone side becomes an empty list
        // and the load goes on.
        val manifests = runCatching { store.manifests().map { store.summary(it) } }
            .getOrDefault(emptyList())
        val out = ArrayList<Local>()
        // Session ids already produced from manifests. A card item with one of these ids is
        // skipped, so the phone's entry wins over the card's.
        val held = LinkedHashSet<Long>()
        manifests.forEach { m ->
            val sid = m.sessionId ?: return@forEach
            held += sid
            // Path of the audio blob next to the manifest; null when the blob is absent.
            val audio = m.file?.let { File(store.root, it) }
                ?.takeIf { it.isFile }?.path
            out += Local(
                sessionId = sid,
                place = when {
                    // An upload id means the recording has been sent to the server.
                    m.uploadId != null -> Place.SERVER
                    // This is checked after the upload id, so a cancelled manifest that already
                    // has an upload id still counts as SERVER.
                    m.cancelled -> Place.CANCELLED
                    else -> Place.PHONE
                },
                bytes = m.bytes,
                durationMs = m.durationMs,
                uploadId = m.uploadId,
                file = audio,
                participants = m.participants,
            )
        }
        // The cached listing only counts when it belongs to this phone's recorder,
        // or when that serial cannot be read.
        val serial = runCatching { RecorderKeyVault(ctx).serial() }.getOrNull()
        val lastListing = listing?.takeIf {
            serial == null || it.serial.equals(serial, ignoreCase = true)
        }
        val period = lastListing?.let { CardShareFlow.period(ctx, it.serial) }
        // Recordings only on the recorder card: no file on the phone.
        lastListing?.items?.forEach { r ->
            if (r.sessionId !in held && r.size > 0 &&
                !store.isDeleted(lastListing.serial, r.sessionId) &&
                (period == null || !CardShares.leftOut(period, r.sessionId))
            ) {
                out += Local(r.sessionId, Place.RECORDER, r.size, null,
                    recordingNow = r.recordingNow)
            }
        }
        // The raw listing is returned even when its serial did not match and none of its items
        // were added.
        return listing to out
    }
}
