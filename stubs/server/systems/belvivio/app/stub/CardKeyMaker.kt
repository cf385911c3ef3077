/*
 * Stand-in for the administrator's tool that prepares a card: it makes the card's key bundle in
 * the shape RecorderKeyBundle reads (schema plaud-key-transfer/1): a fresh RSA-2048 key (PKCS#8),
 * its public key PEM, a self-signed X.509 certificate for the same modulus, a 256-byte signature
 * and the bind token the card checks. The RSA private key is kept for the card peer's tests.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64

class CardKeyMaker(val serial: String, val bindToken: String) {
    val keys: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

    fun bundle(): String = JsonObject().apply {
        addProperty("schema", "plaud-key-transfer/1")
        addProperty("serial", serial)
        addProperty("bind_token", bindToken)
        addProperty("signature_b64", b64(ByteArray(256).also { SecureRandom().nextBytes(it) }))
        addProperty("private_key_pkcs8_b64", b64(keys.private.encoded))
        addProperty("public_key_pem", "-----BEGIN PUBLIC KEY-----\n" +
            Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keys.public.encoded) + "\n-----END PUBLIC KEY-----\n")
        addProperty("certificate_der_b64", b64(certificate()))
    }.toString()

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    /** A minimal self-signed X.509 v3 certificate (SHA256withRSA, CN = the serial). */
    private fun certificate(): ByteArray {
        val algorithm = der(0x30, der(0x06, byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0x86.toByte(), 0xf7.toByte(), 0x0d, 0x01, 0x01, 0x0b)) + der(0x05, ByteArray(0)))
        val name = der(0x30, der(0x31, der(0x30, der(0x06, byteArrayOf(0x55, 0x04, 0x03)) + der(0x0c, serial.toByteArray()))))
        val validity = der(0x30, der(0x17, "260101000000Z".toByteArray()) + der(0x17, "361231235959Z".toByteArray()))
        val tbs = der(0x30, der(0xa0, der(0x02, byteArrayOf(2))) + der(0x02, byteArrayOf(1)) + algorithm + name + validity + name + keys.public.encoded)
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(keys.private); update(tbs); sign() }
        return der(0x30, tbs + algorithm + der(0x03, byteArrayOf(0) + signature))
    }

    private fun der(tag: Int, content: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tag)
        val n = content.size
        when {
            n < 0x80 -> out.write(n)
            n < 0x100 -> { out.write(0x81); out.write(n) }
            else -> { out.write(0x82); out.write(n shr 8); out.write(n and 0xff) }
        }
        out.write(content)
        return out.toByteArray()
    }
}
