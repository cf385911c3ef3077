package systems.belvivio.app.recorder

import java.security.PrivateKey
import javax.crypto.Cipher

/**
 * The private operation of a card's RSA-2048 key: unwraps the per-connection session secret and
 * the content key of a PLAUD.AI container. The padding is not fixed by the callers; PKCS#1 v1.5
 * is used (the callers keep the last 32 bytes of the result, which is then the whole key).
 */
class RsaDecryptor(private val key: PrivateKey) {
    fun decrypt(data: ByteArray): ByteArray =
        try {
            Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
                init(Cipher.DECRYPT_MODE, key)
                doFinal(data)
            }
        } catch (e: java.security.GeneralSecurityException) {
            throw RecorderCryptoException("RSA: ${e.message}")
        }
}
