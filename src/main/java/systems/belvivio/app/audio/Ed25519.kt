/*
 * Ed25519 signatures (RFC 8032) over a 32-byte seed, through BouncyCastle's implementation: the
 * signing key of approvals, certificates and signed keys (Approvals), and the verification of
 * signatures the server or other devices made.
 */
package systems.belvivio.app.audio

import org.bouncycastle.math.ec.rfc8032.Ed25519 as Rfc8032

object Ed25519 {
    /** The 32-byte public key of [seed]. */
    fun publicKey(seed: ByteArray): ByteArray {
        require(seed.size == Rfc8032.SECRET_KEY_SIZE) { "an Ed25519 seed is 32 bytes" }
        return ByteArray(Rfc8032.PUBLIC_KEY_SIZE).also { Rfc8032.generatePublicKey(seed, 0, it, 0) }
    }

    /** The 64-byte signature of [message] by [seed]. */
    fun sign(seed: ByteArray, message: ByteArray): ByteArray {
        require(seed.size == Rfc8032.SECRET_KEY_SIZE) { "an Ed25519 seed is 32 bytes" }
        return ByteArray(Rfc8032.SIGNATURE_SIZE).also {
            Rfc8032.sign(seed, 0, message, 0, message.size, it, 0)
        }
    }

    /** True when [signature] is [publicKey]'s signature of [message]; false for any malformed input. */
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
        publicKey.size == Rfc8032.PUBLIC_KEY_SIZE && signature.size == Rfc8032.SIGNATURE_SIZE &&
            runCatching { Rfc8032.verify(signature, 0, publicKey, 0, message, 0, message.size) }.getOrDefault(false)
}
