/*
 * Parses the owner and device key lines of a keys response into a Served value, and decide then
 * compares it with this device's public key, its sign key and an optional pinned sign key to pick
 * a Decision. While ConclaveTarget.overridden is true, state is kept per thread. Otherwise it is
 * kept in one shared volatile field. startBackgroundPass clears the thread's value so a new pass
 * starts at Unknown. The kit flag, otherRoot and peerAfterReset are written only for the shown
 * profile.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import systems.belvivio.app.ConclaveTarget

/**
 * The membership check: reads the owner and device key lines of a keys response, and [decide]
 * maps them against this device's keys.
 *
 * [state] holds the result of the last pass.
 */
object MemberKey {
    sealed class OnConclave {
        object Held : OnConclave()
        data class Missing(val why: String) : OnConclave()
        object Unknown : OnConclave()               // neither answer received
    }

    /** The owner line of the keys returned. */
    data class Served(
        val member: String?,
        val ownerPublic: String?,
        val ownerSignPublic: String?,
        val ownerBound: Boolean,
        val devicePublics: Set<String> = emptySet(),
        /** The owner's exchange key. */
        val ownerXwing: String? = null,
        /** The owner's ML-KEM-1024 key, only when the line declares the "mlkem1024-p384" contract. */
        val ownerPq: String? = null,
    )

    /**
     * An absent key, or a value that is an object or array, reads as null rather than throwing.
     */
    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString

    /** Which key holder serves this keys response — public fields only. */
    fun served(body: JsonObject): Served {
        val keys = body.get("keys")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.filter { it.isJsonObject }?.map { it.asJsonObject }
        // Only the first owner line whose status does not start with the revoked prefix is used,
        // and a line with no status counts as live because null is not equal to true.
        val owner = keys?.firstOrNull { it.str("role") == "owner" && it.str("status")?.startsWith("révoqu") != true }
        val deviceKeys = keys.orEmpty()
            .filter { it.str("role") == "device" && it.str("status")?.startsWith("révoqu") != true }
            .mapNotNull { it.str("public") }
            .toSet()
        // ownerBound only checks that a binding string is present, and ownerPq is kept only when
        // pq_kem names that exact contract.
        return Served(member = body.str("member"),
            ownerPublic = owner?.str("public"), ownerSignPublic = owner?.str("sign_public"),
            ownerBound = owner?.str("binding") != null,
            ownerXwing = owner?.str("xwing"),
            ownerPq = if (owner?.str("pq_kem") == "mlkem1024-p384") owner?.str("pq") else null,
            devicePublics = deviceKeys)
    }

    /** A member is named but no live owner key line was served. */
    fun hasNoRoot(s: Served): Boolean = s.member != null && s.ownerPublic == null

    /** The served owner line read against this device's keys and, when present, a pinned sign key. */
    fun decide(s: Served, ownPublic: String, ownSignPublic: String?,
               pinnedSign: String? = null): Decision = when {
        // With a pinned sign key, the served line is checked against the pin.
        pinnedSign != null && s.ownerPublic == null -> Decision.ROOT_GONE
        // A pin is contradicted only when both keys differ. If the served public key equals
        // ownPublic, or its sign key equals the pin, the case falls through to PEER.
        pinnedSign != null && s.ownerPublic != ownPublic && s.ownerSignPublic != pinnedSign ->
            Decision.ROOT_CHANGED
        pinnedSign != null -> Decision.PEER
        // No pin — checked against the live line only.
        s.ownerPublic == null -> Decision.REGISTER
        // This is tested before OTHER_KEY, so a key on the device list counts as a peer even
        // though another key holds the owner line.
        s.ownerPublic != ownPublic && s.devicePublics.contains(ownPublic) -> Decision.PEER   // this key is on the device list
        s.ownerPublic != ownPublic -> Decision.OTHER_KEY                   // held by another owner
        // Here this device holds the owner line. Example: with matching sign keys but ownerBound
        // false, the result is SIGN.
        s.member != null && ownSignPublic != null &&
            (s.ownerSignPublic != ownSignPublic || !s.ownerBound) -> Decision.SIGN
        else -> Decision.HELD
    }

    enum class Decision { HELD, SIGN, REGISTER, OTHER_KEY, PEER, ROOT_GONE, ROOT_CHANGED }

    // Per-thread state used while ConclaveTarget is overridden.
    private val backgroundState = ThreadLocal<OnConclave>()
    @Volatile private var shownState: OnConclave = OnConclave.Unknown

    fun startBackgroundPass() { backgroundState.remove() }

    /** Whether the QR kit is waiting to be shown; taken once by [takeKit]. */
    @Volatile private var kitToShow = false
    fun kitShown() { kitToShow = false }
    /**
     * The read and the clear happen as one locked step, so only one caller gets true for each
     * kitPending.
     */
    @Synchronized fun takeKit(): Boolean { val k = kitToShow; kitToShow = false; return k }
    /** The shown profile's "other root" flag. */
    @Volatile private var shownOtherRoot = false
    /** The shown profile's decision kept after a reset. */
    @Volatile private var shownPeerAfterReset: Decision? = null

    var otherRoot: Boolean
        get() = shownOtherRoot
        set(value) { if (!ConclaveTarget.overridden) shownOtherRoot = value }

    /** Shown-profile-only, like [otherRoot]. */
    var peerAfterReset: Decision?
        get() = shownPeerAfterReset
        set(value) { if (!ConclaveTarget.overridden) shownPeerAfterReset = value }

    /** The thread's state while ConclaveTarget is overridden, else the shown profile's. */
    var state: OnConclave
        get() = if (ConclaveTarget.overridden)
            /**
             * A thread that never set a value, or that called startBackgroundPass, reads Unknown.
             */
            backgroundState.get() ?: OnConclave.Unknown
        else shownState
        set(value) {
            if (ConclaveTarget.overridden) backgroundState.set(value) else shownState = value
        }

    /** Marks the QR kit to be shown — shown profile only. */
    internal fun kitPending() { if (!ConclaveTarget.overridden) kitToShow = true }

    /**
     * When hasKey is false the result is always false, and Unknown defers to markMatches.
     */
    fun keyOnConclave(hasKey: Boolean, state: OnConclave, markMatches: Boolean): Boolean =
        hasKey && when (state) {
            is OnConclave.Held -> true
            is OnConclave.Missing -> false
            is OnConclave.Unknown -> markMatches
        }

    /** Resets the state, the pending kit and the shown-profile flags. */
    fun forget() { state = OnConclave.Unknown; kitToShow = false; otherRoot = false
        peerAfterReset = null }
}
