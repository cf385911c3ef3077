/*
 * Decides, from each recording's manifest, whether that recording may be deleted from the
 * recorder's card. held reads one manifest into a Held summary, or returns null when the manifest
 * names another device's serial. verdict then runs a fixed chain of checks and reports the first
 * one that fails; it gives DELETE only when every check passes. sameBytes and storedSha256 compare
 * the hashes sent with the read-back. targets turns the deletable sessions into card file entries
 * whose size still matches the recorded size.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject

/**
 * Emptying the recorder's card. A session is deleted from the card only
 * AFTER its proof is complete: pulled on THIS device, ogg-verified,
 * uploaded and read back byte for byte under its recording id
 * (stored_sha256 == sent_sha256).
 *
 * Ogg-verify is trusting the manifest's word ("ogg_verified" in the
 * manifest), and only together with a cipher `decrypt_status` that says
 * the decrypt ran or was not needed.
 */
object CardEmptying {
    /** Manifest key of the hex hashes sent with the upload. */
    const val SENT = "sent_sha256"

    /** Manifest key of the hex hashes the upload stored, read back byte for byte. */
    const val STORED = "stored_sha256"

    /**
     * Exactly 64 hex digits in either case, the length of a hex SHA-256 digest; the anchors reject
     * longer or padded strings.
     */
    private val HEX = Regex("^[0-9a-fA-F]{64}$")

    /** What the room holds for one session, read from its recording metadata. */
    data class Held(
        /** This device pulled it over direct BLE. */
        val pulledHere: Boolean,
        val oggVerified: Boolean,
        val uploaded: Boolean,
        /** Hashes recorded as sent with the upload. */
        val sentSha256: List<String>,
        /**
         * Hex the upload stored, read back byte for byte. Null = there is no
         * record of what was taken in; that is never silently treated as a pass:
         * the verdict asks for the read-back instead.
         */
        val storedSha256: List<String>?,
    )

    /** One recording on the card that may be deleted: its session and scene. */
    data class Target(
        val sessionId: Long,
        val scene: Int,
    )

    /** THE gate. Every failure names the work undone. */
    enum class Verdict {
        /** Pulled here, verified, uploaded and read back byte for byte. It may go. */
        DELETE,

        /** Emptying is off. */
        OFF,

        /** A recording is in progress right now; skip the round. */
        RECORDING,

        /** Not pulled by this device. */
        NOT_PULLED_HERE,

        /** Pulled here, but never verified ogg. */
        NOT_VERIFIED,

        /** Verified, never uploaded. */
        NOT_UPLOADED,

        /** No stored hashes were committed, so there is no read-back to compare. */
        NO_READ_BACK,

        /** The stored hashes differ from the sent ones. */
        MISMATCH,

        /** The period leaves this session out. */
        OTHER_PERIOD,
    }

    /**
     * @param recordingNow a recording is in progress right now — see
     *   [Verdict.RECORDING].
     */
    fun verdict(
        sessionId: Long,
        held: Held?,
        period: CardShares.Period,
        enabled: Boolean,
        recordingNow: Boolean = false,
    ): Verdict = when {
        // Checks run in this order and the first hit wins, so with emptying off and a recording
        // running the answer is OFF, not RECORDING. The period and recording checks come before
        // any look at held, so they apply even to a session with no manifest.
        !enabled -> Verdict.OFF
        recordingNow -> Verdict.RECORDING
        CardShares.leftOut(period, sessionId) -> Verdict.OTHER_PERIOD
        // A null held, as from a manifest with another device's serial, counts as not pulled here.
        held == null || !held.pulledHere -> Verdict.NOT_PULLED_HERE
        !held.oggVerified -> Verdict.NOT_VERIFIED
        !held.uploaded -> Verdict.NOT_UPLOADED
        // Null covers both a missing stored_sha256 key and one whose value could not be read as
        // hex.
        held.storedSha256 == null -> Verdict.NO_READ_BACK
        // Reached only with storedSha256 non-null; an empty sent list also ends here as MISMATCH,
        // because sameBytes rejects it.
        !sameBytes(held.sentSha256, held.storedSha256) -> Verdict.MISMATCH
        else -> Verdict.DELETE
    }

    /**
     * Name by name, order by order: the bytes sent are the bytes stored.
     * The sent side must be 64-digit hex; case is ignored.
     */
    fun sameBytes(sent: List<String>, stored: List<String>?): Boolean {
        // An empty sent list fails, so an upload with no sent hashes never passes; the lengths
        // must also match, so 3 sent against 2 stored is false.
        if (stored == null || sent.isEmpty() || sent.size != stored.size) return false
        // Hashes are paired by position, so the same hashes in another order fail. Only the sent
        // side is checked against HEX; a stored value equal to it ignoring case is then hex too.
        return sent.zip(stored).all { (a, b) -> HEX.matches(a) && a.equals(b, ignoreCase = true) }
    }

    /**
     * A reply's `stored_sha256`, or null when the reply is absent or
     * carries no readable hex array.
     */
    fun storedSha256(reply: JsonObject?): List<String>? {
        // Anything other than an array under stored_sha256 gives null.
        val arr = reply?.get(STORED)?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        val out = arr.map {
            // map is inline, so this return leaves storedSha256 itself: one non-string or non-hex
            // element makes the whole result null rather than a shorter list.
            if (!it.isJsonPrimitive || !it.asJsonPrimitive.isString) return null
            it.asString.also { hex -> if (!HEX.matches(hex)) return null }
        }
        return out
    }

    /**
     * What this manifest's recording holds — null when its device serial is
     * not [serial].
     */
    fun held(manifest: JsonObject, serial: String): Held? {
        val device = RecorderStore.obj(manifest, "device")
        // A missing device object or serial is compared against null and fails, so the manifest is
        // skipped; serials match ignoring case.
        if (!serial.equals(device?.let { RecorderStore.str(it, "serial") }, ignoreCase = true)) return null
        val audio = RecorderStore.obj(manifest, "audio")
        val upload = RecorderStore.obj(manifest, "upload")
        // pulledHere needs source "direct-ble" and a transfer method; uploaded needs only an
        // upload recording_id; the sent hashes fall back to an empty list.
        return Held(
            pulledHere = RecorderStore.str(manifest, "source") == "direct-ble" &&
                RecorderStore.obj(manifest, "transfer")?.let { RecorderStore.str(it, "method") } != null,
            // The decrypt must have run (or not been needed): `ogg_verified`
            // alone does not count when decrypt_status is absent.
            oggVerified = audio != null &&
                audio["ogg_verified"]?.let { it.isJsonPrimitive && it.asBoolean } == true &&
                RecorderStore.obj(manifest, "cipher")
                    ?.let { RecorderStore.str(it, "decrypt_status") } in setOf("ok", "not_encrypted"),
            uploaded = upload?.let { RecorderStore.str(it, "recording_id") } != null,
            sentSha256 = strings(upload, SENT),
            storedSha256 = if (upload?.has(STORED) == true) storedSha256Of(upload) else null,
        )
    }

    /**
     * Which files on the card actually come off — the session is deletable
     * and the card's size for it matches the recorded size.
     */
    fun targets(
        entries: List<RecorderWifi.FileEntry>,
        sizes: Map<Long, Long>,
        deletable: Set<Long>,
    ): List<Target> = entries
        .filter { it.sessionId in deletable && sizes[it.sessionId] == it.size }
        .map { Target(it.sessionId, it.scene) }

    /**
     * Called only when the upload has the stored key, so a null here means the key is present but
     * unreadable, which the verdict treats as no read-back.
     */
    private fun storedSha256Of(upload: JsonObject): List<String>? {
        // Unreadable is absent: a hex string that is wrong is not a read-back.
        return storedSha256(upload)
    }

    /**
     * Non-primitive elements are dropped rather than failing the list; an absent object or key, or
     * a value that is not an array, gives an empty list, which sameBytes rejects.
     */
    private fun strings(o: JsonObject?, key: String): List<String> =
        o?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { el -> el.takeIf { it.isJsonPrimitive }?.asString } ?: emptyList()
}
