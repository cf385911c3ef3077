/*
 * Turns a JSON key-transfer object into a bundle holding a serial, a bind token, a 256-byte
 * signature, an RSA private key, a certificate and a public PEM, or throws Invalid naming the
 * first check that failed. parse reads the fields in a fixed order, getting required strings
 * through field and bytes through decode. It cross-checks that the private key, the PEM public key
 * and the certificate all carry one modulus. The key id is always recomputed from the PEM by
 * keyId; a carried key_id is only compared against it and never stored in its place.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import kotlin.text.Charsets

/**
 * A recorder key bundle, parsed from its JSON transfer form and checked for consistency: the
 * private key, public key and certificate must all share one RSA-2048 modulus.
 */
class RecorderKeyBundle private constructor(
    val serial: String,
    val bindToken: String,
    val signature: ByteArray,
    val privateKey: PrivateKey,
    val certificate: X509Certificate,
    val publicPem: String,
    val keyId: String,
) {
    /**
     * Every rejection from parse and parsePublicPem surfaces as this type, with a message naming
     * the field at fault.
     */
    class Invalid(message: String) : Exception(message)

    companion object {
        const val SCHEMA = "plaud-key-transfer/1"

        /** The first 16 hex digits of the SHA-256 of the ASCII public key PEM. */
        fun keyId(publicPem: String): String =
            RecorderProtocol.hex(
                MessageDigest.getInstance("SHA-256").digest(publicPem.toByteArray(Charsets.US_ASCII)),
            ).take(16)

        fun parse(json: String): RecorderKeyBundle {
            val root = try {
                JsonParser.parseString(json).asJsonObject
            } catch (e: Exception) {
                throw Invalid("not a JSON object")
            }
            // A missing, JSON-null or different schema is rejected before any other field is read,
            // and the message shows (none) when it is absent.
            val schema = root.get("schema")?.takeIf { !it.isJsonNull }?.asString
            if (schema != SCHEMA) throw Invalid("unknown schema ${schema ?: "(none)"}")

            // Trimming and upper-casing come first, so lower-case hex with stray spaces passes.
            // The first three characters must also be one of RecorderProtocol.MODEL_CODES.
            val serial = root.field("serial").trim().uppercase()
            if (!SERIAL.matches(serial) || serial.take(3) !in RecorderProtocol.MODEL_CODES) {
                throw Invalid("serial must be 16 hex characters with a known model prefix")
            }
            val bindToken = root.field("bind_token")
            // Printable means space through tilde, so a 33-character token or one containing a tab
            // is refused.
            if (bindToken.isEmpty() || bindToken.length > 32 || !bindToken.all { it in ' '..'~' }) {
                throw Invalid("bind token must be 1 to 32 printable ASCII characters")
            }
            val signature = root.field("signature_b64").decode("signature")
            // 256 bytes is the size of one RSA-2048 signature, matching the 2048-bit check on the
            // key below.
            if (signature.size != 256) throw Invalid("signature must be 256 bytes, got ${signature.size}")

            val privateDer = root.field("private_key_pkcs8_b64").decode("private key")
            val privateKey = try {
                KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(privateDer))
                    as? RSAPrivateCrtKey ?: throw Invalid("private key is not an RSA CRT key")
            } catch (e: Invalid) {
                throw e
            } catch (e: Exception) {
                throw Invalid("private key is not PKCS#8 RSA")
            } finally {
                // The decoded DER buffer is zeroed on every path, whether or not parsing
                // succeeded.
                privateDer.fill(0)
            }
            // The size is checked after parsing so the message can report the actual length, for
            // example 4096 bits.
            if (privateKey.modulus.bitLength() != 2048) {
                throw Invalid("expected RSA-2048, got ${privateKey.modulus.bitLength()} bits")
            }

            val publicPem = root.field("public_key_pem")
            val publicKey = parsePublicPem(publicPem)
            // Equal moduli are the test that the PEM public key belongs to this private key.
            if (publicKey.modulus != privateKey.modulus) {
                throw Invalid("public key does not match the private key")
            }

            val certificate = try {
                CertificateFactory.getInstance("X.509")
                    .generateCertificate(ByteArrayInputStream(root.field("certificate_der_b64").decode("certificate")))
                    as X509Certificate
            } catch (e: Invalid) {
                throw e
            } catch (e: Exception) {
                throw Invalid("certificate is not DER X.509")
            }
            // A certificate whose key is not RSA gives a null modulus here and is rejected like
            // one for a different RSA key.
            if ((certificate.publicKey as? RSAPublicKey)?.modulus != privateKey.modulus) {
                throw Invalid("certificate is not for this key")
            }

            val derived = keyId(publicPem)
            // key_id is optional. When it is absent or null the comparison is skipped, and the
            // derived id is stored either way.
            val carried = root.get("key_id")?.takeIf { !it.isJsonNull }?.asString
            if (carried != null && carried != derived) {
                throw Invalid("key id mismatch: bundle says $carried, public key gives $derived")
            }
            return RecorderKeyBundle(
                serial, bindToken, signature, privateKey, certificate, publicPem, derived,
            )
        }

        /** Reads an RSA SubjectPublicKeyInfo PEM, ignoring its `-----` armour lines. */
        fun parsePublicPem(pem: String): RSAPublicKey {
            // Every line starting with ----- is dropped and the rest is joined, so the base64 body
            // may be wrapped at any width.
            val der = pem.lineSequence()
                .filterNot { it.startsWith("-----") }
                .joinToString("")
                .trim()
            return try {
                KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der.decode("public key")))
                    as RSAPublicKey
            } catch (e: Invalid) {
                throw e
            } catch (e: Exception) {
                throw Invalid("public key is not an RSA SubjectPublicKeyInfo PEM")
            }
        }

        /**
         * Absent fields and JSON-null fields are both reported as missing.
         */
        private fun JsonObject.field(name: String): String =
            get(name)?.takeIf { !it.isJsonNull }?.asString ?: throw Invalid("missing $name")

        /**
         * Only an IllegalArgumentException from Base64Codec is turned into Invalid.
         */
        private fun String.decode(what: String): ByteArray = try {
            Base64Codec.decode(this)
        } catch (e: IllegalArgumentException) {
            throw Invalid("$what is not valid base64")
        }

        /**
         * Exactly 16 upper-case hex characters; parse upper-cases the serial before matching.
         */
        private val SERIAL = Regex("^[0-9A-F]{16}$")
    }
}
