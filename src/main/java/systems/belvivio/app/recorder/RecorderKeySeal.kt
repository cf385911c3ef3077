/*
 * Opens a sealed key reply on the phone side. The phone first makes an ephemeral key pair with
 * ephemeral and shares its encoded point. open then takes the reply's ephemeral point, checks its
 * fingerprint against the expected one, and validates it on the phone's curve. It runs ECDH,
 * stretches the code through scrypt into the HKDF salt, and decrypts with AES-GCM, whose
 * associated data binds the schema and both points. The coordinate size chooses the variant: 48
 * bytes selects the /2 schema and HKDF info, and 32 bytes selects /1. Intermediate secrets are
 * zeroed once used.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end seal of the Plaud key between phone and Mac.
 *
 * Reply fields, all base64: "eph_pub" (the Mac's uncompressed EC point),
 * "salt", "nonce", "ciphertext".
 *
 *   shared   = ECDH(phone_priv, reply.eph_pub)
 *   key      = HKDF-SHA256(ikm=shared, salt=scrypt(code; salt; N=16384,r=8,p=1), info=HKDF_INFO)
 *   aad      = schema ‖ eph_pub ‖ phone_point
 *
 * P-256 keys use the /1 schemas, P-384 keys the /2 schemas.
 * ECDH/HKDF/GCM via JCA, scrypt via [Scrypt].
 */
object RecorderKeySeal {

    const val OFFER_SCHEMA: String = "plaud-key-offer/1"
    const val OPEN_SCHEMA: String = "plaud-key-open/1"
    const val SEALED_SCHEMA: String = "plaud-key-sealed/1"
    const val OPEN_SCHEMA_2: String = "plaud-key-open/2"
    const val SEALED_SCHEMA_2: String = "plaud-key-sealed/2"
    /**
     * Both sides must use the same info string, because changing it changes every derived key.
     */
    private val HKDF_INFO = "conclave:plaud-key/1".toByteArray(Charsets.US_ASCII)
    // v2 (P-384) derives its key with its own HKDF info.
    private val HKDF_INFO_2 = "conclave:plaud-key/2".toByteArray(Charsets.US_ASCII)
    /**
     * With these scrypt costs, one derivation needs about 128·N·r = 128·16384·8 bytes, which is 16
     * MiB of memory.
     */
    const val SCRYPT_N: Int = 16384
    const val SCRYPT_R: Int = 8
    const val SCRYPT_P: Int = 1

    /**
     * Raised by open and its helpers for a missing field, a mismatched or invalid point, or a
     * reply that fails to decrypt.
     */
    class SealException(message: String) : Exception(message)

    /** Fresh EC key pair on P-256, or on P-384 when [p384] is set. */
    fun ephemeral(p384: Boolean = false): KeyPair {
        val gen = KeyPairGenerator.getInstance("EC")
        /**
         * secp256r1 and secp384r1 are the standard names for P-256 and P-384.
         */
        gen.initialize(ECGenParameterSpec(if (p384) "secp384r1" else "secp256r1"))
        return gen.generateKeyPair()
    }

    // ── curve-agnostic point helpers ──

    /** Bytes per coordinate for the curve (32 = P-256, 48 = P-384). */
    fun size(params: ECParameterSpec): Int =
        (params.curve.field.fieldSize + 7) / 8

    /** Uncompressed EC point: 0x04 ‖ X(s) ‖ Y(s), s = size(params). */
    fun encodePoint(key: ECPublicKey): ByteArray {
        val s = size(key.params)
        val out = ByteArray(1 + 2 * s)
        out[0] = 0x04
        fixed(key.w.affineX, s).copyInto(out, 1)
        fixed(key.w.affineY, s).copyInto(out, 1 + s)
        return out
    }

    /**
     * Rejects a wrong length, a wrong prefix, or an out-of-range or off-curve coordinate before
     * building the key, so ECDH never sees an invalid point. For example, P-256 needs 65 bytes and
     * P-384 needs 97.
     */
    fun decodePoint(raw: ByteArray, params: ECParameterSpec): ECPublicKey {
        val s = size(params)
        val name = if (s == 48) "P-384" else "P-256"
        if (raw.size != 1 + 2 * s || raw[0] != 0x04.toByte()) {
            throw SealException("the Mac's key is not a $name point")
        }
        // The signum of 1 reads each coordinate as an unsigned big-endian number.
        val x = BigInteger(1, raw.copyOfRange(1, 1 + s))
        val y = BigInteger(1, raw.copyOfRange(1 + s, 1 + 2 * s))
        if (!onCurve(x, y, params)) throw SealException("the Mac's key is not on $name")
        return KeyFactory.getInstance("EC")
            .generatePublic(ECPublicKeySpec(ECPoint(x, y), params)) as ECPublicKey
    }

    /** First 16 hex digits of the point's SHA-256. */
    fun fingerprint(point: ByteArray): String = RecorderProtocol.hex(sha256(point)).take(16)

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /** key = HKDF(ikm=shared, salt=scrypt(code; salt), info=HKDF_INFO or HKDF_INFO_2). */
    fun deriveKey(shared: ByteArray, code: String, salt: ByteArray, v2: Boolean = false): ByteArray {
        val codeBytes = code.toByteArray(Charsets.US_ASCII)
        val derived = Scrypt.derive(codeBytes, salt, SCRYPT_N, SCRYPT_R, SCRYPT_P, 32)
        val key = hkdf(shared, derived, if (v2) HKDF_INFO_2 else HKDF_INFO, 32)
        derived.fill(0)
        return key
    }

    /** Associated authenticated data: sealed schema ‖ Mac point ‖ phone point. */
    fun aad(macPoint: ByteArray, phonePoint: ByteArray): ByteArray {
        // 97 is 1 + 2·48, an uncompressed P-384 point; any other length, such as the 65-byte P-256
        // point, gets the /1 schema.
        val schema = if (macPoint.size == 97) SEALED_SCHEMA_2 else SEALED_SCHEMA
        return schema.toByteArray(Charsets.US_ASCII) + macPoint + phonePoint
    }

    /** Raw ECDH shared secret. */
    fun ecdh(key: PrivateKey, peer: ECPublicKey): ByteArray =
        KeyAgreement.getInstance("ECDH").run {
            init(key)
            doPhase(peer, true)
            generateSecret()
        }

    /** Decrypts a plaud-key-sealed/1 or /2 reply. Fingerprint compare is constant-time. */
    fun open(sealed: JsonObject, phone: KeyPair, code: String, expectedFp: String): ByteArray {
        val phonePub = phone.public as ECPublicKey
        val phonePoint = encodePoint(phonePub)
        val schema = sealed.get("schema")?.takeIf { !it.isJsonNull }?.asString
        // The expected schema follows from the phone's own curve, so a reply meant for the other
        // curve fails here before any crypto runs.
        if (schema != (if (size(phonePub.params) == 48) SEALED_SCHEMA_2 else SEALED_SCHEMA)) {
            throw SealException("unknown reply ${schema ?: "(none)"}")
        }
        val macPoint = field(sealed, "eph_pub")
        val fp = fingerprint(macPoint).toByteArray()
        // Both values are compared as lowercase hex, so an uppercase expected fingerprint still
        // matches.
        if (!MessageDigest.isEqual(fp, expectedFp.lowercase().toByteArray())) {
            throw SealException("the Mac's key does not match the QR")
        }
        // Decoding uses the phone's curve parameters, so the peer's point must lie on the same
        // curve.
        val shared = ecdh(phone.private, decodePoint(macPoint, phonePub.params))
        val key = deriveKey(shared, code, field(sealed, "salt"), size(phonePub.params) == 48)
        // The shared secret is zeroed as soon as the key is derived; the key itself is zeroed in
        // finally whatever the outcome.
        shared.fill(0)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"), GCMParameterSpec(128, field(sealed, "nonce")))
            cipher.updateAAD(aad(macPoint, phonePoint))
            return cipher.doFinal(field(sealed, "ciphertext"))
        } catch (e: GeneralSecurityException) {
            // A wrong code, a different salt or any altered field all fail the tag check and end
            // up in this one message.
            throw SealException("the reply does not decrypt (wrong code or altered)")
        } finally {
            key.fill(0)
        }
    }

    /**
     * An absent field, a JSON null or a non-base64 value each becomes a SealException that names
     * the field.
     */
    private fun field(obj: JsonObject, name: String): ByteArray {
        val value = obj.get(name)?.takeIf { !it.isJsonNull }?.asString
            ?: throw SealException("reply without $name")
        return try { Base64Codec.decode(value) } catch (e: IllegalArgumentException) {
            throw SealException("$name is not base64")
        }
    }

    /**
     * Gives an n-byte big-endian form. For example, a 32-byte coordinate with its high bit set
     * comes back from toByteArray as 33 bytes led by 0x00, which is stripped. A value of 5 comes
     * back as one byte and is left-padded with 31 zeros.
     */
    private fun fixed(value: BigInteger, n: Int): ByteArray {
        var out = value.toByteArray()
        if (out.size == n) return out
        if (out.size == n + 1 && out[0] == 0.toByte()) return out.copyOfRange(1, out.size)
        if (out.size >= n) throw SealException("coordinate too large")
        return ByteArray(n - out.size) + out
    }
    private fun onCurve(x: BigInteger, y: BigInteger, params: java.security.spec.ECParameterSpec): Boolean {
        val p = (params.curve.field as? ECFieldFp)?.p ?: return false
        // Both coordinates must lie in the range [0, p).
        if (x.signum() < 0 || y.signum() < 0 || x >= p || y >= p) return false
        // Checks the curve equation y² = x³ + a·x + b (mod p).
        val left = y.modPow(BigInteger.valueOf(2), p)
        val right = x.modPow(BigInteger.valueOf(3), p)
            .add(params.curve.a.multiply(x)).add(params.curve.b).mod(p)
        return left == right
    }

    /** RFC 5869 HKDF-SHA256 with a single block: length ≤ 32. */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // Only the first output block T(1) is computed, and one HMAC-SHA256 block is 32 bytes.
        require(length <= 32)
        val prk = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(salt, "HmacSHA256"))
            doFinal(ikm)
        }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info)
        // T(1) = HMAC(PRK, info ‖ 0x01), where 0x01 is the block counter.
        mac.update(0x01)
        prk.fill(0)
        return mac.doFinal().copyOf(length)
    }
}
