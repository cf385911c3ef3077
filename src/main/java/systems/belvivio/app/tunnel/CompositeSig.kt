/*
 * Verifies hybrid signatures in which an Ed25519 part and an ML-DSA-87 part must both pass over
 * the same message, and derives a short fingerprint for an ML-DSA-87 public key. Keys and
 * signatures arrive as base64url strings. They go through decode and a length check before any
 * cryptography runs. verifyBinding builds the binding text from the two key strings and passes it
 * to verify.
 */
package systems.belvivio.app.tunnel

import java.security.MessageDigest
import java.util.Base64

import org.bouncycastle.crypto.params.MLDSAParameters
import org.bouncycastle.crypto.params.MLDSAPublicKeyParameters
import org.bouncycastle.crypto.signers.MLDSASigner

import systems.belvivio.app.audio.Ed25519

/**
 * Signature hybride post-quantique **ML-DSA-87 + Ed25519**.
 *
 * ```
 * signedMsg = "conclave-composite-v1\n" + "mldsa87-ed25519\n"
 *           + ctx + "\n" + baseKeyB64(32) + "\n" + mldsaKeyB64   (ctx = "liaison")
 * signature = Ed25519(64) || ML-DSA-87(4627)
 * ```
 *
 * Utilise **BouncyCastle** pour ML-DSA et [Ed25519] pour la partie Ed25519.
 */
object CompositeSig {
    const val HEAD = "conclave-composite-v1\nmldsa87-ed25519\n"
    const val FP_PREFIX = "mldsa87:"
    const val ED_SIG = 64
    /**
     * Sizes are in bytes, so a full hybrid signature decodes to 64 + 4627 = 4691 bytes.
     */
    const val PQ_KEY = 2592
    const val PQ_SIG = 4627
    val FINGERPRINT = Regex("^mldsa87:[0-9a-f]{16}$")
    private val b64u = Base64.getUrlDecoder()

    /**
     * A null string and text the base64url decoder rejects both give null.
     */
    fun decode(s: String?): ByteArray? = s?.let { runCatching { b64u.decode(it) }.getOrNull() }

    /** Fingerprint PQ stable = préfixe + 16 hex du sha256 de la clé PQ. Null si
     *  clé (b64url) vide/invalide. */
    fun fingerprint(keyPq: String): String? {
        val raw = decode(keyPq)?.takeIf { it.size == PQ_KEY } ?: return null
        // Keeping 16 hex characters keeps the first 8 digest bytes, which matches the FINGERPRINT
        // regex.
        return FP_PREFIX + MessageDigest.getInstance("SHA-256").digest(raw)
            .joinToString("") { "%02x".format(it) }.take(16)
    }

    /** Octets signés pour l'attestation de liaison. */
    fun bindingMessage(key: String, keyPq: String): ByteArray =
        (HEAD + "liaison" + "\n" + key + "\n" + keyPq).toByteArray(Charsets.UTF_8)

    fun mldsaVerify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
        runCatching {
            // This return exits the function with false, and any exception thrown by BouncyCastle
            // also ends in false.
            if (publicKey.size != PQ_KEY || signature.size != PQ_SIG) return false
            val s = MLDSASigner()
            s.init(false, MLDSAPublicKeyParameters(MLDSAParameters.ml_dsa_87, publicKey))
            s.update(message, 0, message.size)
            s.verifySignature(signature)
        }.getOrDefault(false)

    /** Vérifie `signature` (hybride Ed25519||ML-DSA-87) de `message` :
     *  Ed25519 avec `key` (32 octets), ML-DSA-87 avec `keyPq`. */
    fun verify(key: String, keyPq: String, message: ByteArray, sig: String?): Boolean {
        val k = decode(key)?.takeIf { it.size == 32 } ?: return false
        val pq = decode(keyPq)?.takeIf { it.size == PQ_KEY } ?: return false
        val s = decode(sig)?.takeIf { it.size == ED_SIG + PQ_SIG } ?: return false
        val edOk = runCatching { Ed25519.verify(k, message, s.copyOfRange(0, ED_SIG)) }.getOrDefault(false)
        // Ed25519 is checked first, and ML-DSA runs only if it passes, so both halves must hold.
        if (!edOk) return false
        return mldsaVerify(pq, message, s.copyOfRange(ED_SIG, s.size))
    }

    /** Vrai ssi `binding` est l'attestation hybride valide de `key`+`keyPq`. */
    fun verifyBinding(key: String, keyPq: String, binding: String?): Boolean =
        verify(key, keyPq, bindingMessage(key, keyPq), binding)
}
