/*
 * Builds the newline-joined byte strings that devices sign, hashes some of them into short decimal
 * codes for people to compare, and derives a device's signing seed from its X25519 private key.
 * The tag constants head every message, so the same fields signed for different purposes never
 * produce the same bytes. The binding, certificate and verification helpers feed `trusted`. That
 * function grows the trusted set outward from the owner key until a full pass adds nothing.
 * `intruders` then flags whatever stayed outside that set.
 */
package systems.belvivio.app.audio

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Approvals.
 *
 * Everything a session is authorised by, and everything it proves, lives
 * here: a device binds its X25519 key to its Ed25519 key, every additional
 * device or agent is certified by a device already trusted, and a device is
 * trusted only when that chain reaches the founder's recorded root — never
 * by what the server claims.
 *
 * Each signed string is built as lines joined by '\n', and the signing module
 * refuses a field that would smuggle one in.
 */
object Approvals {

    // Domain-separation tags — frozen bytes, never retyped.
    const val BINDING = "conclave liaison v1"
    const val HYBRID = "conclave liaison hybride v1"

    /** Hybrid binding: same lines, classic and quantum-resistant algorithms. */
    const val PQ = "conclave liaison hybride v2"
    const val CERTIFICATE = "conclave certificat v1"
    const val CODE = "conclave code v1"

    /** The member code shown for a member's key. */
    const val MEMBER_CODE = "conclave code membre v1"
    const val UNLOCK = "conclave ouverture v1"
    const val RESTORE = "conclave restauration v1"
    const val PANEL = "conclave panneau v1"

    /** The short unlock code. */
    const val UNLOCK_CODE = "conclave code ouverture v1"

    private val SIGN_INFO = "conclave signature v1".toByteArray(Charsets.UTF_8)

    /**
     * Nullable fields are the optional binding and certificate parts; `bindingOk` and `trusted`
     * skip a key whenever one they need is null.
     */
    data class Key(
        val name: String,
        val role: String,
        val public: String,
        val signPublic: String?,
        val binding: String?,
        val certBy: String?,
        val certAt: String?,
        val certSig: String?,
        val revoked: Boolean,
    )

    fun b64u(raw: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(raw)

    /**
     * The URL decoder accepts input with or without padding and throws on malformed text, which
     * `verify` turns into false.
     */
    fun unb64u(s: String): ByteArray = Base64.getUrlDecoder().decode(s)

    private fun lines(vararg parts: String): ByteArray {
        // A signature is valid for exactly one sequence of fields — never
        // for a different one. A line break could slide a field into its
        // neighbour; refuse it where the signature is made.
        if (parts.any { it.contains('\n') }) {
            // Every message builder and code function propagates this exception to its caller
            // rather than signing or hashing an ambiguous string.
            throw IllegalArgumentException("no line break inside a signed field")
        }
        return parts.joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    fun bindingMessage(member: String, public: String, signPublic: String): ByteArray =
        lines(BINDING, member, public, signPublic)

    fun hybridBindingMessage(member: String, public: String, xwing: String): ByteArray =
        lines(HYBRID, member, public, xwing)

    /** The suite is named in the bytes: a downgrade breaks the signature. */
    fun pqBindingMessage(member: String, public: String, pq: String): ByteArray =
        lines(PQ, member, public, "mlkem1024-p384", pq)

    fun certificateMessage(
        member: String,
        role: String,
        name: String,
        public: String,
        signPublic: String,
        at: String,
    ): ByteArray =
        lines(CERTIFICATE, member, role, name, public, signPublic, at)

    /** SHA-256 of the two lines, first 8 bytes as a number, 16 decimal digits. */
    fun memberCode(member: String, public: String): String {
        // The member code covers only the member and key lines, so the same key always shows the
        // same code.
        val d = MessageDigest.getInstance("SHA-256").digest(lines(MEMBER_CODE, member, public))
        // The first 8 digest bytes are read as an unsigned big-endian number and reduced mod
        // 10^16. For example, n = 42 becomes "0000000000000042", which `memberCodeShown` displays
        // as "0000 0000 0000 0042".
        val n = BigInteger(1, d.copyOfRange(0, 8)).mod(BigInteger.TEN.pow(16))
        return n.toString().padStart(16, '0')
    }

    /** Four-digit groups separated by spaces — the form humans compare. */
    fun memberCodeShown(code: String): String = code.chunked(4).joinToString(" ")

    enum class Step { REFUSED, ASK, GO }

    /**
     * (verdict, what this device pinned, what it verified) -> REFUSED | ASK | GO.
     * A CHANGED key is refused here no matter what the other two say, and so is
     * a key with nothing pinned.
     */
    fun memberKeyStep(
        decision: KeyPinning.Decision,
        pinned: String?,
        verified: String?,
    ): Step = when {
        // The order of these branches matters: CHANGED wins even when `verified` equals `pinned`.
        // With a different decision, `pinned` "abc" and `verified` null, the result is ASK.
        decision == KeyPinning.Decision.CHANGED -> Step.REFUSED
        pinned.isNullOrBlank() -> Step.REFUSED
        verified == pinned -> Step.GO
        else -> Step.ASK
    }

    /**
     * Pairing code: the canonical lines, then SHA-256 reduced to 6 digits.
     * Same inputs -> same code.
     */
    fun comparisonCode(
        member: String,
        rootSignPublic: String,
        public: String,
        signPublic: String,
    ): String = sixDigits(lines(CODE, member, rootSignPublic, public, signPublic))

    fun unlockMessage(member: String, name: String, signPublic: String, nonce: String, at: String): ByteArray =
        lines(UNLOCK, member, name, signPublic, nonce, at)

    fun restoreMessage(member: String, device: String, at: String): ByteArray =
        lines(RESTORE, member, device, at)

    /** The bytes a device signs over a panel challenge. */
    fun panelMessage(member: String, device: String, signPublic: String, challenge: String): ByteArray =
        lines(PANEL, member, device, signPublic, challenge)

    /** The short six-digit unlock code for a signing key and nonce. */
    fun unlockCode(member: String, rootSignPublic: String, signPublic: String, nonce: String): String =
        sixDigits(lines(UNLOCK_CODE, member, rootSignPublic, signPublic, nonce))

    private fun sixDigits(message: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(message)
        // The first four digest bytes form an unsigned big-endian 32-bit value, held in a Long so
        // the top bit cannot make it negative. For example, bytes 00 0F 42 41 give 1000001, which
        // reduces to 1 and is returned as "000001".
        val n = (
            ((d[0].toLong() and 0xff) shl 24)
                or ((d[1].toLong() and 0xff) shl 16)
                or ((d[2].toLong() and 0xff) shl 8)
                or (d[3].toLong() and 0xff)
            ) % 1_000_000
        return "%06d".format(n)
    }

    /**
     * The device's signing seed, derived deterministically from its X25519
     * private key.
     */
    fun signingSeed(x25519Private: ByteArray): ByteArray {
        require(x25519Private.size == 32) { "an X25519 private key is 32 bytes" }
        // The extract step uses HMAC over the private key with a fixed 32-byte key, producing a
        // pseudorandom key.
        val salt = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        }.doFinal(x25519Private)
        // The expand step runs a single HMAC block over the info string plus counter byte 1. Its
        // 32 bytes are exactly the seed length, so the same private key always yields the same
        // signing key.
        val out = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(salt, "HmacSHA256"))
        }.doFinal(SIGN_INFO + byteArrayOf(1))
        return out.copyOf(32)
    }

    fun signingPublic(seed: ByteArray): String = b64u(Ed25519.publicKey(seed))

    fun sign(seed: ByteArray, message: ByteArray): String = b64u(Ed25519.sign(seed, message))

    fun verify(signPublic: String, message: ByteArray, sig: String): Boolean =
        try {
            // Any failure counts as an invalid signature, whether it is bad base64, a wrong length
            // or a throw from `Ed25519`, so callers only ever see a Boolean.
            Ed25519.verify(unb64u(signPublic), message, unb64u(sig))
        } catch (_: Throwable) {
            false
        }

    /** Does this key bind its X25519 key to a signing key that verifies? */
    fun bindingOk(member: String, k: Key): Boolean =
        k.signPublic != null && k.binding != null &&
            verify(k.signPublic, bindingMessage(member, k.public, k.signPublic), k.binding)

    /**
     * The names this device trusts: the live founder's root, then every key
     * its signing key certified, recursively — each certificate verifying
     * against a root or a device already in the set. `keys` is whatever the
     * server returned, presumed anything.
     */
    fun trusted(member: String, keys: List<Key>, rootPublic: String): Set<String> {
        // The root must be an unrevoked owner whose X25519 key equals the pinned `rootPublic` and
        // whose binding verifies. With no such key the result is empty, and nothing else can be
        // trusted.
        val root = keys.firstOrNull {
            it.role == "owner" && !it.revoked && it.public == rootPublic && bindingOk(member, it)
        } ?: return emptySet()
        val set = mutableSetOf(root.name)
        // The `!!` holds because `bindingOk` already required `signPublic`. The map is keyed by
        // signing key because `certBy` names the signer by its signing key.
        val byPublic = mutableMapOf(root.signPublic!! to root)
        var grew = true
        // The loop repeats passes until one adds nothing, so list order is irrelevant. For
        // example, if R certifies A and A certifies B, the list [B, A] adds A in pass one, B in
        // pass two, and stops after pass three.
        while (grew) {
            grew = false
            for (k in keys) {
                // Trust is tracked by name, so once a name is trusted, later keys with the same
                // name are skipped. Owners other than the root are never added.
                if (k.name in set || k.revoked ||
                    k.role !in setOf("device", "agent") ||
                    k.certBy == null || k.certBy !in byPublic ||
                    k.signPublic == null || k.certAt == null || k.certSig == null ||
                    !bindingOk(member, k)
                ) continue
                val body = certificateMessage(member, k.role, k.name, k.public, k.signPublic, k.certAt)
                if (verify(k.certBy, body, k.certSig)) {
                    set.add(k.name)
                    byPublic[k.signPublic] = k
                    grew = true
                }
            }
        }
        return set
    }

    /** Devices and agents this device does not trust — what a panel flags. */
    fun intruders(member: String, keys: List<Key>, rootPublic: String): List<Key> {
        val trusted = trusted(member, keys, rootPublic)
        // Only keys that carry a `certBy` are flagged, so uncertified keys and owner keys never
        // appear here.
        return keys.filter {
            !it.revoked && it.role in setOf("device", "agent") &&
                it.name !in trusted && it.certBy != null
        }
    }

    /** Sign a certificate for a freshly bound key. */
    fun certify(
        seed: ByteArray,
        member: String,
        role: String,
        name: String,
        public: String,
        signPublic: String,
        at: String,
    ): Map<String, String> = mapOf(
        "by" to signingPublic(seed),
        "at" to at,
        "sig" to sign(seed, certificateMessage(member, role, name, public, signPublic, at)),
    )
}
