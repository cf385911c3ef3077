/*
 * The crypto of the admin setup pairing with the box's setup page: an X25519 key pair for the
 * phone; a session key = HKDF-SHA256(ikm = X25519(phone, QR key), salt = QR secret,
 * info = "conclave setup pair v1"); boxes sealed with AES-256-GCM under that key, as
 * {"nonce", "ct"} in base64url without padding; and the X-Pair header that proves the phone holds
 * the session key: base64url of HMAC-SHA256(session key, "conclave setup pair header v1").
 */
package systems.belvivio.app.enrol

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.audio.AudioEnvelope
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.math.ec.rfc7748.X25519

object SetupPairCrypto {
    class KeyPair(val private: ByteArray, val public: ByteArray)

    fun keyPair(): KeyPair = AudioEnvelope.newPrivateKey().let { KeyPair(it, AudioEnvelope.publicOf(it)) }

    fun b64u(bytes: ByteArray): String = AudioEnvelope.b64u(bytes)

    /** Null for a missing or malformed text. */
    fun b64uDecode(text: String?): ByteArray? = text?.let { runCatching { AudioEnvelope.unb64u(it) }.getOrNull() }

    fun sessionKey(private: ByteArray, qrKey: ByteArray, qrSecret: ByteArray): ByteArray {
        val shared = ByteArray(32)
        require(X25519.calculateAgreement(private, 0, qrKey, 0, shared, 0)) { "X25519 agreement refused" }
        val prk = hmac(qrSecret, shared)
        shared.fill(0)
        return hmac(prk, "conclave setup pair v1".toByteArray() + byteArrayOf(1))
    }

    /** Seals [plain] under [key]; [nonce] (12 bytes) only for fixed test vectors. */
    fun seal(key: ByteArray, plain: JsonObject, nonce: ByteArray? = null): JsonObject {
        val iv = nonce ?: ByteArray(12).also { SecureRandom().nextBytes(it) }
        val ct = gcm(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.toString().toByteArray(Charsets.UTF_8))
        return JsonObject().apply { addProperty("nonce", b64u(iv)); addProperty("ct", b64u(ct)) }
    }

    /** The JSON object sealed in [box], or null when it does not open. */
    fun open(key: ByteArray, box: JsonObject?): JsonObject? = runCatching {
        val iv = b64uDecode(box!!.get("nonce").asString)!!
        val plain = gcm(Cipher.DECRYPT_MODE, key, iv).doFinal(b64uDecode(box.get("ct").asString)!!)
        JsonParser.parseString(String(plain, Charsets.UTF_8)).asJsonObject
    }.getOrNull()

    fun header(key: ByteArray): String = b64u(hmac(key, "conclave setup pair header v1".toByteArray()))

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }
}
