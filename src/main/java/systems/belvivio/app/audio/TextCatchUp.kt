/*
 * Re-opens each device's pending memo and tag keys with the owner's private key, re-seals them to
 * that device's public key and posts the wraps back through host callbacks. run drives the sweep:
 * it reads the gone-id store once, then fetches pages with list until nothing is left or a page
 * yields no successful post, handing each envelope to wrapOne. wrapOne unwraps, seals through a
 * Seal, and zeroes the key afterwards. Recordings whose post throws Gone are skipped for later
 * devices, saved to goneStore at the end and returned in Outcome.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.GeneralSecurityException
import systems.belvivio.audio.AudioEnvelope

/**
 * Wraps the memos' message keys to each device. It never reasons about what is inside: it opens
 * each sealed envelope with the owner's private key and wraps whatever key is there for that device.
 */
object TextCatchUp {

    /**
     * Upper bound on list calls per device, so a server that keeps reporting work left cannot loop
     * the sweep forever.
     */
    private const val MAX_PAGES = 40

    /**
     * Recording ids the Lock already reported gone, so later sweeps skip them. Null by default.
     */
    @Volatile
    var goneStore: GoneStore? = null

    /** The default seal: wraps a key to an X25519 public key. */
    private val X25519 = Seal { dek, pub, ref, name -> AudioEnvelope.wrap(dek, pub, ref, name) }

    /** Where gone recording ids are remembered. A failed read means "sweep everything" rather
     *  than "every id is dead". */
    interface GoneStore {
        fun load(): Set<String>
        /**
         * Called at most once per run, with only the ids newly reported gone in that run.
         */
        fun add(ids: Set<String>)
    }

    /** Counts of what was wrapped, and what could not be. */
    data class Outcome(
        val wrapped: Int,
        val failed: Int,
        /** Recording ids the Lock reported gone during this run. */
        val gone: Set<String> = emptySet(),
    )

    /** Runs the sweep with tags included and the default X25519 seal. */
    @Throws(GeneralSecurityException::class)
    fun run(
        devices: List<ServedAgent>,
        ownerPrivate: ByteArray,
        list: (kid: String) -> JsonObject,
        postRecording: (recordingId: String, body: JsonObject) -> Unit,
        postTag: (tagId: String, body: JsonObject) -> Unit,
    ): Outcome = run(devices, ownerPrivate, list, postRecording, postTag, true, X25519)

    /**
     * For each device, page through its memos and wrap each one's key, then do the same for that
     * device's tags. Pass [tags] = false to sweep memos alone.
     *
     * The sweep re-fetches after each page rather than advancing a cursor; it stops when nothing
     * is left or a page makes no progress.
     * [list] pulls a page (returns `{recordings:[{id, objets}], left, tags:[{id, envelope}]}`);
     * [postRecording] and [postTag] deliver their wraps; [seal] wraps a key to an X25519 public key.
     */
    @Throws(GeneralSecurityException::class)
    fun run(
        devices: List<ServedAgent>,
        ownerPrivate: ByteArray,
        list: (kid: String) -> JsonObject,
        postRecording: (recordingId: String, body: JsonObject) -> Unit,
        postTag: (tagId: String, body: JsonObject) -> Unit,
        tags: Boolean,
        seal: Seal,
    ): Outcome {
        // The ids already known to be gone, read once per sweep; a failed read sweeps everything.
        val store = goneStore
        /**
         * A null store and a throwing load both give an empty set, so no recording is skipped.
         */
        val dead = runCatching { store?.load() }.getOrNull() ?: emptySet()
        var wrapped = 0
        var failed = 0
        val newlyGone = LinkedHashSet<String>()
        for (device in devices) {
            val devicePublic = AudioEnvelope.unb64u(device.public)
            // When the device has no kid, one is derived from its decoded public key.
            val kid = device.kid ?: AudioEnvelope.kid(devicePublic)
            // Each page is a fresh fetch that can repeat recordings, so this per-device set keeps
            // any id from being wrapped twice for one device.
            val swept = HashSet<String>()
            // Tags are handled once per device, on the first page.
            var first = true
            pages@ for (page in 0 until MAX_PAGES) {
                val data = list(kid)
                var progressed = false
                for (recording in data.getAsJsonArray("recordings")
                    ?.mapNotNull { it.obj() } ?: emptyList()) {
                    // A missing or non-primitive id is skipped without counting as a failure.
                    val id = recording.get("id")?.takeIf { it.isJsonPrimitive }
                        ?.asString ?: continue
                    if (!swept.add(id)) continue
                    if (id in dead) continue
                    // An id reported gone while sweeping an earlier device is not posted again.
                    if (id in newlyGone) continue
                    val objets = recording.getAsJsonObject("objets") ?: continue
                    val wraps = JsonObject()
                    var skipped = 0
                    // Each objet envelope that is not an object, or that wrapOne cannot open, adds
                    // one to the failure count.
                    for ((objetKid, envelope) in objets.entrySet()) {
                        val entry = envelope.obj()?.let {
                            wrapOne(it, ownerPrivate, devicePublic, device.name, seal)
                        }
                        if (entry == null) skipped++ else wraps.add(objetKid, entry)
                    }
                    failed += skipped
                    // If nothing could be wrapped, nothing is posted, and this recording does not
                    // mark the page as progressed.
                    if (wraps.size() == 0) continue
                    var supersededView = false
                    val ok = runCatching {
                        postRecording(id, JsonObject().apply { add("wraps", wraps) })
                    }.onFailure {
                        if (it is Gone) {
                            newlyGone += id
                            // This undoes the skipped count already added, so a gone recording
                            // counts as neither wrapped nor failed. Example: 3 objets with 1
                            // unopenable give failed +1 and then -1, a net of 0.
                            failed -= skipped
                            supersededView = true
                        }
                    }.isSuccess
                    // A recording the Lock reports as gone is remembered and counted as neither
                    // wrapped nor failed.
                    if (!ok) {
                        // For any other failure, every prepared wrap counts as failed: 2 wraps
                        // plus 1 skipped add 3 in all.
                        if (!supersededView) failed += wraps.size()
                        continue
                    }
                    wrapped += wraps.size()
                    // Only a successful post counts as progress; a page with none ends this
                    // device's sweep.
                    progressed = true
                }
                // Tags are handled only on the first page fetched for each device.
                if (tags && first) {
                    first = false
                    for (tagInfo in data.getAsJsonArray("tags")
                        ?.mapNotNull { it.obj() } ?: emptyList()) {
                        val tagId = tagInfo.get("id")?.takeIf { it.isJsonPrimitive }
                            ?.asString ?: continue
                        val envelope = tagInfo.getAsJsonObject("envelope")
                        val entry = envelope?.let {
                            wrapOne(it, ownerPrivate, devicePublic, device.name, seal)
                        }
                        if (entry == null) {
                            failed++
                            continue
                        }
                        val ok = runCatching {
                            // A missing kid in the entry or a failing postTag throws inside
                            // runCatching and counts as one failure.
                            val kidName = entry.get("kid").asString
                            postTag(tagId, JsonObject().apply {
                                add("wraps", JsonObject().apply { add(kidName, entry) })
                            })
                        }.isSuccess
                        if (ok) wrapped++ else failed++
                    }
                }
                // A missing or non-primitive left reads as 0, which ends the paging.
                val left = data.get("left")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
                if (left <= 0 || !progressed) break@pages
            }
        }
        // Remember the newly gone ids; a failure to store them is ignored.
        if (newlyGone.isNotEmpty()) runCatching { store?.add(newlyGone) }
        return Outcome(wrapped, failed, newlyGone)
    }

    /**
     * Opens the envelope's message key with the owner's private key and seals it to the device,
     * or null if it cannot be opened.
     */
    @Throws(GeneralSecurityException::class)
    fun wrapOne(
        envelope: JsonObject,
        ownerPrivate: ByteArray,
        devicePublic: ByteArray,
        name: String,
        seal: Seal = X25519,
    ): JsonObject? {
        // An envelope without a primitive ref cannot be opened and gives null.
        val ref = envelope.get("ref")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        val dek = runCatching {
            // Any exception while unwrapping becomes null, which the caller counts as a failure.
            AudioEnvelope.unwrap(AudioSeal.recipientsOf(envelope), ref, ownerPrivate)
        }.getOrNull() ?: return null
        try {
            // A GeneralSecurityException from the seal is not caught here or in run, so it aborts
            // the whole sweep before any gone ids are stored.
            val bare = seal.wrap(dek, devicePublic, ref, name)
            return AgentCatchUp.entryOf(bare)
        } finally {
            // The finally block zeroes the unwrapped key whether sealing succeeds or throws.
            dek.fill(0)
        }
    }

    /**
     * Non-object elements map to null, so mapNotNull drops them from the arrays.
     */
    private fun JsonElement.obj(): JsonObject? = if (isJsonObject) asJsonObject else null

    /** Seals a message key to an X25519 public key. */
    fun interface Seal {
        @Throws(GeneralSecurityException::class)
        fun wrap(dek: ByteArray, devicePublic: ByteArray, ref: String, name: String): AudioEnvelope.Recipient
    }

    /**
     * Thrown by the [postRecording] callback a host hands to [run] when the Lock no longer holds
     * the recording; [run] then remembers the id. [id] is optional.
     */
    class Gone(val id: String? = null) : RuntimeException("recording not found on the Conclave")
}
